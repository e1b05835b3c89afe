package tw.torsarix;

import android.util.Log;
import android.widget.LinearLayout;

final class WifiBluetoothPoller implements Runnable
{
    final Main main; 

    WifiBluetoothPoller(Main mainActivity)
    {
        main = mainActivity;
    }

    public final void run()
    {
        if(main.startupHandler == null)
        {        	
        } else
        {
	        Log.d("Device", (new StringBuilder("Bluetooth:")).append(Main.bluetoothAdapter.getState()).append(" , GIF:").append(Main.splashShown).append(" , WifiManager:").append(main.scaleLink.getWifiState()).toString());                
	        // 12 is BluetoothAdapter.STATE_ON
	        if(Main.bluetoothAdapter.getState() == 12 && Main.splashShown)
	        {
		     	    if(main.scaleLink.getWifiState() == 3)
		     	    {	     	
		     	    			main.setContentView(R.layout.main);
		     	    			main.showMainScreen();
		     	    } else
		     	    {
		     	    	main.startupHandler.postDelayed(main.startupRunnable, 100L);
		     	    }
	        } else
            {
	        	if(!Main.splashShown)
	        	{
	        		LinearLayout.LayoutParams layoutparams = (LinearLayout.LayoutParams)main.loadingGif.getLayoutParams();
	        		layoutparams.setMargins(layoutparams.leftMargin, main.topMargin, layoutparams.rightMargin, layoutparams.bottomMargin);
	        	}
	        	main.loadingGif.setGifResource(R.drawable.gif2);
	            main.loadingLayout.setVisibility(0);
                main.startupHandler.postDelayed(main.startupRunnable, 2000L);
                Main.onStartupRetry();
            }
        }
    }
}
