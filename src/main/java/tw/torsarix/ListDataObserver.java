/*
 * Forwards adapter notifications to HorizontalListView. A change marks the data changed under the
 * list's lock, and an invalidation resets the list. Both then redraw and request layout.
 */
package tw.torsarix;

import android.database.DataSetObserver;

final class ListDataObserver extends DataSetObserver {

	final HorizontalListView list;

	ListDataObserver(HorizontalListView gestureview) {
		super();
		list = gestureview;
	}

	public final void onChanged() {
		// Takes the same lock on the list that ListGestureListener uses when it updates nextX.
		synchronized (list) {
			list.markDataChanged();
		}
		list.invalidate();
		list.requestLayout();
	}

	public final void onInvalidated() {
		list.reset();
		list.invalidate();
		list.requestLayout();
	}
}
