/*
 * Shows rows of the table named by the TABLE_NAME extra in a list through a SimpleCursorAdapter.
 * Scale and tcpscale show all rows; product and vendor show only rows whose showcheck is "1".
 * Column 1 of each row is also copied into items. Item clicks go to VendorItemClickListener, and
 * the menu item with id 1 finishes the activity. The cursor and database opened in onCreate are
 * closed in onDestroy.
 */
package tw.torsarix;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import java.util.ArrayList;

public class VendorListview extends Activity {

	private ListView listView;
	private MyDataBase database;

	private SimpleCursorAdapter cursorAdapter;
	Cursor cursor;
	Bundle extras = null;
	Intent intent;
	String tableName = null;

	private ArrayList items;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vendor_listview);
		
		listView = (ListView) findViewById(R.id.VendorlistView1);
		listView.setOnItemClickListener(itemClickListener);
		
		items = new ArrayList();

		extras = getIntent().getExtras();
		// The value must be one of the four table names below. Any other value leaves cursor and
		// cursorAdapter null, and the getCount call further down needs a cursor.
		tableName = extras.getString("TABLE_NAME", "");

		items.clear();
		database = new MyDataBase(this);
		
		database.openDatabase(); // 取得資料庫使用權

		if (MyDataBase.scaleTable.equals(tableName)) {
			cursor = database.queryAll(MyDataBase.scaleTable);
	
			// 設定它listView直到SimpleCursorAdapter
			cursorAdapter = new SimpleCursorAdapter(this,
					android.R.layout.simple_expandable_list_item_2,
					cursor, new String[] { "name", "addr" }, new int[] {
							android.R.id.text1, android.R.id.text2 });
		}
		if (MyDataBase.tcpScaleTable.equals(tableName)) {
			cursor = database.queryAll(MyDataBase.tcpScaleTable);
	
			// 设置它listView直到SimpleCursorAdapter
			cursorAdapter = new SimpleCursorAdapter(this,
					android.R.layout.simple_expandable_list_item_2,
					cursor, new String[] { MyDataBase.seriverIpColumn, MyDataBase.seriverPortColumn }, new int[] {
							android.R.id.text1, android.R.id.text2 });
		}
		if (MyDataBase.productTable.equals(tableName)) {
			cursor = database.queryChecked(MyDataBase.productTable);

			cursorAdapter = new SimpleCursorAdapter(this,
					android.R.layout.simple_expandable_list_item_1,
					cursor, new String[] { "name" }, new int[] {
							android.R.id.text1 });
		}
		if (MyDataBase.vendorTable.equals(tableName)) {
			cursor = database.queryChecked(MyDataBase.vendorTable);
	
			// 设置它listView直到SimpleCursorAdapter
			cursorAdapter = new SimpleCursorAdapter(this,
					android.R.layout.simple_expandable_list_item_2,
					cursor, new String[] { "name",
							"nickname" }, new int[] {
							android.R.id.text1, android.R.id.text2 });
		}

		listView.setAdapter(cursorAdapter);

		// Row 0 is added first; the cursor is then reset to row 0, so each moveToNext adds the
		// next row exactly once. Example: three rows add rows 0, 1 and 2. Column 1 is name for
		// scale, product and vendor, and seriverIP for tcpscale.
		if (cursor.getCount() > 0) {
			// collect the second column of every row
			cursor.moveToFirst();
			items.add(cursor.getString(1));
			cursor.moveToFirst();
			while (cursor.moveToNext()) {
				items.add(cursor.getString(1));
				if (cursor.isAfterLast()) {
					break;
				}
			}
		}
	}

	/**
	 * Field initializers run before onCreate, so this listener already exists when onCreate
	 * attaches it to the list.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new VendorItemClickListener(
			this);

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cursor.close();
		database.database.close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item id 1 is labelled "add" and shown with a back icon; onOptionsItemSelected handles it
		// by finishing the activity.
		MenuItem menuBack = menu.add(0, 1, 0, "add");
		menuBack.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menuBack.setIcon(R.drawable.btn13back);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Other item ids fall through to the default handling.
		switch (item.getItemId()) {

		case 1:
			VendorListview.this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
