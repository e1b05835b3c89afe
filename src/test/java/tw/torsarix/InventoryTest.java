/*
 * Fills Main's inventory table with fixed orders, opens the inventory list from the show-list
 * button and checks its table, its clearing and its upload. The upload tests need a computer row.
 * One points it at a ShopComputer started through SelectViewTest, the other at an address where
 * the test starts none. The @After method closes any computer a test started, so it does not
 * outlast the test.
 */
package tw.torsarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Color;
import android.widget.TableRow;
import android.widget.TextView;

import computer.ShopComputer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InventoryTest
{
	/**
	 * A packet as Main records it: one lead character before the fields and a line end after them.
	 * Both are dropped by recordOrder's parsing and by the upload check below.
	 */
	static final String PACKET = "\uFFFD1,Harbour Fish,Scale A,012.50,,1,1,Tuna,0,Order,20261216120000\r\n";
	/**
	 * Set only by the tests that start a computer; null otherwise.
	 */
	ShopComputer computer;

	@After
	public void stopComputer() throws Exception
	{
		if (computer != null)
			computer.close();
	}

	/** Main with two recorded orders, the second a sample not yet sent, and the list opened from it. */
	static inventory_view openList(Main main)
	{
		// recreateTable empties the table so only the two rows below are listed. The first is
		// marked sent (True) and the second unsent (False).
		main.database.recreateTable(MyDataBase.inventoryTable);
		main.database.insert(MyDataBase.inventoryTable, new String[] { "Scale A", "Tuna,0", "012.50", "20261216120000", "True", PACKET });
		main.database.insert(MyDataBase.inventoryTable, new String[] { "Scale A", "Squid,1", "003.20", "20261216120100", "False", PACKET });
		main.showListButton.performClick();
		return Harness.next(main, inventory_view.class);
	}

	static String cell(inventory_view list, int row, int column)
	{
		// Row 0 of tableLayout is the header, so order rows start at 1.
		return ((TextView) ((TableRow) list.tableLayout.getChildAt(row)).getChildAt(column)).getText().toString();
	}

	@Test
	public void theListShowsEachOrderTheVendorAndTheClock()
	{
		Main main = Harness.startMain();
		main.database.recreateTable(MyDataBase.vendorTable);
		main.database.insert(MyDataBase.vendorTable, new String[] { "Harbour Fish", "7", "", "1" });
		Harness.pick(main, main.vendorListButton, 0);
		inventory_view list = openList(main);

		// The header plus two orders.
		assertEquals(3, list.tableLayout.getChildCount());
		assertEquals("Scale", cell(list, 0, 0));
		assertEquals("Tuna", cell(list, 1, 1));
		assertEquals("012.50", cell(list, 1, 2));
		assertEquals("False", cell(list, 2, 4));
		// Sent orders are drawn in white and unsent ones in yellow.
		assertEquals(Color.WHITE, ((TextView) ((TableRow) list.tableLayout.getChildAt(1)).getChildAt(1)).getCurrentTextColor());
		assertEquals(Color.YELLOW, ((TextView) ((TableRow) list.tableLayout.getChildAt(2)).getChildAt(1)).getCurrentTextColor());
		// The vendor picked in Main shows after a colon, and the clock shows as :yyyy/MM/dd
		// HH:mm:ss.
		assertEquals(":Harbour Fish", ((TextView) list.findViewById(R.id.VendorTV2)).getText().toString());
		assertTrue(list.dateView2.getText().toString().matches(":\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void clearAsksFirstAndEmptiesTheList()
	{
		Main main = Harness.startMain();
		inventory_view list = openList(main);
		// Menu item 2 clears the list. It asks first, and the negative button leaves every row in
		// place.
		list.onOptionsItemSelected(new RoboMenuItem(2));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Harness.idle(0);
		assertEquals(3, list.tableLayout.getChildCount());
		list.onOptionsItemSelected(new RoboMenuItem(2));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.idle(0);
		// Confirming leaves only the header and an empty table.
		assertEquals(1, list.tableLayout.getChildCount());
		assertEquals(0, main.database.queryAll(MyDataBase.inventoryTable).getCount());
	}

	@Test
	public void uploadSendsTheUnsentOrderAndMarksIt() throws Exception
	{
		Main main = Harness.startMain();
		// Starts a ShopComputer through SelectViewTest and downloads vendors from it before the
		// list opens.
		computer = SelectViewTest.startComputer(main, "vendors");
		SelectViewTest.download(SelectViewTest.open(main, R.id.VendorSetButton));
		inventory_view list = openList(main);
		// Menu item 3 uploads, and its toast shows at once.
		list.onOptionsItemSelected(new RoboMenuItem(3));
		assertEquals("Upload Cloud = true", ShadowToast.getTextOfLatestToast());
		// Waits until no row has status False, that is, until the unsent sample was delivered and
		// marked.
		Harness.pumpUntil(() -> main.database.findBySendStatus("False").getCount() == 0);
		assertEquals("Done", ShadowToast.getTextOfLatestToast());
		assertEquals("True", cell(list, 2, 4));
		// The computer's first order, from its first '1' on, must equal the packet without its
		// lead character and line end.
		assertEquals(PACKET.substring(1).trim(), computer.orders.get(0).substring(computer.orders.get(0).indexOf('1')));
	}

	@Test
	public void anUploadTheComputerDoesNotAnswerIsKeptForLater() throws Exception
	{
		Main main = Harness.startMain();
		main.database.recreateTable(MyDataBase.computerTable);
		// Loopback address on port 1; the test starts no computer there, so the upload gets no
		// answer.
		main.database.insert(MyDataBase.computerTable, new String[] { "127.0.0.1", "1" });
		inventory_view list = openList(main);
		list.onOptionsItemSelected(new RoboMenuItem(3));
		Harness.pumpUntil(() -> "Link timeout".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, main.database.findBySendStatus("False").getCount());
		// The row keeps status False for a later upload, and the sender's sent flag stays false.
		assertTrue(!list.sender.sent);
	}
}
