/*
 * Builds the whole emoticon keyboard in the constructor. The number of entries in R.array.faces is
 * split into pages of 21 keys, each page a GridView with its own EmoticonsGridAdapter, plus one
 * indicator dot per page. A ViewPager shows the pages and moves the dark dot as the page changes.
 * Taps on faces and on the delete key go through inner listeners that read the listener fields at
 * click time, so the setters work whenever they are called.
 */
package com.torviria.weishang.common.facekeyboard;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torviria.weishang.R;

import java.util.ArrayList;

/**
 * 表情键盘：R.array.faces 中的表情分页排成格子，左右滑动翻页，下方圆点标出当前页，
 * 另有一个删除键。点击表情和删除键分别回调 KeyClickListener 和 DeleteClickListener。
 */
public class FaceKeyboard extends LinearLayout {

	/** 点击删除键时回调 */
	public interface DeleteClickListener {
		void deleteClickListener();
	}

	/** 每页 3 行 7 列 */
	private static final int PAGE_SIZE = 21;

	private DeleteClickListener deleteClickListener;
	private EmoticonsGridAdapter.KeyClickListener keyClickListener;
	private LinearLayout imgPointLayout;

	public FaceKeyboard(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.facekeyboard, this);

		// 表情的点击交给调用者设置的监听
		EmoticonsGridAdapter.KeyClickListener onKey = new EmoticonsGridAdapter.KeyClickListener() {
			@Override
			public void keyClickedIndex(String key) {
				if (keyClickListener != null) {
					keyClickListener.keyClickedIndex(key);
				}
			}
		};
		int count = getResources().getStringArray(R.array.faces).length;
		final ArrayList<View> pages = new ArrayList<View>();
		imgPointLayout = (LinearLayout) findViewById(R.id.imgPointLayout);
		// Keys are numbered from 1. With 50 faces the pages start at 1, 22 and 43 and hold 21, 21
		// and 8 keys; with 0 faces no page or dot is made.
		for (int start = 1; start <= count; start += PAGE_SIZE) {
			ArrayList<String> keys = new ArrayList<String>();
			for (int i = start; i < start + PAGE_SIZE && i <= count; i++) {
				keys.add(EmoticonsGridAdapter.getKey(i));
			}
			GridView grid = (GridView) inflater.inflate(R.layout.emoticons_grid, null);
			grid.setAdapter(new EmoticonsGridAdapter(context, keys, onKey));
			pages.add(grid);

			ImageView point = new ImageView(context);
			point.setPadding(5, 0, 5, 0);
			imgPointLayout.addView(point);
		}
		// Highlights the first dot to match the pager's starting page. With no pages the loop in
		// showPoint does nothing.
		showPoint(0);

		ViewPager pager = (ViewPager) findViewById(R.id.emoticons_pager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			// Every page is built up front and kept in the list, so the pager only attaches and
			// detaches views and never recreates one.
			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(pages.get(position));
				return pages.get(position);
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView((View) object);
			}
		});
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showPoint(position);
			}
		});

		findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (deleteClickListener != null) {
					deleteClickListener.deleteClickListener();
				}
			}
		});
	}

	/** 当前页的圆点深色，其余浅色 */
	private void showPoint(int page) {
		// Dot i stands for page i, because exactly one dot was added per page.
		for (int i = 0; i < imgPointLayout.getChildCount(); i++) {
			((ImageView) imgPointLayout.getChildAt(i)).setImageResource(i == page ? R.drawable.point
					: R.drawable.qian_point);
		}
	}

	public void setDeleteClickListener(DeleteClickListener deleteClickListener) {
		this.deleteClickListener = deleteClickListener;
	}

	public void setKeyClickListener(EmoticonsGridAdapter.KeyClickListener keyClickListener) {
		this.keyClickListener = keyClickListener;
	}
}
