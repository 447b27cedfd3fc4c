/*
 * Shows a popularity ranking of items, each row with a rounded thumbnail, the price after a yuan
 * sign and a rank number worked out from the row's position. The thumbnail path is taken from the
 * item's facade image or, when that is null, from the first of its comma-separated images;
 * ImageUtil.getThumbPath turns it into a thumbnail path and imgHost is put in front. Rows are
 * recycled through a holder kept in each view's tag.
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
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

public class PopularityAdapter extends BaseAdapter{

	private LayoutInflater inflater ;
	private Context context;
	private ArrayList<BaoBeiInfo> popularityList ;
	/**
	 * RoundedBitmapDisplayer(10) rounds the thumbnail corners with a radius of 10 pixels, and
	 * renqi_default is shown while loading or when the URI is empty.
	 */
	private DisplayImageOptions options;
	
	public PopularityAdapter(Context context,
			ArrayList<BaoBeiInfo> popularityList) {
		
		this.context = context ;
		this.popularityList = popularityList ;
		this.inflater = LayoutInflater.from(context);
		
		options = new DisplayImageOptions.Builder()
								.bitmapConfig(Bitmap.Config.RGB_565)
								.cacheInMemory(true)
								.cacheOnDisc(true)
								.displayer(new RoundedBitmapDisplayer(10))
								.resetViewBeforeLoading(true)
								.showImageForEmptyUri(R.drawable.renqi_default)
								.showImageOnLoading(R.drawable.renqi_default)
								.build();
	}

	@Override
	public int getCount() {
		return popularityList.size();
	}

	@Override
	public Object getItem(int position) {
		return popularityList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertview, ViewGroup parent) {
		ViewHolder holder;
		// Only a new row is inflated and given a holder; a recycled row reuses the one in its tag.
		if(convertview == null){
			convertview = inflater.inflate(R.layout.acticvity_popularity_list_item, null);
			holder = new ViewHolder();
			holder.popularityProductImg = (ImageView) convertview.findViewById(R.id.popularity_product_img);
			holder.popularityProductPriceTxt = (TextView) convertview.findViewById(R.id.popularity_product_price_tv);
			holder.popularityProductRanking = (TextView) convertview.findViewById(R.id.popularity_ranking_tv);
			convertview.setTag(holder);
		}else{
			holder = (ViewHolder) convertview.getTag();
		}
		// Starts empty, so an item whose images are null leaves length 0 and the code below never
		// indexes into it.
		String[] images = {};
		if(popularityList.get(position).getImages() != null){
			//把宝贝图片变成数组
			images = popularityList.get(position).getImages().split(",");
		}
		// The facade image is preferred. When it is null, the first entry of the comma-separated
		// images is used, so "a.jpg,b.jpg" gives "a.jpg"; with no images either, none.
		ImageLoader.getInstance().displayImage(
				HttpUtil.imgHost+ImageUtil.getThumbPath(popularityList.get(position).getFacadeImage() == null ? (images.length > 0 ? images[0] : null) : popularityList.get(position).getFacadeImage()),
				holder.popularityProductImg, options);
		// The price is shown as given, after the yuan sign, with no formatting.
		holder.popularityProductPriceTxt.setText("￥"+popularityList.get(position).getProductPrice());
		// The rank is 1-based and comes only from the order of the list: position 0 shows "1",
		// position 4 shows "5".
		holder.popularityProductRanking.setText((position+1)+"");
		return convertview;
	}
	
	/**
	 * Cached child views of one ranking row.
	 */
	private class ViewHolder{
		// 宝贝商品图
		private ImageView popularityProductImg;
		//宝贝商品价格
		private TextView popularityProductPriceTxt;
		//宝贝商品排行
		private TextView popularityProductRanking;
		
	}

}
