/*
 * Supplies square picture cells for a grid of a post's images. Each cell is an ImageView with a
 * fixed side in pixels. ImageLoader loads HttpUtil.imgHost plus the path at that position into the
 * cell, and shows the empty_photo drawable while loading, on failure or for an empty URI.
 */
package com.torviria.weishang.communion.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.torviria.weishang.R;
import com.torviria.weishang.net.HttpUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 帖子详情的图片：每格一张图片，images 是从帖子内容中取出的服务器路径（不带 imgHost）。
 */
public class PostedDetilsImageAdapter extends BaseAdapter {
	private String[] images;
	private Context context;
	private DisplayImageOptions options;
	// 每格的边长
	private int size;

	public PostedDetilsImageAdapter(String[] images, Context context) {
		this.images = images;
		this.context = context;
		// Converts 90 dp to pixels, so a density of 2.0 gives 180 px per side. Every cell uses
		// this same size.
		this.size = (int) (90 * context.getResources().getDisplayMetrics().density);
		// resetViewBeforeLoading clears a recycled cell so it does not show the previous
		// position's picture while the new one loads.
		options = new DisplayImageOptions.Builder()
		.bitmapConfig(Bitmap.Config.RGB_565)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.resetViewBeforeLoading(true)
		.showImageForEmptyUri(R.drawable.empty_photo)
		.showImageOnLoading(R.drawable.empty_photo)
		.showImageOnFail(R.drawable.empty_photo)
		.build();
	}

	@Override
	public int getCount() {
		return images.length;
	}

	@Override
	public Object getItem(int position) {
		return images[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView == null) {
			imageView = new ImageView(context);
			imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		} else {
			imageView = (ImageView) convertView;
		}
		ImageLoader.getInstance().displayImage(HttpUtil.imgHost + images[position], imageView, options);
		return imageView;
	}
}
