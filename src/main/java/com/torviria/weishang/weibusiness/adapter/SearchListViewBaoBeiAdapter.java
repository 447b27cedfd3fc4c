/*
 * Binds product search results from a BaoBeiInfo list, held by reference, to list rows. getView
 * inflates the row layout only when no recycled view is offered, caches the six child views in a
 * ViewHolder kept as the view's tag, and rebinds every field on each call so that recycled rows
 * show the new item. Thumbnails load asynchronously through the Universal Image Loader singleton,
 * using options built once in the constructor.
 */
package com.torviria.weishang.weibusiness.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.BaoBeiInfo;
import com.torviria.weishang.common.ImageUtil;
import com.torviria.weishang.net.HttpUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

public class SearchListViewBaoBeiAdapter extends BaseAdapter {
	
	
	private static class ViewHolder {
		private ImageView baobeiIcon;
		private TextView baobeiName;
		private TextView baobeiActivity;
		private TextView baobeiPrice;
		private TextView baobeiSaleCount;
		private TextView baobeiAddress;
	}
	
	private Context context;
	private LayoutInflater inflater;
	private ArrayList<BaoBeiInfo> baobeiList;
	private DisplayImageOptions options;

	public SearchListViewBaoBeiAdapter(Context context,
			ArrayList<BaoBeiInfo> baobeiList) {
		super();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.baobeiList = baobeiList;
		
		// One options object serves every row: RGB_565 uses half the bitmap memory of ARGB_8888,
		// memory and disk caching avoid refetching while scrolling, resetViewBeforeLoading clears
		// a recycled row's old picture, an empty URI shows baobei_default, and corners are rounded
		// with radius 5.
		this.options = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true).cacheOnDisc(true).resetViewBeforeLoading(true).showImageForEmptyUri(R.drawable.baobei_default)
				.displayer(new RoundedBitmapDisplayer(5)).build();
	}

	@Override
	public int getCount() {
		return baobeiList.size();
	}

	@Override
	public Object getItem(int position) {
		return baobeiList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids do not follow an item if the list is
		// reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_search_list_item_baobei, null);
			holder = new ViewHolder();
			
			holder.baobeiIcon=(ImageView)convertView.findViewById(R.id.baobei_img);
			holder.baobeiName=(TextView)convertView.findViewById(R.id.baobei_name_tv);
			holder.baobeiActivity=(TextView)convertView.findViewById(R.id.activity_name);
			holder.baobeiPrice=(TextView)convertView.findViewById(R.id.baobei_price_tv);
			holder.baobeiSaleCount=(TextView)convertView.findViewById(R.id.baobei_sale_count_tv);
			holder.baobeiAddress=(TextView)convertView.findViewById(R.id.baobei_address_tv);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.baobeiName.setText(baobeiList.get(position).getProductName());
		// The URL is the image host followed by the thumbnail path derived from the facade image.
		// The listener puts baobei_default in place while loading and on failure, and leaves a
		// completed or cancelled load as the loader displayed it.
		ImageLoader.getInstance().displayImage(HttpUtil.imgHost+ImageUtil.getThumbPath(baobeiList.get(position).getFacadeImage()), holder.baobeiIcon,options,new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String arg0, View arg1) {
				if (arg1 != null) {
					((ImageView)arg1).setImageResource(R.drawable.baobei_default);
				}
			}
			
			@Override
			public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
				if (arg1 != null) {
					((ImageView)arg1).setImageResource(R.drawable.baobei_default);
				}
			}
			
			@Override
			public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
			}
			
			@Override
			public void onLoadingCancelled(String arg0, View arg1) {
			}
		});
		holder.baobeiActivity.setText("特价促销");
		// Only the exact string "0.00" means no promotion and falls back to the list price. For
		// example, promotion "0.00" with price "25.00" shows "￥：25.00", while promotion "19.90"
		// shows "￥：19.90". A value such as "0" or null takes the else branch.
		if ("0.00".equals(baobeiList.get(position).getPromotion())) {
			holder.baobeiPrice.setText("￥："+baobeiList.get(position).getProductPrice());
		}else{
			holder.baobeiPrice.setText("￥："+baobeiList.get(position).getPromotion());
		}
		holder.baobeiSaleCount.setText(baobeiList.get(position).getStartCount()+"件起批");
		holder.baobeiAddress.setText(baobeiList.get(position).getAreasCH());
		
		
		return convertView;
	}

}
