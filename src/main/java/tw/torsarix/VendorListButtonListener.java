/*
 * Click handler that lets Main pick a vendor, then opens VendorListview for the vendor table. The
 * intent is kept in Main.launchIntent and started for a result.
 */
package tw.torsarix;

import android.content.Intent;
import android.view.View;

final class VendorListButtonListener implements View.OnClickListener {
	final Main activity;

	VendorListButtonListener(Main activity) {
		this.activity = activity;
	}

	public final void onClick(View arg0) {
		
		// Runs Main.pickVendor first, then lists vendor rows with showcheck "1", using request
		// code 0.
		this.activity.pickVendor();
		
		this.activity.launchIntent = new Intent();
		this.activity.launchIntent.setClass( this.activity , VendorListview.class);
		this.activity.launchIntent.putExtra("TABLE_NAME", "vendor");
		this.activity.startActivityForResult( this.activity.launchIntent, 0);
	}
}
