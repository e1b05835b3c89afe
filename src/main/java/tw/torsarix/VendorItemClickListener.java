/*
 * Returns the chosen row's id to the activity that opened this list, then closes it.
 */
package tw.torsarix;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

final class VendorItemClickListener
  implements android.widget.AdapterView.OnItemClickListener {

	private final VendorListview listview;

	VendorItemClickListener(VendorListview listview) {
		super();
		this.listview = listview;
	}

	/**
	 * Collects every row's _id in cursor order, then returns the id at the tapped position under
	 * an extra named for the current table.
	 */
	@Override
	public final void onItemClick(
			AdapterView parent,
			View view,
			int position,
			long id) {
		int ids[] = new int[listview.cursor.getCount()];
		// The loop leaves the cursor past its last row, so later reads must move it first;
		// position must be below the row count, or the array lookup throws.
		listview.cursor.moveToFirst();
		for (int i = 0; i < listview.cursor.getCount(); i++) {
			int j = listview.cursor.getColumnIndex("_id");
			ids[i] = listview.cursor.getInt(j);
			listview.cursor.moveToNext();
		}

		listview.intent = new Intent();
		// The table names are checked one by one; if none matches, RESULT_OK is still sent with no
		// extra.
		if (MyDataBase.vendorTable.equals(listview.tableName))
			listview.intent.putExtra("VENDOR_NAME", ids[position]);
		if (MyDataBase.productTable.equals(listview.tableName))
			listview.intent.putExtra("PRODUCT_NAME", ids[position]);
		if (MyDataBase.scaleTable.equals(listview.tableName))
			listview.intent.putExtra("SCALE_NAME", ids[position]);
		if (MyDataBase.tcpScaleTable.equals(listview.tableName))
			listview.intent.putExtra("TCPSCALE_NAME", ids[position]);
		listview.setResult(Activity.RESULT_OK, listview.intent);
		listview.finish();
	}
}
