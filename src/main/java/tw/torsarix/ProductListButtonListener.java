/*
 * Click handler that lets Main pick a product, then opens VendorListview for the product table.
 * The intent is kept in Main.launchIntent and started for a result.
 */
package tw.torsarix;

import android.content.Intent;
import android.view.View;

final class ProductListButtonListener implements View.OnClickListener {
	final Main activity;

	ProductListButtonListener(Main activity) {
		this.activity = activity;
	}

	public final void onClick(View arg0) {
		
		// Runs Main.pickProduct first, then lists product rows with showcheck "1", using request
		// code 0.
		this.activity.pickProduct();
		
		this.activity.launchIntent = new Intent();
		this.activity.launchIntent.setClass( this.activity , VendorListview.class);
		this.activity.launchIntent.putExtra("TABLE_NAME", "product");
		this.activity.startActivityForResult( this.activity.launchIntent, 0);
	}
}
