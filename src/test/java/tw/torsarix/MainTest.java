/*
 * Robolectric tests of the Main activity: startup gated on the radios, the two tabs starting and
 * stopping the BLE scan and computer link, picking a vendor and product from the database, and the
 * exit confirmation. Each test drives Main through shadows (Bluetooth adapter state, Wi-Fi, the
 * main looper) or the Harness helpers, then reads Main's public fields and views. The startup test
 * builds the activity itself so Bluetooth can be off before onCreate runs; the other tests start
 * it through Harness.startMain.
 */
package tw.torsarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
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
import org.robolectric.shadows.ShadowAlertDialog;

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
		// splashShown is a static field, so it is reset before building the activity; otherwise
		// this test would depend on what an earlier test left in it.
		Main.splashShown = false;
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Five seconds pass with Bluetooth off, yet the loading layout must still show and no tab
		// host exist, so the test expects startup to wait for the radios rather than a fixed
		// delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(View.VISIBLE, main.loadingLayout.getVisibility());
		assertNull(main.findViewById(android.R.id.tabhost));

		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		wifi.setWifiEnabled(true);
		// Once Bluetooth is on and Wi-Fi enabled, three seconds of looper time are expected to be
		// enough for the tab host to appear with tab1 selected.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		assertNotNull(shadowOf(tabs).getSpecByTag("tab1"));
		assertNotNull(shadowOf(tabs).getSpecByTag("tab2"));
		assertEquals("tab1", tabs.getCurrentTabTag());
	}

	@Test
	public void tab2ClosesTheLinksAndTab1ScansAgain()
	{
		Main main = Harness.startMain();
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		BluetoothLeScanner scanner = Harness.adapter().getBluetoothLeScanner();
		// While tab1 shows, exactly one BLE scan is active; leaving for tab2 stops it and leaves
		// computerLink unconnected, and coming back starts one scan again with BleState.scanFlag
		// set.
		assertEquals(1, shadowOf(scanner).getActiveScans().size());
		tabs.setCurrentTabByTag("tab2");
		assertEquals(0, shadowOf(scanner).getActiveScans().size());
		assertFalse(main.computerLink.isConnected);
		tabs.setCurrentTabByTag("tab1");
		assertEquals(1, shadowOf(scanner).getActiveScans().size());
		assertTrue(BleState.scanFlag);
	}

	@Test
	public void pickingAVendorAndAProductShowsThem()
	{
		Main main = Harness.startMain();
		// Each table is recreated first so only the rows inserted here exist. In a row, the first
		// value is the name shown on the label and the second becomes the index: picking vendor
		// row 0 gives vendorIndex 7.
		main.database.recreateTable(MyDataBase.vendorTable);
		main.database.insert(MyDataBase.vendorTable, new String[] { "Harbour Fish", "7", "", "1" });
		main.database.recreateTable(MyDataBase.productTable);
		main.database.insert(MyDataBase.productTable, new String[] { "Tuna", "12", "3", "0" });
		main.database.insert(MyDataBase.productTable, new String[] { "Squid", "15", "4", "1" });
		Harness.pick(main, main.vendorListButton, 0);
		assertEquals(7, main.vendorIndex);
		assertEquals("Harbour Fish", main.vendorLabel.getText().toString());
		// Row 0 of the product list is expected to be Squid, whose last value is "1", not Tuna,
		// which was inserted first with "0". Squid's second and third values become productIndex
		// 15 and productClass "4".
		Harness.pick(main, main.productListButton, 0);
		assertEquals(15, main.productIndex);
		assertEquals("Squid", main.productName);
		assertEquals("4", main.productClass);
		assertEquals("Squid", main.productLabel.getText().toString());
	}

	@Test
	public void backAsksBeforeExiting()
	{
		Main main = Harness.startMain();
		main.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Harness.idle(0) lets posted work run after the click, so isFinishing reflects what the
		// dialog button did: negative keeps Main running, positive finishes it.
		Harness.idle(0);
		assertFalse(main.isFinishing());
		main.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.idle(0);
		assertTrue(main.isFinishing());
	}
}
