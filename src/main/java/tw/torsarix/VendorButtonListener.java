/*
 * Click handler that opens select_view with TABLE_NAME "vendor", storing the intent in
 * Main.launchIntent before starting it.
 */
package tw.torsarix;

import android.content.Intent;
import android.view.View;

final class VendorButtonListener implements View.OnClickListener {
	final Main activity;

	VendorButtonListener(Main activity) {
		this.activity = activity;
	}

	public final void onClick(View arg0) {

		this.activity.launchIntent = new Intent();
		this.activity.launchIntent.setClass(this.activity, select_view.class);
		this.activity.launchIntent.putExtra("TABLE_NAME", "vendor");
		this.activity.startActivity(this.activity.launchIntent);
	}
}
