/*
 * Fills a grid with second-level product types, each cell showing a logo and the type's name.
 * Cells are recycled through a holder kept in each view's tag, so lookups of child views happen
 * only when a cell is first inflated. Logos are fetched asynchronously by the shared ImageLoader
 * from imgHost followed by the type's logo path, using options built once in the constructor.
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
import com.torviria.weishang.bean.ProductType;
import com.torviria.weishang.net.HttpUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class MoreProductTypeGridAdapter extends BaseAdapter {

	private Context context ;
	private LayoutInflater  inflater ;
	private ArrayList<ProductType> secondProtypeList ;
	
	/**
	 * RGB_565 bitmaps, memory and disc caching, and pro_type_img shown while loading or when the
	 * URI is empty; resetting the view before loading keeps a recycled cell from showing the
	 * previous type's logo while the new one loads.
	 */
	private DisplayImageOptions options;
	
	
	public MoreProductTypeGridAdapter(Context context,
			ArrayList<ProductType> secondProtypeList) {
		
		this.context = context ;
		this.secondProtypeList = secondProtypeList;
		this.inflater = LayoutInflater.from(context);
		
		// 使用DisplayImageOptions.Builder()创建DisplayImageOptions
		options = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.resetViewBeforeLoading(true)
				.showImageForEmptyUri(R.drawable.pro_type_img)
				.showImageOnLoading(R.drawable.pro_type_img)
				.build();
	}

	@Override
	public int getCount() {
		return secondProtypeList.size();
	}

	@Override
	public Object getItem(int position) {
		return secondProtypeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertview, ViewGroup parent) {
		ViewHolder holder ;
		// Only a new cell is inflated and given a holder; a recycled cell reuses the one in its
		// tag.
		if(convertview == null){
			convertview = inflater.inflate(R.layout.activity_more_product_type_grid_item, null);
			holder = new ViewHolder();
			holder.typeItemImg = (ImageView) convertview.findViewById(R.id.type_item_img);
			holder.typeItemTxt = (TextView) convertview.findViewById(R.id.type_item_txt);
			convertview.setTag(holder);
		}else{
			holder = (ViewHolder) convertview.getTag();
		}
		
		// The logo URL is imgHost followed directly by the type's logo path, with no separator
		// added.
		ImageLoader.getInstance().displayImage(
				HttpUtil.imgHost+secondProtypeList.get(position).getLogo(),holder.typeItemImg, options);
		holder.typeItemTxt.setText(secondProtypeList.get(position).getProductClassName());
		
		
		return convertview;
	}

	
	
	/**
	 * Cached child views of one grid cell, filled once when the cell is inflated.
	 */
	private class ViewHolder{
		private ImageView typeItemImg;
		private TextView typeItemTxt;
	}

}
