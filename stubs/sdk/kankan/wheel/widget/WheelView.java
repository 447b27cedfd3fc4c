/*
 * Turns only in whole items and at once, with no animation, fling or cyclic mode, and always shows
 * five rows. The kankan widget instead scrolls smoothly, flings, can wrap and takes
 * setVisibleItems. Each change rebuilds the rows through the adapter and passes back the old row
 * views for reuse.
 */
package kankan.wheel.widget;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

/**
 * A small working replacement of the kankan "android-wheel" WheelView, which is not served from
 * any package registry; written for this app from what common/SelectTimeView calls.
 * <p>
 * Shows five rows of the adapter's items with the current item in the middle. Dragging up or down
 * turns the wheel one item per row height; tapping a row above or below the middle turns it to
 * that row. Every change of the current item is told to the changing listeners.
 */
public class WheelView extends LinearLayout {

	private static final int VISIBLE_ITEMS = 5;

	private AbstractWheelTextAdapter viewAdapter;
	private int currentItem = 0;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	private float lastY;
	private float dragged;
	private boolean moved;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
	}

	public void setViewAdapter(AbstractWheelTextAdapter adapter) {
		viewAdapter = adapter;
		currentItem = 0;
		rebuild();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	/** An index outside the adapter's items is ignored, as the original widget does when not cyclic. */
	public void setCurrentItem(int index) {
		if (viewAdapter == null || index < 0 || index >= viewAdapter.getItemsCount()
				|| index == currentItem) {
			return;
		}
		int old = currentItem;
		currentItem = index;
		rebuild();
		for (OnWheelChangedListener listener : changingListeners) {
			listener.onChanged(this, old, currentItem);
		}
	}

	// 重建可见的几行：当前项居中，前后各两行，超出范围的行占位但不显示
	private void rebuild() {
		List<View> old = new ArrayList<View>();
		for (int i = 0; i < getChildCount(); i++) {
			old.add(getChildAt(i));
		}
		removeAllViews();
		if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
			return;
		}
		for (int i = 0; i < VISIBLE_ITEMS; i++) {
			int index = currentItem - VISIBLE_ITEMS / 2 + i;
			boolean inRange = index >= 0 && index < viewAdapter.getItemsCount();
			View row = viewAdapter.getItem(inRange ? index : 0, i < old.size() ? old.get(i) : null, this);
			row.setVisibility(inRange ? View.VISIBLE : View.INVISIBLE);
			row.setAlpha(i == VISIBLE_ITEMS / 2 ? 1f : 0.4f);
			addView(row);
		}
	}

	private int itemHeight() {
		if (getChildCount() > 0 && getChildAt(0).getHeight() > 0) {
			return getChildAt(0).getHeight();
		}
		if (getHeight() > 0) {
			return getHeight() / VISIBLE_ITEMS;
		}
		return (int) (36 * getResources().getDisplayMetrics().density);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || viewAdapter == null) {
			return false;
		}
		int height = itemHeight();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			dragged = 0;
			moved = false;
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			// 手指上移一行高度，转到下一项；下移则回到上一项
			dragged += event.getY() - lastY;
			lastY = event.getY();
			while (dragged <= -height) {
				dragged += height;
				moved = true;
				setCurrentItem(currentItem + 1);
			}
			while (dragged >= height) {
				dragged -= height;
				moved = true;
				setCurrentItem(currentItem - 1);
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!moved) {
				int row = (int) (event.getY() / height);
				setCurrentItem(currentItem - VISIBLE_ITEMS / 2 + row);
			}
			return true;
		default:
			return true;
		}
	}
}
