/*
 * Logs the parent of any clicked view under the inventory tag; it changes no state and does not
 * use the stored view.
 */
package tw.torsarix;

import android.util.Log;
import android.view.View;

final class InventoryClickListener
  implements android.view.View.OnClickListener {

	private final inventory_view inventoryView;

	InventoryClickListener(inventory_view inventoryView) {
		super();
		this.inventoryView = inventoryView;
	}

	@Override
	public final void onClick(View view) {
		Log.d("inventory", "List:" + view.getParent());
	}
}
