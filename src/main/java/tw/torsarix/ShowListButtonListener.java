/*
 * Click handler that lets Main pick a scale, then opens VendorListview for result with the scale
 * or tcpscale table, depending on useTcpScale. In Bluetooth mode it first drops any GATT link held
 * by the shared scanner and restarts scanning.
 */
package tw.torsarix;

import android.content.Intent;
import android.view.View;

final class ShowListButtonListener implements View.OnClickListener {
	final Main activity;

	ShowListButtonListener(Main activity) {
		this.activity = activity;
	}

	public final void onClick(View arg0) {

		this.activity.pickScale();
		
		if( !this.activity.useTcpScale ) {
			ConnectionManager.callback.disconnect();
			ConnectionManager.callback.startScan();
		}
		
		this.activity.launchIntent = new Intent();
		this.activity.launchIntent.setClass( this.activity , VendorListview.class);
		if ( this.activity.useTcpScale )
			this.activity.launchIntent.putExtra("TABLE_NAME", MyDataBase.tcpScaleTable);
		else
			this.activity.launchIntent.putExtra("TABLE_NAME", MyDataBase.scaleTable);
		this.activity.startActivityForResult( this.activity.launchIntent, 0);
	}
}
