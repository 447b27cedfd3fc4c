/*
 * A GridView that reports the full height of all its rows, so that an enclosing ScrollView does
 * the scrolling; only onMeasure differs from GridView.
 */
package com.torviria.weishang.overrideView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 放在 ScrollView 中的 GridView：按全部格子的高度测量自己，不再自己滚动，由外面的 ScrollView 滚动。
 */
public class SandyGridView extends GridView {

	public SandyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// AT_MOST with the largest size a spec can hold makes the grid measure every row of cells
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);
		// Only the height spec is replaced; the parent's width spec passes through as given.
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
