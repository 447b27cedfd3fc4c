/*
 * Fills a grid with the pictures of one comment, one inflated gridview_comment cell per path. Each
 * cell loads HttpUtil.imgHost plus the relative path through ImageLoader's default options.
 */
package com.torviria.weishang.myweishop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.torviria.weishang.R;
import com.torviria.weishang.net.HttpUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 评价中的图片格子；图片为服务器上的相对路径。点击由调用者在 GridView 上处理。
 */
public class McommentGridAdapter extends BaseAdapter {
	private LayoutInflater listContainer;           //视图容器
	/**
	 * Held by reference, so the caller must call notifyDataSetChanged after changing the list.
	 */
	private ArrayList<String> images;

	public McommentGridAdapter(Context context, ArrayList<String> images) {
		this.images = images;
		listContainer = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public Object getItem(int position) {
		return images.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = listContainer.inflate(R.layout.gridview_comment, null);
		}
		// The image view is looked up on every bind because no holder is kept. A recycled cell's
		// picture is replaced by the new load.
		ImageView imgPhoto = (ImageView) convertView.findViewById(R.id.imgPhoto);
		ImageLoader.getInstance().displayImage(HttpUtil.imgHost + images.get(position), imgPhoto);
		return convertView;
	}
}
