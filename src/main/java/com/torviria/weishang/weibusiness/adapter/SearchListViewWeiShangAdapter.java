/*
 * Binds merchant search results from a WeiShangInfo list, held by reference, to list rows, reusing
 * recycled row views through a ViewHolder stored as the view's tag. Each getView call rebinds
 * location, avatar, main product categories, name and the Weixin text, so no field keeps a
 * previous row's value. The avatar loads asynchronously through the Universal Image Loader
 * singleton, using options built once in the constructor.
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
import com.torviria.weishang.bean.WeiShangInfo;
import com.torviria.weishang.net.HttpUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

public class SearchListViewWeiShangAdapter extends BaseAdapter {
	
	
	private static class ViewHolder {
		private TextView weishangAddressTxt;
		private ImageView weishangIconImg;
		private TextView weishangMainProductTypeTxt;
		private TextView weishangNameTxt;
		private TextView weishangWeixinTxt;
	}
	
	private Context context;
	private LayoutInflater inflater;
	private ArrayList<WeiShangInfo> weishangList;
	private DisplayImageOptions options;

	public SearchListViewWeiShangAdapter(Context context,
			ArrayList<WeiShangInfo> weishangList) {
		super();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.weishangList = weishangList;
		
		// One options object is shared by all rows, with memory and disk caching, a view reset
		// before each load, rounded corners of radius 5, and weishang_default shown for an empty
		// URI.
		this.options = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true).cacheOnDisc(true).resetViewBeforeLoading(true).showImageForEmptyUri(R.drawable.weishang_default)
				.displayer(new RoundedBitmapDisplayer(5)).build();
	}

	@Override
	public int getCount() {
		return weishangList.size();
	}

	@Override
	public Object getItem(int position) {
		return weishangList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_search_list_item_weishang, null);
			holder = new ViewHolder();
			
			holder.weishangIconImg=(ImageView)convertView.findViewById(R.id.weishang_img);
			holder.weishangAddressTxt=(TextView)convertView.findViewById(R.id.product_address_tv);
			holder.weishangMainProductTypeTxt=(TextView)convertView.findViewById(R.id.main_product_type_tv);
			holder.weishangNameTxt=(TextView)convertView.findViewById(R.id.weishang_name_tv);
			holder.weishangWeixinTxt=(TextView)convertView.findViewById(R.id.weixin_tv);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Splitting requires getProductClassTypesCH to be non-null. A string without commas yields
		// a one-element array, so short lists fall through to the full-text branch below.
		String[] mainType=weishangList.get(position).getProductClassTypesCH().split(",");
		
		holder.weishangAddressTxt.setText("所在地："+weishangList.get(position).getAreasCH());
		// The full user image path is used, not a thumbnail. The listener shows def_imghead while
		// loading and on failure, which differs from the weishang_default shown only for an empty
		// URI.
		ImageLoader.getInstance().displayImage(HttpUtil.imgHost+weishangList.get(position).getUserImage(), holder.weishangIconImg,options,new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String arg0, View arg1) {
				if (arg1 != null) {
					((ImageView)arg1).setImageResource(R.drawable.def_imghead);
				}
			}
			
			@Override
			public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
				if (arg1 != null) {
					((ImageView)arg1).setImageResource(R.drawable.def_imghead);
				}
			}
			
			@Override
			public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
			}
			
			@Override
			public void onLoadingCancelled(String arg0, View arg1) {
			}
		});
		// More than two categories are cut to the first two plus an ellipsis: "A,B,C,D" shows
		// "A,B...", while "A,B" has length 2 and is shown whole, trimmed.
		if (mainType.length>2) {
			holder.weishangMainProductTypeTxt.setText("主营产品："+mainType[0]+","+mainType[1]+"...".trim());
		}else{
			holder.weishangMainProductTypeTxt.setText("主营产品："+weishangList.get(position).getProductClassTypesCH().trim());
		}
		// An empty name is shown empty, so a recycled row does not keep the previous merchant's name.
		if (!"".equals(weishangList.get(position).getUserRealName())) {
			holder.weishangNameTxt.setText(weishangList.get(position).getUserRealName().trim());
		} else {
			holder.weishangNameTxt.setText("");
		}
		// getUserMic is trimmed directly, so it must not be null.
		holder.weishangWeixinTxt.setText("微信："+weishangList.get(position).getUserMic().trim());
		
		return convertView;
	}

}
