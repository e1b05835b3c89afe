/*
 * While the activity's handler exists, refreshes the list only once a BLE callback is registered,
 * then reposts scanRunnable after scanInterval.
 */
package tw.torsarix;

final class ScanBleRefresher
  implements Runnable
{

  private final ScanBle scanBle;

  ScanBleRefresher(ScanBle scanBle)
  {
    this.scanBle = scanBle;
  }

  @Override
  public final void run()
  {
    if (scanBle.handler != null)
    {
      if (ConnectionManager.callback != null)
        scanBle.adapter.notifyDataSetChanged();

      scanBle.handler.postDelayed(scanBle.scanRunnable, scanBle.scanInterval);
    }
  }
}
