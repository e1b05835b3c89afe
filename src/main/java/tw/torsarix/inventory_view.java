/*
 * Shows the "inventory" table from MyDataBase as a text grid, with headers from the InventoryArray
 * resource. The options menu offers exit, clearing the list after confirmation, and toggling an
 * upload flag. onCreate opens the database before buildTable reads it, and onDestroy closes the
 * cursor and database and removes refreshTask. Each data row gets an InventoryClickListener, and
 * ClearInventoryListener handles the clear confirmation.
 */
package tw.torsarix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup.LayoutParams;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

public class inventory_view extends Activity {
	TableLayout tableLayout;
	int selectedIndex = 0;
	private TextView vendorTextView;
	private TextView vendorNameView;
	private TextView dateView1;
	TextView dateView2;
	private String vendorName;
	MyDataBase database;
	private Cursor cursor;
	private final int errorCode = -2, noneCode = -1;
	private final int paddingX = 20, paddingY = 20;
	boolean uploadCloud = false;
	DeviceLink sender;
	Handler handler = null;

	/**
	 * Posted once from onCreate and removed in onDestroy.
	 */
	final Runnable refreshTask = new InventoryUpdateTask(this);

	/**
	 * Adds a header row, then one row per inventory record. Displayed column c comes from cursor
	 * column c + 1, so cursor column 0 is never shown. Odd rows get a light shade. A row turns
	 * yellow when the text after the first comma in cursor column 2 is exactly "1".
	 */
	final void buildTable() {
		int counter;
		String[] ColTitle = getResources().getStringArray(R.array.InventoryArray);
		TableRow tableRow = new TableRow(this);
		tableRow.setBackgroundColor(Color.argb(0x4d, 0, 0, 0));
		tableRow.setLayoutParams(new TableRow.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		for (counter = 0; counter < ColTitle.length; counter += 1) {
			TextView col1 = new TextView(this);
			col1.setText(ColTitle[counter]);
			col1.setTextColor(Color.WHITE);
			col1.setPadding(paddingX, paddingY, paddingX, paddingY);
			col1.setTextSize(20);
			col1.setGravity(Gravity.CENTER_HORIZONTAL);
			tableRow.addView(col1);
		}
		tableLayout
				.addView(tableRow, new TableLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// The cursor stays open in a field after this loop because onDestroy closes it.
		cursor = database.queryAll("inventory");
		cursor.moveToFirst();
		// The loop is bounded by getCount and steps with moveToNext, so each record is read once.
		for (counter = 0; cursor.getCount() > counter; counter += 1) {
			tableRow = new TableRow(this);
			if ((counter % 2) != 0)
				tableRow.setBackgroundColor(Color.argb(0x1a, 0, 0, 0));
			tableRow.setLayoutParams(new TableRow.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			tableRow.setOnClickListener(new InventoryClickListener(this));
			String statusString = cursor.getString(2);
			// Example: a status of "abc,1" gives "1", so the row is yellow. "abc,0" keeps it
			// white.
			int rowColor = statusString.substring(
					statusString.indexOf(",") + 1, statusString.length())
					.equals("1") ? Color.YELLOW : Color.WHITE;
			for (int counter2 = 0; counter2 < ColTitle.length; counter2 += 1) {
				TextView tableColView = new TextView(this);
				String rowText;
				// Displayed column 1 is the status string with its last two characters cut off, so
				// "abc,1" shows as "abc".
				if (counter2 != 1)
					rowText = cursor.getString(counter2 + 1);
				else
					rowText = cursor.getString(counter2 + 1).substring(0,
							cursor.getString(counter2 + 1).length() - 2);
				tableColView.setText(rowText);
				tableColView.setTextColor(rowColor);
				tableColView.setPadding(paddingX, paddingY, paddingX, paddingY);
				tableColView.setTextSize(20);
				tableRow.addView(tableColView);
			}
			tableLayout
					.addView(tableRow, new TableLayout.LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT));
			cursor.moveToNext();
		}
		return;
	}

	/**
	 * Sets up the views, then posts refreshTask, which runs only after onCreate returns. The
	 * vendor name comes from the VENDOR_NAME extra. The database must be opened before buildTable
	 * queries it.
	 */
	@Override
	public void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		setContentView(R.layout.inventory_layout);
		vendorTextView = (TextView) findViewById(R.id.VendorTV1);
		vendorNameView = (TextView) findViewById(R.id.VendorTV2);
		dateView1 = (TextView) findViewById(R.id.DateTV1);
		dateView2 = (TextView) findViewById(R.id.DateTV2);
		handler = new Handler();
		handler.post(refreshTask);
		vendorName = this.getIntent().getExtras().getString("VENDOR_NAME", "");
		vendorNameView.setText(":" + vendorName);
		database = new MyDataBase(this);
		database.openDatabase();
		tableLayout = (TableLayout) findViewById(R.id.TableLayout01);
		tableLayout.setStretchAllColumns(true);
		buildTable();
		if (sender == null)
			sender = new DeviceLink();
	}
	
	/**
	 * Item ids 3, 2 and 1 are the cases handled in onOptionsItemSelected.
	 */
	public boolean onCreateOptionsMenu(Menu paramMenu) {
		super.onCreateOptionsMenu(paramMenu);
		MenuItem itemUpdata = paramMenu.add(0, 3, 0, "Updata");
		itemUpdata.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		itemUpdata.setIcon(R.drawable.listu);
		MenuItem itemClear = paramMenu.add(0, 2, 0, "Clear");
		itemClear.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		itemClear.setIcon(R.drawable.listc);
		MenuItem itemExit = paramMenu.add(0, 1, 0, "Exit");
		itemExit.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		itemExit.setIcon(R.drawable.btn13back);
		return true;
	}

	/**
	 * refreshTask is removed before handler is nulled so it can't run afterwards. The cursor is
	 * closed before its database.
	 */
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(refreshTask);
		handler = null;
		cursor.close();
		database.database.close();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
		Dialog localDialog = null;
		switch (paramMenuItem.getItemId()) {
		default:
			return super.onOptionsItemSelected(paramMenuItem);
		case 1:
			finish();
			return true;
		// Asks for confirmation, and ClearInventoryListener performs the clear only when the
		// positive button is pressed.
		case 2:
			AlertDialog.Builder clearDialog = new AlertDialog.Builder(this);
			clearDialog.setTitle(R.string.CheckMessageClearList);
			clearDialog.setIcon(android.R.drawable.ic_dialog_info);
			clearDialog.setPositiveButton(R.string.CheckMessageEnter,
					new ClearInventoryListener(this));
			clearDialog.setNegativeButton(R.string.CheckMessageNo,
					new NoOpDialogListener(this));
			clearDialog.create();
			localDialog = clearDialog.show();
			localDialog.setCanceledOnTouchOutside(true);
			localDialog.setCancelable(true);
			return true;
		case 3:
			// Only flips uploadCloud and shows its new value here.
			if(uploadCloud){
				uploadCloud = false;
			} else {
				uploadCloud = true;
			}
			Toast.makeText(getApplicationContext(), "Upload Cloud = " + uploadCloud , Toast.LENGTH_SHORT).show();
			return true;
		}
	}
}
