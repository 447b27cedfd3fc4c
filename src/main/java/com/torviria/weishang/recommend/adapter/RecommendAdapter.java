/*
 * Renders each day group as one list row. The first item fills a large header with image, title
 * and time, the next three fill smaller slots, and items past the fourth are not shown. getView
 * reuses rows through a ViewHolder, hides every slot, then reveals only the slots the group fills.
 * Images load through the shared ImageLoader with large or small placeholders, and tapping a slot
 * opens RecommendDetilActivity with that item's id.
 */
package com.torviria.weishang.recommend.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.RecommendInfo;
import com.torviria.weishang.net.HttpUtil;
import com.torviria.weishang.recommend.RecommendDetilActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RecommendAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater listContainer;
	/**
	 * This list is shared with the fragment, which appends groups and then calls
	 * notifyDataSetChanged; the adapter only reads it.
	 */
	private ArrayList<ArrayList<RecommendInfo>> dayGroups;
	private DisplayImageOptions optionsTitle;
	private DisplayImageOptions optionsContent;

	public RecommendAdapter(Context context,
			ArrayList<ArrayList<RecommendInfo>> dayGroups) {
		this.context = context;
		this.listContainer = LayoutInflater.from(context);
		// RGB_565 uses two bytes per pixel instead of four. Caching in memory and on disc avoids
		// reloading while scrolling, and resetViewBeforeLoading clears a recycled view's old image
		// while the big placeholder shows.
		this.optionsTitle = new DisplayImageOptions.Builder()
		.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true).cacheOnDisc(true)
		.resetViewBeforeLoading(true)
		.showImageForEmptyUri(R.drawable.re_bigbg)
		.showImageOnLoading(R.drawable.re_bigbg).build();
		// Same settings for the three smaller slots, with the small placeholder.
		this.optionsContent = new DisplayImageOptions.Builder()
		.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true).cacheOnDisc(true)
		.resetViewBeforeLoading(true)
		.showImageForEmptyUri(R.drawable.re_minbg)
		.showImageOnLoading(R.drawable.re_minbg).build();
		this.dayGroups = dayGroups;
	}

	@Override
	public int getCount() {
		// One row per day, not per item.
		return dayGroups.size();
	}

	@Override
	public Object getItem(int arg0) {
		// getView reads dayGroups directly and does not go through getItem or getItemId.
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// Look up the child views once per inflated row and keep them in the tag, so recycled rows
		// skip findViewById.
		if (convertView == null) {
			convertView = listContainer.inflate(R.layout.listview_recommend,
					null);
			holder = new ViewHolder();
			holder.topLayout = (RelativeLayout) convertView
					.findViewById(R.id.topLayout);
			holder.fristLayout = (LinearLayout) convertView
					.findViewById(R.id.fristLayout);
			holder.secondLayout = (LinearLayout) convertView
					.findViewById(R.id.secondLayout);
			holder.thirdLayout = (LinearLayout) convertView
					.findViewById(R.id.thirdLayout);
			holder.imgTopTitle = (ImageView) convertView
					.findViewById(R.id.imgTopTitle);
			holder.txtTopTitle = (TextView) convertView
					.findViewById(R.id.txtTopTitle);
			holder.imgFirst = (ImageView) convertView
					.findViewById(R.id.imgFirst);
			holder.txtFirst = (TextView) convertView
					.findViewById(R.id.txtFirst);
			holder.imgSecond = (ImageView) convertView
					.findViewById(R.id.imgSecond);
			holder.txtSecond = (TextView) convertView
					.findViewById(R.id.txtSecond);
			holder.imgThird = (ImageView) convertView
					.findViewById(R.id.imgThird);
			holder.txtThird = (TextView) convertView
					.findViewById(R.id.txtThird);
			holder.txtDate = (TextView) convertView
					.findViewById(R.id.txtDate);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ArrayList<RecommendInfo> recommendInfos = dayGroups.get(position);
		// A recycled row may still show slots from its previous group. For example, a row that
		// showed four items and is reused for a one-item group would otherwise keep slots 1 to 3
		// visible with stale content.
		holder.topLayout.setVisibility(View.GONE);
		holder.fristLayout.setVisibility(View.GONE);
		holder.secondLayout.setVisibility(View.GONE);
		holder.thirdLayout.setVisibility(View.GONE);
		// Month and day with the 月 and 日 markers, then the AM/PM marker and the 24-hour time.
		SimpleDateFormat formatter = new SimpleDateFormat("MM月dd日 a HH:mm ");
		for (int i = 0; i < recommendInfos.size(); i++) {
			RecommendInfo recommendInfo = recommendInfos.get(i);
			switch (i) {
			case 0:
				// The image URL is imgHost followed by the item's img path.
				ImageLoader.getInstance().displayImage(
						HttpUtil.imgHost + recommendInfo.getImg(),
						holder.imgTopTitle, optionsTitle);
				holder.txtTopTitle.setText(recommendInfo.getTitle());
				// Each bind sets a new listener, replacing the one from the row's previous group,
				// so a tap opens the item now shown.
				holder.topLayout.setOnClickListener(new MyOnClickListener(
						recommendInfo.getId()));
				holder.topLayout.setVisibility(View.VISIBLE);
				// createTime must hold epoch milliseconds as a decimal string, since Long.valueOf
				// throws NumberFormatException on null or any other text. Only the first item's
				// time is shown.
				String time = formatter.format(new Date(Long
						.valueOf(recommendInfo.getCreateTime())));
				holder.txtDate.setText(time);
				break;
			case 1:
				ImageLoader.getInstance().displayImage(
						HttpUtil.imgHost + recommendInfo.getImg(),
						holder.imgFirst, optionsContent);
				holder.txtFirst.setText(recommendInfo.getTitle());
				holder.fristLayout.setOnClickListener(new MyOnClickListener(
						recommendInfo.getId()));
				holder.fristLayout.setVisibility(View.VISIBLE);
				break;
			case 2:
				ImageLoader.getInstance().displayImage(
						HttpUtil.imgHost + recommendInfo.getImg(),
						holder.imgSecond, optionsContent);
				holder.txtSecond.setText(recommendInfo.getTitle());
				holder.secondLayout.setOnClickListener(new MyOnClickListener(
						recommendInfo.getId()));
				holder.secondLayout.setVisibility(View.VISIBLE);
				break;
			case 3:
				ImageLoader.getInstance().displayImage(
						HttpUtil.imgHost + recommendInfo.getImg(),
						holder.imgThird, optionsContent);
				holder.txtThird.setText(recommendInfo.getTitle());
				holder.thirdLayout.setOnClickListener(new MyOnClickListener(
						recommendInfo.getId()));
				holder.thirdLayout.setVisibility(View.VISIBLE);
				break;
			// Items from index 4 onward have no slot and are skipped.
			default:
				break;
			}
		}
		return convertView;
	}

	/**
	 * Keeps the id of one slot's item and passes it to RecommendDetilActivity as the "id" extra.
	 */
	class MyOnClickListener implements View.OnClickListener {
		private String id;

		public MyOnClickListener(String id) {
			this.id = id;
		}

		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent(context, RecommendDetilActivity.class);
			intent.putExtra("id", id);
			context.startActivity(intent);
		}

	}

	/**
	 * One holder per inflated row, stored in that row's tag.
	 */
	static class ViewHolder {
		RelativeLayout topLayout;
		LinearLayout fristLayout;
		LinearLayout secondLayout;
		LinearLayout thirdLayout;
		ImageView imgTopTitle;
		TextView txtTopTitle;
		ImageView imgFirst;
		TextView txtFirst;
		ImageView imgSecond;
		TextView txtSecond;
		ImageView imgThird;
		TextView txtThird;
		TextView txtDate;
	}

}
