/*
 * Tests of the select_view settings screen, which Main opens from its set buttons for the
 * computer, vendors, products and scales, and of CharsetDetector. A test typically runs a
 * ShopComputer on its own thread, stores its loopback address as the only computer row, opens a
 * screen by clicking on Main, presses download and pumps the looper until the progress bar hides,
 * then reads toasts, list rows and database rows. The static helpers are reused by OrderTest and
 * TcpScaleTest; bulk builds a raw list frame so onDataReceived can be fed without any network.
 */
package tw.torsarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import computer.ShopComputer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SelectViewTest
{
	/**
	 * Set by the tests that start a computer and closed after each test so its thread ends.
	 */
	ShopComputer computer;

	@After
	public void stopComputer() throws Exception
	{
		if (computer != null)
			computer.close();
	}

	/** Starts the computer stand-in serving list and points the computer row at it. */
	static ShopComputer startComputer(Main main, String list) throws Exception
	{
		// Passing 0 and reading port() afterwards lets the computer use any free port; the list
		// name picks which data it serves and "Big5" is the charset it is given.
		ShopComputer computer = new ShopComputer(0, Path.of("stubs/computer/shop.txt"), list, "Big5");
		// The computer runs on its own thread, since the app connects to it over a socket while
		// the test thread keeps driving the screen.
		new Thread(computer).start();
		// Recreating the table first leaves the inserted address as the only computer row.
		main.database.recreateTable(MyDataBase.computerTable);
		main.database.insert(MyDataBase.computerTable, new String[] { "127.0.0.1", String.valueOf(computer.port()) });
		return computer;
	}

	static select_view open(Main main, int button)
	{
		main.findViewById(button).performClick();
		return Harness.next(main, select_view.class);
	}

	static void download(select_view screen) throws Exception
	{
		screen.downloadButton.performClick();
		// The download ends asynchronously, with success or failure, by hiding the progress bar;
		// waiting for GONE covers both outcomes.
		Harness.pumpUntil(() -> screen.progressBar.getVisibility() == View.GONE);
	}

	static String item(ListView list, int position)
	{
		Object row = list.getItemAtPosition(position);
		// Vendor and product lists are backed by a cursor and read from its pgroup column; other
		// lists hold plain strings.
		return row instanceof Cursor ? ((Cursor) row).getString(((Cursor) row).getColumnIndex(MyDataBase.pgroupColumn)) : (String) row;
	}

	@Test
	public void theComputerScreenSavesTheAddressAndTheScaleServerSetting()
	{
		Main main = Harness.startMain();
		select_view screen = open(main, R.id.ComputerSetButton);
		assertTrue(((android.widget.TextView) screen.findViewById(R.id.InternetInfoTextView)).getText().toString().startsWith("MacAddress:"));
		screen.serverIpEditText.setText("127.0.0.1");
		screen.serverPortEditText.setText("9100");
		// On the computer screen the download button saves the typed address instead of
		// downloading: columns 1 and 2 of the computer row hold IP and port exactly as entered.
		screen.downloadButton.performClick();
		assertEquals("Seriver IP > 127.0.0.1:9100 < !!!", ShadowToast.getTextOfLatestToast());
		Cursor row = main.database.queryAll(MyDataBase.computerTable);
		row.moveToFirst();
		assertEquals("127.0.0.1", row.getString(1));
		assertEquals("9100", row.getString(2));

		// The row is read right after setChecked, so toggling the box is what writes it: the value
		// typed in scaleIpEditText lands in column 1 and the checkbox as "true" in column 3;
		// checking also shows scaleServerLayout and unchecking hides it.
		screen.scaleIpEditText.setText("9200");
		screen.scaleServerCheckBox.setChecked(true);
		assertEquals(View.VISIBLE, screen.scaleServerLayout.getVisibility());
		row = main.database.queryAll(MyDataBase.tcpSeriverTable);
		row.moveToFirst();
		assertEquals("9200", row.getString(1));
		assertEquals("true", row.getString(3));
		screen.scaleServerCheckBox.setChecked(false);
		assertEquals(View.GONE, screen.scaleServerLayout.getVisibility());
	}

	@Test
	public void vendorsDownloadThenGetCheckedAndACode() throws Exception
	{
		Main main = Harness.startMain();
		computer = startComputer(main, "vendors");
		select_view screen = open(main, R.id.VendorSetButton);
		download(screen);
		assertEquals("Done", ShadowToast.getTextOfLatestToast());
		// The "vendors" list yields three vendors, shown in stored order.
		assertEquals(3, screen.listView.getCount());
		assertEquals("海洋水產", item(screen.listView, 0));
		assertEquals("林記魚行", item(screen.listView, 2));

		// A single click both checks the list row and marks exactly one vendor as checked in the
		// database.
		screen.listView.performItemClick(null, 1, 1);
		assertTrue(screen.listView.isItemChecked(1));
		assertEquals(1, main.database.queryChecked(MyDataBase.vendorTable).getCount());

		// A long press opens a dialog for a short code; the neutral button saves it and the list
		// then shows it after the name, cut to five characters: "HAIYANG" appears as "(HAIYA)".
		screen.listView.getOnItemLongClickListener().onItemLongClick(screen.listView, null, 0, 0);
		screen.nameEditText.setText("HAIYANG");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Harness.idle(0);
		assertEquals("海洋水產(HAIYA)", item(screen.listView, 0));
	}

	@Test
	public void aDownloadWithNoAnswerTimesOut() throws Exception
	{
		Main main = Harness.startMain();
		main.database.recreateTable(MyDataBase.computerTable);
		// Port 1 is one no test server uses, so the download gets no answer and ends with "No
		// response".
		main.database.insert(MyDataBase.computerTable, new String[] { "127.0.0.1", "1" });
		select_view screen = open(main, R.id.VendorSetButton);
		download(screen);
		assertEquals("No response", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void productsDownloadGroupsThenProductsAndAGroupOpensItsCheckedList() throws Exception
	{
		Main main = Harness.startMain();
		computer = startComputer(main, "products");
		select_view screen = open(main, R.id.ProductSetButton);
		download(screen);
		assertEquals("Done", ShadowToast.getTextOfLatestToast());
		assertEquals(3, screen.listView.getCount());
		// The products list yields three groups, shown in the list, and their products stored in
		// the product table.
		assertEquals("魚類", item(screen.listView, 0));
		// four products, and a placeholder for the last group, which has none
		assertEquals(5, main.database.queryAll(MyDataBase.productTable).getCount());
		assertEquals(1, main.database.queryByGroup(MyDataBase.productTable, 3).getCount());

		// Clicking a group switches to that group's product list; clicking row 1 there checks 蝦
		// alone, and menu item 1 returns to the three groups.
		screen.listView.performItemClick(null, 1, 1);
		assertTrue(screen.showingCheckedList);
		assertEquals(2, screen.listView.getCount());
		assertEquals("Clams", item(screen.listView, 0));
		screen.listView.performItemClick(null, 1, 1);
		Cursor checked = main.database.queryChecked(MyDataBase.productTable);
		assertEquals(1, checked.getCount());
		assertEquals("蝦", checked.getString(1));

		screen.onOptionsItemSelected(new RoboMenuItem(1));
		assertEquals(3, screen.listView.getCount());
	}

	@Test
	public void aLongPressDeletesASavedScale()
	{
		Main main = Harness.startMain();
		main.database.recreateTable(MyDataBase.scaleTable);
		main.database.insert(MyDataBase.scaleTable, new String[] { "Scale A", "00:11:22:33:44:55", "e711" });
		main.database.insert(MyDataBase.scaleTable, new String[] { "Scale B", "00:11:22:33:44:66", "e711" });
		main.database.recreateTable(MyDataBase.tcpSeriverTable);
		main.database.insert(MyDataBase.tcpSeriverTable, new String[] { "9200", "9300", "false" });
		select_view screen = open(main, R.id.ScaleSetButton);
		assertEquals(2, screen.listView.getCount());
		// Long-pressing row 0 and confirming deletes Scale A; the list and the table are left with
		// Scale B only.
		screen.listView.getOnItemLongClickListener().onItemLongClick(screen.listView, null, 0, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.idle(0);
		assertEquals(1, screen.listView.getCount());
		Cursor left = main.database.queryAll(MyDataBase.scaleTable);
		left.moveToFirst();
		assertEquals("Scale B", left.getString(1));
	}

	@Test
	public void withNoComputerTheDownloadScreenOffersToSetOne() throws Exception
	{
		// serverIp and serverPort are static, so a value set by an earlier test would survive;
		// they are cleared by reflection together with the computer table, so the vendor screen
		// finds no address and offers to set one, and confirming starts select_view with
		// TABLE_NAME "computer".
		for (String name : new String[] { "serverIp", "serverPort" })
		{
			Field field = select_view.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		Main main = Harness.startMain();
		main.database.recreateTable(MyDataBase.computerTable);
		select_view screen = open(main, R.id.VendorSetButton);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.idle(0);
		assertEquals("computer", shadowOf(screen).getNextStartedActivity().getStringExtra("TABLE_NAME"));
	}

	static byte[] bulk(String... records) throws Exception
	{
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		// The header is 0xFF 0x98, a zero byte, the record count and CR LF; each record follows as
		// 0xFF and its Big5 text with CR LF. The count is cast to one byte, so only up to 255
		// records fit it.
		frame.writeBytes(new byte[] { (byte) 0xFF, (byte) 0x98, 0, (byte) records.length, 13, 10 });
		for (String record : records)
		{
			frame.write(0xFF);
			frame.writeBytes((record + "\r\n").getBytes("Big5"));
		}
		return frame.toByteArray();
	}

	@Test
	public void aBulkVendorListIsStoredInOneGo() throws Exception
	{
		Main main = Harness.startMain();
		main.database.recreateTable(MyDataBase.vendorTable);
		main.database.recreateTable(MyDataBase.computerTable);
		main.database.insert(MyDataBase.computerTable, new String[] { "127.0.0.1", "1" });
		select_view screen = open(main, R.id.VendorSetButton);
		// Ten "number,name" records in one frame become ten vendor rows, the name in column 1 and
		// the number in column 2.
		screen.onDataReceived(bulk("1,海洋水產", "2,East Harbour Fish", "3,C", "4,D", "5,E", "6,F", "7,G", "8,H", "9,I", "10,J"));
		Cursor vendors = main.database.queryAll(MyDataBase.vendorTable);
		assertEquals(10, vendors.getCount());
		vendors.moveToPosition(1);
		assertEquals("East Harbour Fish", vendors.getString(1));
		assertEquals("2", vendors.getString(2));

		// a later list renames vendor 10, found by its whole number
		screen.onDataReceived(bulk("10,Tenth Fish"));
		vendors = main.database.queryAll(MyDataBase.vendorTable);
		vendors.moveToFirst();
		assertEquals("海洋水產", vendors.getString(1));
		vendors.moveToLast();
		assertEquals("Tenth Fish", vendors.getString(1));
	}

	@Test
	public void theCharsetThatDecodesWithFewestErrorsIsChosen() throws Exception
	{
		// One detector serves every call because an earlier pick stays in it, so the order
		// matters: the ASCII line relies on the Big5 result just before it. detect returns an
		// index into CHARSET_NAMES.
		CharsetDetector detector = new CharsetDetector();
		String text = "1,海洋水產\r\n";
		assertEquals("UTF-8", CharsetDetector.CHARSET_NAMES[detector.detect(text.getBytes("UTF-8"))]);
		assertEquals("Big5", CharsetDetector.CHARSET_NAMES[detector.detect(text.getBytes("Big5"))]);
		// a plain ASCII record gives no evidence: the Big5 picked before stays
		assertEquals("Big5", CharsetDetector.CHARSET_NAMES[detector.detect("2,3,Crab\r\n".getBytes("US-ASCII"))]);
		assertEquals("GBK", CharsetDetector.CHARSET_NAMES[detector.detect("1,貝類\r\n".getBytes("GBK"))]);
	}
}
