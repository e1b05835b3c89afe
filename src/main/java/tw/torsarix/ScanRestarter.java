package tw.torsarix;

import android.os.Build;

final class ScanRestarter
    implements Runnable
{
    ScanRestarter(BleScanner lescanner) { owner = lescanner; }

    @Override
    public final void run()
    {
        if (owner.timeoutHandler != null)
        {
            // KitKat needs the legacy LE scan restarted to keep reporting
            if (Build.VERSION.SDK_INT == 19)
            {
                owner.adapter.stopLeScan(owner.mLeScanCallback);
                owner.adapter.startLeScan(owner.mLeScanCallback);
            }
            if (owner.lastName.indexOf("") == -1)
                BleScanner.state.appendReceived(BleState.channelIndex, owner.lastName.split("\r\n")[0] + "\r\n");
        }
    }

    final BleScanner owner;
}
