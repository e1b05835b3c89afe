/*
 * When posted on the legacy scanner's connectHandler, opens a GATT connection to owner.device
 * using the shared gattCallback. If no connection object results, it turns scan mode back on and
 * restarts the legacy LE scan.
 */
package tw.torsarix;

final class ConnectGattRunnable
    implements Runnable
{
    ConnectGattRunnable(BleScanner lescanner) { owner = lescanner; }

    @Override
    public final void run()
    {
        // Nothing is done once the owner's connectHandler has been cleared.
        if (owner.connectHandler != null)
        {
            try {
                BleState.gatt = owner.device.connectGatt(BleScanner.context, false, BleScanner.state.gattCallback);
            }
            catch (Exception exception) { }
            // connection could not be started: resume scanning
            if (BleState.gatt == null)
            {
                BleState.scanFlag = true;
                owner.adapter.startLeScan(owner.mLeScanCallback);
            }
        }
    }

    final BleScanner owner;
}
