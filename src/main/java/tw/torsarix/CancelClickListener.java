/*
 * Dialog click handler that keeps a reference to the Main activity but does nothing when clicked.
 */
package tw.torsarix;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
	final tw.torsarix.Main activity;

	CancelClickListener(tw.torsarix.Main activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

	}
}
