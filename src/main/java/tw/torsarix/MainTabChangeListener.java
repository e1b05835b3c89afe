/*
 * Reacts to switches between the main activity's two tabs. Showing tab1 reloads menu items and
 * scale addresses, clears the chosen scale label, starts scanning when no TCP scale is used, and
 * shows the zero, tare and net keys while hiding the other scale keys. Showing tab2 disconnects
 * the computer and TCP scale links and, without a TCP scale, disconnects and stops the scanner.
 * The scanner is the static ConnectionManager.callback, shared with ButtonEnableTask.
 */
package tw.torsarix;

import android.util.Log;
import android.view.View;
import android.widget.TabHost;

final class MainTabChangeListener implements TabHost.OnTabChangeListener
{
    final Main main; 

    MainTabChangeListener(Main mainActivity)
    {
        main = mainActivity;
    }

    public final void onTabChanged(String s)                                     // 實做 TabHost::OnTabChangeListener介面，切換TAB時會執行
    {
        if(s == "tab1")
        {
            main.loadMenuItems();
            main.loadScaleAddresses();
            main.scaleLabelView.setText("");
            main.scaleLabel = null;
            Log.d("", "");
            if(!main.useTcpScale)
            {
                // The scanner is built once, from the activity's Bluetooth adapter and reading
                // buffer, and reused on later visits to tab1.
                if(ConnectionManager.callback == null)
                    ConnectionManager.callback = new BleScanner(Main.bluetoothAdapter, main.readingBuffer);
                ConnectionManager.callback.setScanFlag(true);
                ConnectionManager.callback.startScan();
            }
            main.zeroButton.setText(main.getResources().getString(R.string.ZeroKey));
            main.tareButton.setText(main.getResources().getString(R.string.TareKey));
            main.netButton.setVisibility(View.VISIBLE);
            main.powerKeyButton.setVisibility(View.GONE);
            main.modeKeyButton.setVisibility(View.GONE);
            main.holdKeyButton.setVisibility(View.GONE);
            main.keyButtonR.setVisibility(View.GONE);
            main.keyButtonS.setVisibility(View.GONE);
        }
        if(s == "tab2")
        {
            Log.d("", "");
            main.computerLink.disconnect();
            main.tcpScaleLink.disconnect();
            if(!main.useTcpScale)
            {
                ConnectionManager.callback.disconnect();
                ConnectionManager.callback.stopScan();
            }
        }                    
    }
}
