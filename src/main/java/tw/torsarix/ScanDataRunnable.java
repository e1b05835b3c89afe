/*
 * When posted, runs BleScanner2.readManufacturerData, unless stopScan or disconnect has cleared
 * the scanner's handler.
 */
package tw.torsarix;

final class ScanDataRunnable
    implements Runnable
{
    ScanDataRunnable(BleScanner2 blescanner2)
    {
        owner = blescanner2;
    }

    @Override
    public final void run()
    {
        if (owner.handler != null)
            owner.readManufacturerData();
    }

    final BleScanner2 owner;
}
