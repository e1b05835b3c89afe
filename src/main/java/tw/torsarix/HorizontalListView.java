/*
 * Keeps only the items that cover the visible width as children. Each onLayout turns the gap
 * between currentX and nextX into a shift dx. It then drops the children that dx pushes fully off
 * either edge, adds adapter views into any gap it opens, and places the children from
 * displayOffset. Touches also go to a GestureDetector built with a ListGestureListener, and
 * handleDown and handleFling stop or start the Scroller. While the Scroller still runs, each
 * layout posts a LayoutRequestTask, so layout repeats until the fling ends.
 */
package tw.torsarix;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * An AdapterView that lays its items out side by side and scrolls them sideways. nextX is the
 * scroll position asked for, currentX the one laid out; leftViewIndex is the adapter position just
 * left of the first child, rightViewIndex the one just right of the last.
 */
public class HorizontalListView extends AdapterView<ListAdapter>
{
	ListAdapter adapter;
	int leftViewIndex = -1;
	private int rightViewIndex = 0;
	int nextX;
	private int currentX;
	/**
	 * Largest allowed scroll position. It stays Integer.MAX_VALUE, which means unbounded, until
	 * fillList adds the adapter's last item.
	 */
	private int maxX = Integer.MAX_VALUE;
	/**
	 * Left edge, in view pixels, of the first child; it goes negative as items scroll off to the
	 * left.
	 */
	private int displayOffset = 0;
	/**
	 * Set by markDataChanged and acted on by the next onLayout, which rebuilds the children.
	 */
	private boolean dataChanged = false;
	private final Scroller scroller;
	private final GestureDetector gestureDetector;
	private final DataSetObserver dataObserver = new ListDataObserver(this);
	AdapterView.OnItemSelectedListener onItemSelectedListener;
	AdapterView.OnItemClickListener onItemClickListener;
	AdapterView.OnItemLongClickListener onItemLongClickListener;

	public HorizontalListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new ListGestureListener(this));
	}

	@Override
	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener)
	{
		onItemSelectedListener = listener;
	}

	@Override
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener)
	{
		onItemClickListener = listener;
	}

	@Override
	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener)
	{
		onItemLongClickListener = listener;
	}

	@Override
	public ListAdapter getAdapter()
	{
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter listAdapter)
	{
		if (adapter != null)
			adapter.unregisterDataSetObserver(dataObserver);
		adapter = listAdapter;
		if (adapter != null)
			adapter.registerDataSetObserver(dataObserver);
		// reset also requests the layout that fills the view from the new adapter.
		reset();
	}

	@Override
	public View getSelectedView()
	{
		return null;
	}

	// Items are only scrolled, never selected.
	@Override
	public void setSelection(int position)
	{
	}

	synchronized void markDataChanged()
	{
		dataChanged = true;
	}

	synchronized void reset()
	{
		leftViewIndex = -1;
		rightViewIndex = 0;
		displayOffset = 0;
		currentX = 0;
		nextX = 0;
		maxX = Integer.MAX_VALUE;
		// Stops any fling, so a scroll from the old content does not carry over.
		scroller.forceFinished(true);
		removeAllViewsInLayout();
		requestLayout();
	}

	boolean handleDown()
	{
		scroller.forceFinished(true);
		return true;
	}

	boolean handleFling(float velocityX)
	{
		synchronized (this)
		{
			// The velocity is negated: a leftward swipe has negative velocity but must move the
			// scroll position forward. The fling is bounded to 0..maxX.
			scroller.fling(nextX, 0, (int) -velocityX, 0, 0, maxX, 0, 0);
		}
		requestLayout();
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		// The non-short-circuit | makes the gesture detector see every event, even one a child
		// consumed.
		return super.dispatchTouchEvent(event) | gestureDetector.onTouchEvent(event);
	}

	@Override
	protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		if (adapter == null)
			return;
		if (dataChanged)
		{
			// After a data change the children are rebuilt from nothing, but the old position
			// becomes nextX so the list keeps its place. With currentX now 0, dx spans the whole
			// old offset.
			int oldX = currentX;
			reset();
			nextX = oldX;
			dataChanged = false;
		}
		if (scroller.computeScrollOffset())
			nextX = scroller.getCurrX();
		// nextX is clamped to 0..maxX, and reaching either end also stops the fling.
		if (nextX <= 0)
		{
			nextX = 0;
			scroller.forceFinished(true);
		}
		if (nextX >= maxX)
		{
			nextX = maxX;
			scroller.forceFinished(true);
		}
		// A positive dx moves content right (scrolling back) and a negative one moves it left.
		// Example: currentX 100 and nextX 140 give dx -40.
		int dx = currentX - nextX;
		// Hidden items are removed first, so fillList measures its gaps from the children that
		// stay.
		removeHiddenItems(dx);
		fillList(dx);
		// place the children from the first visible one's offset
		if (getChildCount() > 0)
		{
			displayOffset += dx;
			int x = displayOffset;
			for (int i = 0; i < getChildCount(); i++)
			{
				View child = getChildAt(i);
				child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
				x += child.getMeasuredWidth();
			}
		}
		// currentX now matches what is laid out; the next dx is measured from here.
		currentX = nextX;
		if (!scroller.isFinished())
			post(new LayoutRequestTask(this));
	}

	private void addItem(View child, int viewPos)
	{
		LayoutParams params = child.getLayoutParams();
		if (params == null)
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		addViewInLayout(child, viewPos, params, true);
		// Measured AT_MOST the list's size, so an item never measures wider than the list.
		// fillList and onLayout rely on getMeasuredWidth.
		child.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
	}

	private void fillList(int dx)
	{
		int edge = getChildCount() > 0 ? getChildAt(getChildCount() - 1).getRight() : 0;
		// Example: width 300, last child's right edge 250 and dx -40 give 210 < 300, so another
		// item is appended.
		while (edge + dx < getWidth() && rightViewIndex < adapter.getCount())
		{
			View child = adapter.getView(rightViewIndex, null, this);
			addItem(child, -1);
			edge += child.getMeasuredWidth();
			// the end of the list is reached: scrolling stops there
			if (rightViewIndex == adapter.getCount() - 1)
				maxX = currentX + edge - getWidth();
			if (maxX < 0)
				maxX = 0;
			rightViewIndex++;
		}
		edge = getChildCount() > 0 ? getChildAt(0).getLeft() : 0;
		// Prepends items while a gap would open on the left. Each one moves displayOffset left by
		// its width, so the children already there keep their place.
		while (edge + dx > 0 && leftViewIndex >= 0)
		{
			View child = adapter.getView(leftViewIndex, null, this);
			addItem(child, 0);
			edge -= child.getMeasuredWidth();
			leftViewIndex--;
			displayOffset -= child.getMeasuredWidth();
		}
	}

	private void removeHiddenItems(int dx)
	{
		View child = getChildAt(0);
		// A child whose right edge would sit at or left of 0 after the shift is removed.
		// displayOffset moves right by its width, so it then marks the new first child.
		while (child != null && child.getRight() + dx <= 0)
		{
			displayOffset += child.getMeasuredWidth();
			removeViewInLayout(child);
			leftViewIndex++;
			child = getChildAt(0);
		}
		child = getChildAt(getChildCount() - 1);
		// A child whose left edge would sit at or past the width is removed, and rightViewIndex
		// steps back so fillList adds it again when it comes back into view.
		while (child != null && child.getLeft() + dx >= getWidth())
		{
			removeViewInLayout(child);
			rightViewIndex--;
			child = getChildAt(getChildCount() - 1);
		}
	}
}
