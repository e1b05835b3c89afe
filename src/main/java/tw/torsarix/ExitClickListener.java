/*
 * Dialog click handler that ends the Main activity by calling finish and then its onDestroy.
 */
package tw.torsarix;

import android.content.DialogInterface;

final class ExitClickListener implements DialogInterface.OnClickListener {
	final tw.torsarix.Main activity;

	ExitClickListener(tw.torsarix.Main activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
		activity.onDestroy();
	}
}
