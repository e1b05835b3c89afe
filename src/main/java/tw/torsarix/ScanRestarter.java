/*
 * Posted on BleScanner's restartHandler after a manufacturer record arrives. On Android 4.4 it
 * stops and restarts the legacy LE scan, then tests lastRecord before appending its first line to
 * the current slot's received data.
 */
package tw.torsarix;

import android.os.Build;

final class ScanRestarter
    implements Runnable
{
    ScanRestarter(BleScanner lescanner) { owner = lescanner; }

    @Override
    public final void run()
    {
        // Nothing runs once restartHandler has been cleared.
        if (owner.restartHandler != null)
        {
            // KitKat needs the legacy LE scan restarted to keep reporting
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
            {
                owner.adapter.stopLeScan(owner.mLeScanCallback);
                owner.adapter.startLeScan(owner.mLeScanCallback);
            }
            if (owner.lastRecord.indexOf("") == -1)
                BleScanner.state.appendReceived(BleState.channelIndex, owner.lastRecord.split("\r\n")[0] + "\r\n");
        }
    }

    final BleScanner owner;
}
