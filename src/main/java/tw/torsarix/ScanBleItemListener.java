/*
 * On a tap, copies the device at that position in ConnectionManager.scanResults (name, address,
 * service UUID) into the ScanBle activity, saves it through saveDevice and finishes the activity.
 */
package tw.torsarix;

import android.view.View;
import android.widget.AdapterView;

final class ScanBleItemListener
implements android.widget.AdapterView.OnItemClickListener
{

 private final ScanBle scanBle;

 ScanBleItemListener(ScanBle scanBle)
 {
     this.scanBle = scanBle;
 }

 @Override
 public final void onItemClick(AdapterView parent, View view, int position, long id)
 {
     scanBle.extraName = ConnectionManager.scanResults.getScaleName(position);
     scanBle.extraAddress = ConnectionManager.scanResults.getAddress(position);
     scanBle.extraData = ConnectionManager.scanResults.getServiceUuid(position);
     scanBle.saveDevice(scanBle.extraName, scanBle.extraAddress, scanBle.extraData);
     scanBle.finish();
 }
}
