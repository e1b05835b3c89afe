/*
 * Runs Main under Robolectric against a simulated scale from ble.BleScale. The scale advertises,
 * accepts the GATT connection and sends notifications, and the tests check what the app saves,
 * shows and writes back. connect() is the shared step that saves a scale row, picks it in Main and
 * waits for the link. BLE state lives in statics that Harness.startMain resets, so each test
 * starts disconnected.
 */
package tw.torsarix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothProfile;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import ble.BleScale;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleScaleTest
{
	/**
	 * The one device address every test uses; connect() saves it and the scan must find it.
	 */
	static final String ADDRESS = "00:11:22:33:44:55";

	@Test
	public void addingAScaleSavesTheOneTheScanFound() throws Exception
	{
		Main main = Harness.startMain();
		main.findViewById(R.id.ScaleSetButton).performClick();
		select_view scales = Harness.next(main, select_view.class);
		scales.downloadButton.performClick();
		// Pressing download on the scale list opens the ScanBle screen, which lists the scales
		// that advertise.
		ScanBle scan = Harness.next(scales, ScanBle.class);

		BleScale scale = new BleScale(Harness.adapter(), ADDRESS, "Scale A", "e711");
		// its advertisement carries a reading too (manufacturer data 0x81)
		scale.advertise(0x0181, new byte[] { 0, 0x10, 0x04, '0', '1', '2', '5', '0' });
		ListView found = (ListView) scan.findViewById(R.id.listView);
		// Waits until the scan lists exactly one device and the reading in its advertisement has
		// reached BleState.textBuffer as 012.50.
		Harness.pumpUntil(() -> found.getCount() == 1 && "012.50".equals(BleState.textBuffer));
		// Tapping the row saves name, address and service id as columns 1, 2 and 3 of the scale
		// table.
		found.performItemClick(null, 0, 0);

		Cursor saved = main.database.queryAll(MyDataBase.scaleTable);
		saved.moveToFirst();
		assertEquals(1, saved.getCount());
		assertEquals("Scale A", saved.getString(1));
		assertEquals(ADDRESS, saved.getString(2));
		assertEquals("e711", saved.getString(3));

		// the same scale added again under a new name: its row is updated
		scales.downloadButton.performClick();
		scan = Harness.next(scales, ScanBle.class);
		// Renamed through the shadow device; the second listing must carry the new name before it
		// is tapped.
		shadowOf(scale.device).setName("Scale B");
		scale.advertise(0x0187, null);
		ListView again = (ListView) scan.findViewById(R.id.listView);
		Harness.pumpUntil(() -> again.getCount() == 1 && "Scale B".equals(ConnectionManager.scanResults.getScaleName(0)));
		again.performItemClick(null, 0, 0);
		saved = main.database.queryAll(MyDataBase.scaleTable);
		saved.moveToFirst();
		assertEquals(1, saved.getCount());
		assertEquals("Scale B", saved.getString(1));
	}

	/** Main picks the saved scale, the scan finds it and GATT connects; returns the connected scale. */
	static BleScale connect(Main main)
	{
		main.database.insert(MyDataBase.scaleTable, new String[] { "Scale A", ADDRESS, "e711" });
		// the scale advertises all along: Main's scan lists it before it is picked
		BleScale scale = new BleScale(Harness.adapter(), ADDRESS, "Scale A", "e711");
		scale.advertise(0x0187, null);
		// Picks the last row, the one just inserted, and hands the pick back to Main as its list
		// screen would.
		Harness.pick(main, main.scaleListButton, main.database.queryAll(MyDataBase.scaleTable).getCount() - 1);
		assertEquals("Scale A", main.scaleLabelView.getText().toString());

		// Main starts its scan on the pick, so a fresh advertisement is sent for that scan, and
		// idle(100) runs the tasks that follow.
		scale.advertise(0x0187, null);
		Harness.idle(100);
		scale.acceptConnection();
		// acceptConnection must leave the link connected with its services discovered; the tests
		// that call connect rely on both.
		assertEquals(BluetoothProfile.STATE_CONNECTED, BleState.connectionState);
		assertTrue(BleState.servicesReady);
		return scale;
	}

	@Test
	public void aConnectedScaleShowsItsNotifiedWeight()
	{
		Main main = Harness.startMain();
		BleScale scale = connect(main);
		scale.notifyWeight("ST,NT,+0012.50kg\r\n".getBytes());
		scale.notifyWeight("ST,NT,+0012.50kg\r\n".getBytes());
		Harness.idle(200);
		// A text frame marked NT ends with the net message and some weight shown.
		assertEquals(main.getString(R.string.WightTextNet), main.weightMessageView.getText().toString());
		assertFalse(main.weightView.getText().toString().isEmpty());

		// a binary frame: digits 01250 with the point before the last two, stable, gross, battery low
		scale.notifyWeight(new byte[] { (byte) 0x81, 0x08, 0, 0x12, 0x04, '0', '1', '2', '5', '0' });
		Harness.idle(200);
		// The binary frame's digits show as 012.50. Its flags bring up the gross message, the
		// power key and the battery icon, and enable the zero key.
		assertEquals("012.50", main.weightView.getText().toString());
		assertEquals(main.getString(R.string.WightTextGross), main.weightMessageView.getText().toString());
		assertEquals(View.VISIBLE, main.powerKeyButton.getVisibility());
		assertEquals(View.VISIBLE, main.batteryView.getVisibility());
		assertTrue(main.zeroButton.isEnabled());
	}

	@Test
	public void keysWriteToTheScaleAndThePowerCommandIsAnswered()
	{
		Main main = Harness.startMain();
		BleScale scale = connect(main);
		scale.notifyWeight(new byte[] { (byte) 0x81, 0x08, 0, 0x10, 0x04, '0', '1', '2', '5', '0' });
		Harness.idle(200);
		// The zero key must write to the UART characteristic and vibrate with Main's pattern.
		main.zeroButton.performClick();
		assertEquals(UUID.fromString(ConnectionManager.uartNotifyUuid), scale.writes.get(scale.writes.size() - 1));
		assertArrayEquals(main.vibratePattern, shadowOf(main.vibrator).getPattern());
		// Net toggles: the first press shows gross and the second shows net again.
		main.netButton.performClick();
		assertEquals(main.getString(R.string.WightTextGross), main.weightMessageView.getText().toString());
		main.netButton.performClick();
		assertEquals(main.getString(R.string.WightTextNet), main.weightMessageView.getText().toString());

		// The power key writes to the status characteristic and leaves BleState busy until the
		// main looper runs. A later press returns the state to idle.
		main.powerKeyButton.performClick();
		assertEquals(ConnectionManager.statusUuid, scale.writes.get(scale.writes.size() - 1));
		assertEquals(BleState.stateBusy, BleState.state);
		Harness.idle(0);
		assertEquals(BleState.stateDone, BleState.state);
		main.powerKeyButton.performClick();
		assertEquals(BleState.stateIdle, BleState.state);
	}

	@Test
	public void aScannerMadeWhileBluetoothIsOffScansOnceItIsOn()
	{
		// airplane mode holds Bluetooth off while the scanner is made, as a device does until it has turned on
		ContentResolver settings = RuntimeEnvironment.getApplication().getContentResolver();
		// Airplane mode is on only while the scanner is built and is turned off again before
		// startScan.
		Settings.Global.putInt(settings, Settings.Global.AIRPLANE_MODE_ON, 1);
		BleScanner2 scanner = new BleScanner2(Harness.adapter(), new ReadingBuffer());
		Settings.Global.putInt(settings, Settings.Global.AIRPLANE_MODE_ON, 0);
		scanner.startScan();
		// Passes when startScan registered scanCallback2 with the LE scanner, even though
		// Bluetooth was off when the scanner was built.
		assertTrue(shadowOf(scanner.leScanner).getScanCallbacks().contains(scanner.scanCallback2));
		scanner.stopScan();
	}

	@Test
	public void theOlderScanSkipsFieldsItDoesNotReadAndTakesTheReadingBehindThem()
	{
		BleScanner scanner = new BleScanner(Harness.adapter(), new ReadingBuffer());
		// The scan flag is set and textBuffer emptied first, so only this record can produce
		// 012.50.
		scanner.setScanFlag(true);
		BleState.textBuffer = "";
		byte[] record = {
				// a 128-bit service id (0000e711-...), then maker data of another company, then the reading
				17, 0x07, (byte) 0xFB, 0x34, (byte) 0x9B, 0x5F, (byte) 0x80, 0, 0, (byte) 0x80, 0, 0x10, 0, 0, 0x11, (byte) 0xE7, 0, 0,
				4, (byte) 0xFF, 0x59, 0x00, 0x01,
				11, (byte) 0xFF, (byte) 0x81, 0x08, 0, 0x10, 0x04, '0', '1', '2', '5', '0' };
		// The callback is called directly with an RSSI of -50; no scan runs.
		scanner.mLeScanCallback.onLeScan(Harness.adapter().getRemoteDevice(ADDRESS), -50, record);
		assertEquals("012.50", BleState.textBuffer);
	}
}
