/*
 * Adds no behaviour to SandyListView; it only passes the layout-inflation constructor through, so
 * it is created from XML.
 */
package com.torviria.weishang.common;

import android.content.Context;
import android.util.AttributeSet;

import com.torviria.weishang.overrideView.SandyListView;

/**
 * 嵌在 PullToRefreshScrollView 里的 ListView：与 SandyListView 一样按全部行的高度测量自己，
 * 自己不再滚动，整页由外层的 ScrollView 滚动和上拉加载。
 */
public class ScrollListView extends SandyListView {

	public ScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
