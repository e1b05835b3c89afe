/*
 * Builds Main the way a device with Bluetooth on and Wi-Fi enabled would, lets the startup run,
 * then renders the window's root view to a PNG and walks the view tree printing the visible text.
 * Nothing is asserted, so it fails only on an exception, such as the target folder not being
 * writable. Native graphics mode is needed so that drawing into the bitmap produces real pixels.
 */
package tw.torsarix;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: Robolectric plays Android (Bluetooth on, Wi-Fi enabled) and launches
 * Main, lets the startup finish,
 * saves the screen to target/main-screen.png and prints the text it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMain
{
	@Test
	public void start() throws Exception
	{
		// the device's part: Bluetooth on, Wi-Fi enabled
		Context context = RuntimeEnvironment.getApplication();
		shadowOf(((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter())
				.setState(BluetoothAdapter.STATE_ON);
		((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Three seconds is the time MainTest allows, once both radios are on, for the tabs to
		// appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		View screen = main.getWindow().getDecorView();
		// The size comes from the laid-out root view; a zero width or height would make
		// createBitmap throw.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png"))
		{
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/main-screen.png. On the screen:");
		printText(screen);
	}

	private static void printText(View view)
	{
		// An invisible or gone view is skipped along with all its children, so only what is shown
		// gets printed.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView)
		{
			TextView text = (TextView) view;
			// An empty text falls back to the hint, so empty input fields still print their
			// prompt; nothing prints when both are empty or the hint is null.
			CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0)
				System.out.println("  " + shown);
		}
		// Children are visited in order, depth first, so text prints in layout order.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printText(((ViewGroup) view).getChildAt(i));
	}
}
