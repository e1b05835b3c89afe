/*
 * Dialog button listener whose click does nothing, leaving only the dialog's own handling of the
 * button.
 */
package tw.torsarix;

import android.content.DialogInterface;

final class NoOpDialogListener
  implements DialogInterface.OnClickListener {

	private final inventory_view inventoryView;

	NoOpDialogListener(inventory_view inventoryView) {
		super();
		this.inventoryView = inventoryView;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int i) {
	}
}
