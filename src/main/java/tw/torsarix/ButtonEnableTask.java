/*
 * While the activity's timeout handler is still set, re-enables the vendor, product and scale list
 * buttons and, unless a TCP scale is used, stops the shared scanner and sets its scan flag.
 */
package tw.torsarix;

final class ButtonEnableTask implements Runnable
{
    final Main main; 

    ButtonEnableTask(Main mainActivity)
    {
        main = mainActivity;
    }

    public final void run()
    {
        if(main.timeoutHandler != null)
        {
            main.vendorListButton.setEnabled(true);
            main.productListButton.setEnabled(true);
            main.scaleListButton.setEnabled(true);
            if(!main.useTcpScale)
            {
                ConnectionManager.callback.stopScan();
                ConnectionManager.callback.setScanFlag(true);
            }            
        }
    }
}
