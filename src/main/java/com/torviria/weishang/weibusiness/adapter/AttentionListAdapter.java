/*
 * Feeds a ranked list of followed merchants to a list view with two row designs: positions 0 to 2
 * get a detailed row with avatar and main product types, later positions a compact row with only
 * rank badge, name and follower count. Both kinds of row take their rank badge from hotFlags by
 * position and read their values from the WeiShangInfo at that position in the list given to the
 * constructor. Avatars are loaded asynchronously by the shared ImageLoader with the options built
 * once in the constructor.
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

import java.util.ArrayList;

public class AttentionListAdapter extends BaseAdapter{

	private LayoutInflater inflater ;
	private ArrayList<WeiShangInfo> attentionList;
	/**
	 * Rank badge drawables indexed directly by list position, so index 0 is first place; with ten
	 * entries, any row shown needs a position from 0 to 9.
	 */
	private int[] hotFlags = {R.drawable.hot1,R.drawable.hot2,R.drawable.hot3,
			                 R.drawable.hot4,R.drawable.hot5,R.drawable.hot6,
			                 R.drawable.hot7,R.drawable.hot8,R.drawable.hot9,R.drawable.hot10}; 
	
	/**
	 * Built once and reused for every avatar: RGB_565 bitmaps, memory and disc caching, the view
	 * reset before each load, and the attention drawable shown while loading or when the URI is
	 * empty.
	 */
	private DisplayImageOptions options;
	private Context  context;
	
	
	
	public AttentionListAdapter(Context context,ArrayList<WeiShangInfo> attentionList) {
		
		this.inflater = LayoutInflater.from(context);
		this.context = context ;
		// The list is held by reference, so changes the caller makes to it show up the next time
		// the list view asks for counts and rows.
		this.attentionList = attentionList;
		
		
		// 使用DisplayImageOptions.Builder()创建DisplayImageOptions
		options = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.resetViewBeforeLoading(true)
				.showImageForEmptyUri(R.drawable.attention)
				.showImageOnLoading(R.drawable.attention)
				.build();
	}



	@Override
	public int getCount() {
		return attentionList.size();
	}

	@Override
	public Object getItem(int position) {
		return attentionList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertview, ViewGroup arg2) {
		View convertView= convertview ;
		// Positions 0, 1 and 2 use the detailed layout and holder; position 3 and beyond use the
		// compact one.
		if(position < 3){
			ViewHolder1 holder;
			
			// 两种行布局不同，每次都重新创建视图
			if(true){
				// The condition is constant, so the else branch never runs and the convertView
				// passed in is never reused; each call inflates a row and tags it with a new
				// holder.
				convertView = inflater.inflate(R.layout.activity_attention_list_item, null);
				holder = new ViewHolder1();
				holder.hotFlagTxt = (TextView) convertView.findViewById(R.id.first_hot_flag);
				holder.userIconImg = (ImageView) convertView.findViewById(R.id.user_icon_img);
				holder.userNameTxt = (TextView) convertView.findViewById(R.id.user_name_txt);
				holder.attentionCountTxt = (TextView) convertView.findViewById(R.id.attention_hot_count);
				holder.mainProductTypeTxt = (TextView) convertView.findViewById(R.id.main_product_type_txt);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder1) convertView.getTag();
			}
			holder.hotFlagTxt.setBackgroundResource(hotFlags[position]);
			// The image URL is imgHost followed directly by the user's image path, with no
			// separator added.
			ImageLoader.getInstance().displayImage(
					HttpUtil.imgHost+attentionList.get(position).getUserImage(),holder.userIconImg, options);
			holder.userNameTxt.setText(attentionList.get(position).getUserRealName());
			holder.attentionCountTxt.setText(attentionList.get(position).getAttentionCount());
			// Main product types come as one comma-separated string: with three or fewer parts the
			// whole string is shown, otherwise only the first two and "...", so "a,b,c,d" shows
			// "a,b...".
			String[] productTypes = attentionList.get(position).getProductClassTypesCH().split(",");
			if(productTypes.length <= 3)
				holder.mainProductTypeTxt.setText("主营商品："+attentionList.get(position).getProductClassTypesCH());
			else 
				holder.mainProductTypeTxt.setText("主营商品："+productTypes[0]+","+productTypes[1]+"...");
		}else{
			ViewHolder2 holder;
			if(true){
				holder= new ViewHolder2();
				convertView = inflater.inflate(R.layout.activity_attention_list_item2, null);
				holder.hotFlag2Txt = (TextView) convertView.findViewById(R.id.attention_hot_flag2_tv);
				holder.userName2Txt = (TextView) convertView.findViewById(R.id.user_name2_tv);
				holder.attentionCount2Txt = (TextView) convertView.findViewById(R.id.attention_hot_count2_tv);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder2) convertView.getTag();
			}
			
			// The compact row uses the same position-indexed badge lookup but shows no avatar or
			// product types.
			holder.hotFlag2Txt.setBackgroundResource(hotFlags[position]);
			holder.userName2Txt.setText(attentionList.get(position).getUserRealName());
			holder.attentionCount2Txt.setText(attentionList.get(position).getAttentionCount());
			
		}
		
		return convertView;
	}
	
	/**
	 * Cached child views of the detailed row used for positions 0 to 2.
	 */
	private class ViewHolder1{
		//关注热销名次
		private TextView hotFlagTxt;
		//关注用户图像
	    private ImageView userIconImg;
	    //关注用户名字
	    private TextView userNameTxt;
	    //关注用户的关注人数
	    private TextView attentionCountTxt;
	    //主营商品类型
	    private TextView mainProductTypeTxt;
		
	}
	/**
	 * Cached child views of the compact row used from position 3 on.
	 */
	private class ViewHolder2{
		//关注热销名次
		private TextView hotFlag2Txt;
		//关注用户名字
	    private TextView userName2Txt;
	    //关注用户的关注人数
	    private TextView attentionCount2Txt;
	    
		
	}
	

}
