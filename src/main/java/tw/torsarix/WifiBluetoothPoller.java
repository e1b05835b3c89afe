/*
 * Polls startup conditions on the activity's startup handler and reposts main.startupRunnable
 * until the main screen can be shown. Once Bluetooth is on and the splash has been shown, it
 * checks Wi-Fi every 100 ms and switches to the main layout when Wi-Fi is enabled. Until then it
 * shows the loading GIF, retrying every 2 s and calling Main.onStartupRetry on each retry.
 */
package tw.torsarix;

import android.bluetooth.BluetoothAdapter;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.view.View;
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
        // A null startupHandler ends the polling: nothing runs and nothing is reposted.
        if(main.startupHandler == null)
        {        	
        } else
        {
	        Log.d("Device", (new StringBuilder("Bluetooth:")).append(Main.bluetoothAdapter.getState()).append(" , GIF:").append(Main.splashShown).append(" , WifiManager:").append(main.computerLink.getWifiState()).toString());                
	        if(Main.bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON && Main.splashShown)
	        {
		     	    if(main.computerLink.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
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
	        		// Only the top margin changes, to main.topMargin, and only while the splash
	        		// has not been shown.
	        		LinearLayout.LayoutParams layoutparams = (LinearLayout.LayoutParams)main.loadingGif.getLayoutParams();
	        		layoutparams.setMargins(layoutparams.leftMargin, main.topMargin, layoutparams.rightMargin, layoutparams.bottomMargin);
	        	}
	        	main.loadingGif.setGifResource(R.drawable.gif2);
	            main.loadingLayout.setVisibility(View.VISIBLE);
                main.startupHandler.postDelayed(main.startupRunnable, 2000L);
                Main.onStartupRetry();
            }
        }
    }
}
