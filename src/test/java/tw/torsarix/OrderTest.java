/*
 * Tests of sending an order from Main: the confirmation text, what the ShopComputer receives, the
 * inventory row stored with its send status, and the checks that hide the confirm button. ready()
 * brings Main to a sendable state; each test then picks vendor and product row 0, opens the
 * confirmation with the send or sample button and confirms. Sending runs off the main thread, so
 * tests pump the looper until the inventory row appears before reading toasts and rows. The
 * computer started in ready() is closed after every test.
 */
package tw.torsarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.TabHost;

import ble.BleScale;
import computer.ShopComputer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrderTest
{
	/**
	 * Frame the scale notifies in ready(); the tests expect Main to show and send it as the weight
	 * "012.50".
	 */
	static final byte[] WEIGHT_12_50 = { (byte) 0x81, 0x08, 0, 0x10, 0x04, '0', '1', '2', '5', '0' };
	ShopComputer computer;

	@After
	public void stopComputer() throws Exception
	{
		// computer is still null when a test fails before ready() starts it.
		if (computer != null)
			computer.close();
	}

	/** The computer set and its vendors downloaded (which stores their charset), a product checked, the scale weighing 12.50. */
	Main ready() throws Exception
	{
		Main main = Harness.startMain();
		computer = SelectViewTest.startComputer(main, "vendors");
		select_view vendors = SelectViewTest.open(main, R.id.VendorSetButton);
		SelectViewTest.download(vendors);
		vendors.listView.performItemClick(null, 0, 0);
		main.database.recreateTable(MyDataBase.productTable);
		main.database.insert(MyDataBase.productTable, new String[] { "鮪魚", "1", "1", "1" });
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		// Leaving tab1 and returning stops and restarts the BLE scan (as MainTest checks), after
		// the database changes above.
		tabs.setCurrentTabByTag("tab2");
		tabs.setCurrentTabByTag("tab1");
		BleScale scale = BleScaleTest.connect(main);
		scale.notifyWeight(WEIGHT_12_50);
		Harness.idle(200);
		return main;
	}

	/**
	 * Presses send and returns the text of the newest dialog; that dialog stays open, so callers
	 * can then press or inspect its buttons.
	 */
	static String confirmText(Main main)
	{
		main.sendButton.performClick();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void anOrderGoesToTheComputerAndIsRecordedAsSent() throws Exception
	{
		Main main = ready();
		Harness.pick(main, main.vendorListButton, 0);
		Harness.pick(main, main.productListButton, 0);
		String text = confirmText(main);
		assertEquals(View.VISIBLE, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
		// The dialog and the line the computer receives carry the same fields in a different
		// order. The 0 after the product name is also stored in the row as "鮪魚,0"; the sample
		// button in the next test stores "鮪魚,1" instead.
		assertTrue(text, text.startsWith("1,海洋水產\nScale A\n1,鮪魚\n012.50,\n0,Order\n,"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The send finishes on another thread; the inventory row appearing is the sign it is done,
		// after which the toast and the computer's orders are read.
		Harness.pumpUntil(() -> main.database.queryAll(MyDataBase.inventoryTable).getCount() == 1);

		assertEquals("Done", ShadowToast.getTextOfLatestToast());
		assertTrue(computer.orders.get(0), computer.orders.get(0).startsWith("1,海洋水產,Scale A,012.50,,1,1,鮪魚,0,Order,"));
		Cursor row = main.database.findBySendStatus("True");
		assertEquals(1, row.getCount());
		assertEquals("Scale A", row.getString(1));
		assertEquals("鮪魚,0", row.getString(2));
		assertEquals("012.50", row.getString(3));
		// Column 6 holds the whole line, ending in CR LF, whose last field is the value in column
		// 4.
		assertTrue(row.getString(6).endsWith(row.getString(4) + "\r\n"));
	}

	@Test
	public void anOrderTheComputerDoesNotTakeIsRecordedAsNotSent() throws Exception
	{
		Main main = ready();
		Harness.pick(main, main.vendorListButton, 0);
		Harness.pick(main, main.productListButton, 0);
		// With the computer closed before confirming, the send ends in "Link timeout", yet the
		// order is still stored, with send status "False".
		computer.close();
		main.sampleButton.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.pumpUntil(() -> main.database.queryAll(MyDataBase.inventoryTable).getCount() == 1);
		assertEquals("Link timeout", ShadowToast.getTextOfLatestToast());
		Cursor row = main.database.findBySendStatus("False");
		assertEquals("鮪魚,1", row.getString(2));
	}

	@Test
	public void anOrderWithoutVendorProductOrWeightCannotBeSent() throws Exception
	{
		Main main = ready();
		String text = confirmText(main);
		// With no vendor or product picked, both errors are listed and the positive button is
		// GONE, so the order cannot be confirmed at all.
		assertTrue(text, text.contains("Vendor Error!!") && text.contains("Product Error!!"));
		assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());

		Harness.pick(main, main.vendorListButton, 0);
		Harness.pick(main, main.productListButton, 0);
		// A negative reading blocks sending just as an empty display does, while the vendor error
		// has gone once a vendor is picked.
		main.weightView.setText("-012.50");
		text = confirmText(main);
		assertTrue(text, text.contains("Wight Error!!") && !text.contains("Vendor Error!!"));
		assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
		// a scale that stopped leaves the display empty
		main.weightView.setText("");
		assertTrue(confirmText(main).contains("Wight Error!!"));
		assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
	}

	@Test
	public void aThreePartWeightIsFoldedByItsUnit() throws Exception
	{
		Main main = ready();
		Harness.pick(main, main.vendorListButton, 0);
		Harness.pick(main, main.productListButton, 0);
		// A weight with three numeric parts is folded by its unit suffix: both expected values
		// equal 1 × 16 + 2.50 = 18.5, the tl one multiplied by 100 to 1850.0.
		main.weightView.setText("1.02.50lb");
		assertTrue(confirmText(main).contains("\n+ 18.5,lb\n"));
		main.weightView.setText("1.02.50tl");
		assertTrue(confirmText(main).contains("\n+ 1850.0,tl\n"));
	}
}
