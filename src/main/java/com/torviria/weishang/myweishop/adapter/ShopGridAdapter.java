/*
 * Fills a grid with a store's products, showing a thumbnail, name, price and corner badge for
 * each. getView caches child views in a ViewHolderItem tag and rebinds every field. Tapping the
 * cell background opens MaterialDetailActivity for that product and the store held in
 * weiShangInfo. The discount flag wins over the recommend flag: it shows the discount badge and
 * replaces the list price with the promotion price.
 */
package com.torviria.weishang.myweishop.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.BaoBeiInfo;
import com.torviria.weishang.bean.WeiShangInfo;
import com.torviria.weishang.common.ImageUtil;
import com.torviria.weishang.myweishop.MaterialDetailActivity;
import com.torviria.weishang.net.HttpUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class ShopGridAdapter  extends BaseAdapter{
	/**
	 * Must be an Activity, because the click handler casts it to apply the slide transition.
	 */
	private Context ctx;
	private LayoutInflater listContainer;           //视图容器
	private ArrayList<BaoBeiInfo> baoBeiInfos;
	/**
	 * Supplies the storeId extra for every product opened from this grid.
	 */
	private WeiShangInfo weiShangInfo;

	public ShopGridAdapter(Context context,ArrayList<BaoBeiInfo> baoBeiInfoList , WeiShangInfo weiShangInfo) {
		ctx = context;
		baoBeiInfos=baoBeiInfoList;
		this.weiShangInfo=weiShangInfo;
		listContainer = LayoutInflater.from(ctx);   //创建视图容器并设置上下文
	}

	
	@Override
	public int getCount() {
		return baoBeiInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	
	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		ViewHolderItem holderItem = null;
		// A recycled cell already holds its ViewHolderItem as its tag; only new cells inflate and
		// look up views.
		if(null != convertView){
			holderItem = (ViewHolderItem)convertView.getTag();
		}else{
			// 获取布局文件的视图  
			convertView = listContainer.inflate(R.layout.listview_shop_item, null);
			holderItem = new ViewHolderItem();
			// 获取控件对象
			holderItem.imgMaterial = (ImageView)convertView.findViewById(R.id.imgMaterial);
			holderItem.txtPrice = (TextView)convertView.findViewById(R.id.txtPriceLeft);
			holderItem.imgleftIcon = (ImageView)convertView.findViewById(R.id.imgleftIcon);
			holderItem.txtMaterialName = (TextView)convertView.findViewById(R.id.txtMaterialName);
			holderItem.bg_Layout = (RelativeLayout)convertView.findViewById(R.id.bg_Layout);
			convertView.setTag(holderItem);
		}
		BaoBeiInfo baoBeiInfo = baoBeiInfos.get(index);
		// Loads the thumbnail form of the facade image path from the image host.
		ImageLoader.getInstance().displayImage(HttpUtil.imgHost + ImageUtil.getThumbPath(baoBeiInfo.getFacadeImage()),holderItem.imgMaterial);
		// The price is reset on every bind, so a reused cell that showed a promotion price gets
		// the list price back.
		holderItem.txtPrice.setText(ctx.getResources().getString(R.string.md_rmb)+" "+baoBeiInfo.getProductPrice());
		holderItem.txtMaterialName.setText(baoBeiInfo.getProductName());
		// Each bind attaches a new listener carrying this product's id, replacing the one left by
		// the cell's previous product.
		holderItem.bg_Layout.setOnClickListener(new MyOnclickListener(baoBeiInfo.getId()));
		
		//判断是否是推荐产品
		if(baoBeiInfo.getIsPreferential().equals("T")){//优惠折扣
			holderItem.imgleftIcon.setVisibility(View.VISIBLE);
			holderItem.imgleftIcon.setImageResource(R.drawable.shop_preferential);
			holderItem.txtPrice.setText(ctx.getResources().getString(R.string.md_rmb)+" "+baoBeiInfo.getPromotion());
		}else if(baoBeiInfo.getIsRecommend().equals("T")){//推荐的
			holderItem.imgleftIcon.setVisibility(View.VISIBLE);
			holderItem.imgleftIcon.setImageResource(R.drawable.shop_recommend);
		}else{//非推荐的
			// Hiding the badge here stops a reused cell from keeping the previous product's badge.
			holderItem.imgleftIcon.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	class MyOnclickListener implements View.OnClickListener{
		private String id;
		public MyOnclickListener(String id){
			this.id=id;
		}
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(ctx, MaterialDetailActivity.class);
			// The detail screen receives the product id as "id" and the store id as "storeId".
			intent.putExtra("id", id);
			intent.putExtra("storeId", weiShangInfo.getId());
			// CLEAR_TOP with SINGLE_TOP reuses a MaterialDetailActivity already in the task,
			// finishing the activities above it, instead of stacking another copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			ctx.startActivity(intent);
			((Activity) ctx).overridePendingTransition(R.anim.anim_infromright, R.anim.anim_outtoleft);
		}
	}
	
	/***
	 * 视图从新加载的时候所需代码
	 */
	private static class ViewHolderItem{
		ImageView imgMaterial;//图片
		TextView txtPrice;//价格
		ImageView imgleftIcon;//左上角标记
		TextView txtMaterialName;//名字
		/**
		 * Clickable background of the cell that opens the product details.
		 */
		RelativeLayout bg_Layout;
	}
}
