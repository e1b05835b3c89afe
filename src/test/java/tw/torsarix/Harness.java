/*
 * Starts Main with Bluetooth on and Wi-Fi enabled, then steps the Robolectric main looper, either
 * by simulated time (idle) or task by task with real sleeps (pumpUntil). next, pick and
 * returnResult replay the activity starts and results that Android would deliver. Tests call
 * startMain first because it clears the static BLE state an earlier test left behind.
 */
package tw.torsarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Drives the app as a user and the device would, for the tests. */
final class Harness
{
	static BluetoothAdapter adapter()
	{
		Context context = RuntimeEnvironment.getApplication();
		// The application's adapter, the same one Main fetches, so shadow state set here is what
		// Main sees.
		return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	/** Bluetooth on and Wi-Fi enabled, Main launched and past its startup. */
	static Main startMain()
	{
		// BLE state is static and outlives a test: start from a scale that is not connected
		BleState.connectionState = BluetoothProfile.STATE_DISCONNECTED;
		BleState.gatt = null;
		BleState.frameReady = false;
		BleState.state = BleState.stateIdle;
		shadowOf(adapter()).setState(BluetoothAdapter.STATE_ON);
		((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Three simulated seconds let the startup poll pass and the main screen come up.
		idle(3000);
		return main;
	}

	static void idle(long millis)
	{
		// Advances the looper clock and runs every task due by then, delayed ones included.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs main-thread tasks one by one, letting socket threads work in real time, until done holds. */
	static void pumpUntil(BooleanSupplier done) throws InterruptedException
	{
		// Runs at most 3000 rounds of one task and a 3 ms sleep, about nine seconds. The assert
		// afterwards fails the test if done never held.
		for (int i = 0; i < 3000 && !done.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).runOneTask();
			Thread.sleep(3);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Launches the activity that from asked for last, as Android would. */
	static <T extends Activity> T next(Activity from, Class<T> type)
	{
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// The started intent is passed on, so its extras reach the new activity.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Taps button, then row in the VendorListview it opens, and hands the pick back to main. */
	static void pick(Main main, View button, int row)
	{
		button.performClick();
		VendorListview list = next(main, VendorListview.class);
		((ListView) list.findViewById(R.id.VendorlistView1)).performItemClick(null, row, 0);
		returnResult(list, main);
	}

	/** Hands the result that child finished with back to main, as Android would. */
	static void returnResult(Activity child, Main main)
	{
		assertTrue(child.isFinishing());
		// The request Main started for a result is paired with the child's result code and data.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
				shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}
}
