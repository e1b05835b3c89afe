package tw.torsarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainTest
{
	@Test
	public void startupWaitsForBluetoothAndWifiThenShowsTheTwoTabs()
	{
		Context context = RuntimeEnvironment.getApplication();
		BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
		Main.splashShown = false;
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(View.VISIBLE, main.loadingLayout.getVisibility());
		assertNull(main.findViewById(android.R.id.tabhost));

		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		wifi.setWifiEnabled(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		assertNotNull(shadowOf(tabs).getSpecByTag("tab1"));
		assertNotNull(shadowOf(tabs).getSpecByTag("tab2"));
		assertEquals("tab1", tabs.getCurrentTabTag());
	}
}
