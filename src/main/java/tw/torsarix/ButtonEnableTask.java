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
            main.historyButton.setEnabled(true);
            main.recordButton.setEnabled(true);
            main.printButton.setEnabled(true);
            if(!main.useTcpScale)
            {
                ConnectionManager.callback.stopScan();
                ConnectionManager.callback.setScanFlag(true);
            }            
        }
    }
}
