/*
 * Dialog button handler that drops the inventory table by recreating it, then empties the
 * on-screen table and rebuilds it from the now-empty data.
 */
package tw.torsarix;

import android.content.DialogInterface;

final class ClearInventoryListener
  implements DialogInterface.OnClickListener {

	private final inventory_view inventoryView;

	ClearInventoryListener(inventory_view inventoryView) {
		super();
		this.inventoryView = inventoryView;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int i) {
		inventoryView.database.recreateTable("inventory");
		inventoryView.tableLayout.removeAllViews();
		inventoryView.buildTable();
	}
}
