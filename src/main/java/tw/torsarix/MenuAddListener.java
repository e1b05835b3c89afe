/*
 * Dialog button handler that finishes Main and then calls its onDestroy directly.
 */
package tw.torsarix;

import android.content.DialogInterface;

final class MenuAddListener implements android.content.DialogInterface.OnClickListener {

	final Main activity;

	MenuAddListener(Main mainactivity) {
		super();
		activity = mainactivity;
	}

	public final void onClick(DialogInterface dialoginterface, int i) {
		activity.finish();
		activity.onDestroy();
	}
}
