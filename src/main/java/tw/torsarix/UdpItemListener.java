/*
 * Saves the tapped UDP device in the ScanBle activity and closes it, using the position as an
 * index into udpDevices. The name is null and the data holds the sender's port, as
 * UdpBroadcastThread stored them. Listening is switched off, which takes effect after the next
 * datagram arrives.
 */
package tw.torsarix;

import android.view.View;
import android.widget.AdapterView;

final class UdpItemListener
implements android.widget.AdapterView.OnItemClickListener
{

 private final ScanBle scanBle;

 UdpItemListener(ScanBle scanBle)
 {
     this.scanBle = scanBle;
 }

 @Override
 public final void onItemClick(AdapterView parent, View view, int position, long id)
 {
     scanBle.extraName = UdpBroadcastThread.udpDevices.getScaleName(position);
     scanBle.extraAddress = UdpBroadcastThread.udpDevices.getAddress(position);
     scanBle.extraData = UdpBroadcastThread.udpDevices.getServiceUuid(position);
     scanBle.saveDevice(scanBle.extraName, scanBle.extraAddress, scanBle.extraData);
     UdpBroadcastThread.setRunning(false);
     scanBle.finish();
 }
}
