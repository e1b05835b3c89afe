/*
 * Turns gestures detected on a HorizontalListView into scrolling and item callbacks. Down and
 * fling go to the list's own handlers. A scroll adds the horizontal distance to nextX under the
 * list lock and requests layout. Taps and long presses hit-test the visible children in screen
 * coordinates and report position 1 + leftViewIndex + child index to the registered listeners.
 */
package tw.torsarix;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

final class ListGestureListener extends GestureDetector.SimpleOnGestureListener {

	final HorizontalListView list;

	ListGestureListener(HorizontalListView listview) {
		super();
		list = listview;
	}

	/**
	 * Both rectangle and touch use screen coordinates. A view at (100, 200) sized 50×40 covers
	 * (100, 200)–(150, 240), so a raw touch at (120, 230) hits it.
	 */
	private static boolean isViewUnder(MotionEvent motionevent, View view) {
		Rect rect = new Rect();
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		int left = location[0];
		int right = left + view.getWidth();
		int top = location[1];
		rect.set(left, top, right, top + view.getHeight());
		return rect.contains((int) motionevent.getRawX(),
				(int) motionevent.getRawY());
	}

	public final boolean onDown(MotionEvent motionevent) {
		return list.handleDown();
	}

	public final boolean onFling(MotionEvent motionevent, MotionEvent motionevent1,
			float f, float f1) {
		return list.handleFling(f);
	}

	public final void onLongPress(MotionEvent motionevent) {
		int i = list.getChildCount();
		for (int j = 0; j < i; j++) {
			View view = list.getChildAt(j);
			if (isViewUnder(motionevent, view)) {
				if (list.onItemLongClickListener != null)
					list.onItemLongClickListener.onItemLongClick(list, view, 1 + (list.leftViewIndex + j),
							list.adapter.getItemId(1 + list.leftViewIndex + j));
				return;
			}
		}
	}

	public final boolean onScroll(MotionEvent motionevent, MotionEvent motionevent1,
			float f, float f1) {
		synchronized (list) {
			// f is the distance scrolled in x since the last event, so dragging left increases
			// nextX. The next layout pass applies it.
			list.nextX = list.nextX + (int) f;
		}
		list.requestLayout();
		return true;
	}

	public final boolean onSingleTapConfirmed(MotionEvent motionevent) {
		int i = list.getChildCount();
		for (int j = 0; j < i; j++) {
			View view = list.getChildAt(j);
			if (isViewUnder(motionevent, view)) {
				if (list.onItemClickListener != null)
					list.onItemClickListener.onItemClick(list, view, 1 + (list.leftViewIndex + j),
							list.adapter.getItemId(1 + list.leftViewIndex + j));
				if (list.onItemSelectedListener != null)
					list.onItemSelectedListener.onItemSelected(list, view, 1 + (list.leftViewIndex + j),
							list.adapter.getItemId(1 + list.leftViewIndex + j));
				return true;
			}
		}
		// Returns true whether or not a child was hit, so every confirmed tap is consumed.
		return true;
	}
}
