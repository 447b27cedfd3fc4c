/*
 * Adds nothing to SandyGridView except the two-argument constructor, which lets it be inflated
 * from XML.
 */
package com.torviria.weishang.common.photoview;

import android.content.Context;
import android.util.AttributeSet;

import com.torviria.weishang.overrideView.SandyGridView;

/**
 * 不滚动的 GridView：与 SandyGridView 一样，放在 ScrollView 中时按全部格子的高度测量自己，
 * 由外面的 ScrollView 滚动。
 */
public class NoScrollGridView extends SandyGridView {

	public NoScrollGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
