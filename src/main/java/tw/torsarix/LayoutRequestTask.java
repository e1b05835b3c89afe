/*
 * Requests a fresh layout of the HorizontalListView when run, so a relayout can be posted to run
 * later.
 */
package tw.torsarix;

final class LayoutRequestTask implements Runnable {

	final HorizontalListView list;

	LayoutRequestTask(HorizontalListView view) {
		super();
		list = view;
	}

	public final void run() {
		list.requestLayout();
	}
}
