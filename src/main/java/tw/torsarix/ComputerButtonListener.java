/*
 * Click handler that opens select_view with TABLE_NAME "computer", storing the intent in
 * Main.launchIntent before starting it.
 */
package tw.torsarix;

import android.content.Intent;
import android.view.View;

final class ComputerButtonListener implements View.OnClickListener {
	final Main activity;

	ComputerButtonListener(Main activity) {
		this.activity = activity;
	}

	public final void onClick(View arg0) {

		this.activity.launchIntent = new Intent();
		this.activity.launchIntent.setClass(this.activity, select_view.class);
		this.activity.launchIntent.putExtra("TABLE_NAME", "computer");
		this.activity.startActivity(this.activity.launchIntent);
	}
}
