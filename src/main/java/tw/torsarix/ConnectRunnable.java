/*
 * Runs 50 ms after ScanCallbackImpl sees the target address. It stops the LE scan and opens a GATT
 * connection to device2 with the shared gattCallback. If that fails, it sets scan mode and
 * restarts the scan with the stored filters and settings.
 */
package tw.torsarix;

final class ConnectRunnable
    implements Runnable
{
    ConnectRunnable(BleScanner2 blescanner2)
    {
        owner = blescanner2;
    }

    @Override
    public final void run()
    {
        // disconnect sets connectHandler2 to null, so a post queued before a disconnect does
        // nothing.
        if (owner.connectHandler2 != null)
        {
            owner.leScanner.stopScan(owner.scanCallback2);
            try
            {
                BleState.gatt = owner.device2.connectGatt(BleScanner2.appContext, false, BleScanner2.bleState.gattCallback);
            }
            catch (Exception exception) { }
            // connection could not be started: resume scanning
            if (BleState.gatt == null)
            {
                BleState.scanFlag = true;
                owner.leScanner.startScan(owner.scanFilters, owner.scanSettings, owner.scanCallback2);
            }
        }
    }

    final BleScanner2 owner;
}
