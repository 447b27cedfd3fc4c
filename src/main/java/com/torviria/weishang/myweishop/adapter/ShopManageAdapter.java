/*
 * Binds each BaoBeiInfo in a shared list to a product row: cover thumbnail, name, price, category
 * names, minimum order count, three flag icons and an unread-comment badge. Views are found once
 * per inflated row and kept in a ViewHolder tag. Every field is rewritten on each bind because
 * rows are recycled.
 */
package com.torviria.weishang.myweishop.adapter;

import android.content.Context;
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
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 店铺管理的商品列表。列表对象与 ShopManageActivity 共用，
 * 那边增删改后只需 notifyDataSetChanged。
 */
public class ShopManageAdapter extends BaseAdapter {
	/**
	 * Kept only to read the currency string resource for the price line.
	 */
	private Context ctx;
	private LayoutInflater listContainer;
	private ArrayList<BaoBeiInfo> baoBeiInfos;

	public ShopManageAdapter(Context ctx, ArrayList<BaoBeiInfo> baoBeiInfos) {
		this.ctx = ctx;
		this.listContainer = LayoutInflater.from(ctx);
		this.baoBeiInfos = baoBeiInfos;
	}

	@Override
	public int getCount() {
		return baoBeiInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return baoBeiInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = listContainer.inflate(R.layout.listview_shopmanage_item, null);
			holder = new ViewHolder();
			holder.imgMaterial = (ImageView) convertView.findViewById(R.id.imgMaterial);
			holder.txtMaterialName = (TextView) convertView.findViewById(R.id.txtMaterialName);
			holder.txtRmb = (TextView) convertView.findViewById(R.id.txtRmb);
			holder.txtType = (TextView) convertView.findViewById(R.id.txtType);
			holder.txtCount = (TextView) convertView.findViewById(R.id.txtCount);
			holder.imgIsTop = (ImageView) convertView.findViewById(R.id.imgIsTop);
			holder.imgRecommend = (ImageView) convertView.findViewById(R.id.imgRecommend);
			holder.imgSeckill = (ImageView) convertView.findViewById(R.id.imgSeckill);
			holder.noReadNumTxt = (TextView) convertView.findViewById(R.id.noReadNumTxt);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		BaoBeiInfo baoBeiInfo = baoBeiInfos.get(position);
		// Loads the thumbnail path that ImageUtil.getThumbPath derives from the cover image, not
		// the cover itself, with the image host as prefix.
		ImageLoader.getInstance().displayImage(
				HttpUtil.imgHost + ImageUtil.getThumbPath(baoBeiInfo.getFacadeImage()),
				holder.imgMaterial);
		holder.txtMaterialName.setText(baoBeiInfo.getProductName());
		// 优惠中显示促销价，否则显示原价
		boolean preferential = "T".equals(baoBeiInfo.getIsPreferential());
		// The text is the currency string, a space, then the chosen price. When the flag is "T"
		// and the promotion is 8.5, the text ends in " 8.5" whatever the original price is;
		// otherwise getProductPrice is shown.
		holder.txtRmb.setText(ctx.getResources().getString(R.string.md_rmb) + " "
				+ (preferential ? baoBeiInfo.getPromotion() : baoBeiInfo.getProductPrice()));
		holder.txtType.setText(baoBeiInfo.getProductClassTypeNames());
		holder.txtCount.setText("起批量：" + baoBeiInfo.getStartCount());
		// 置顶、推荐、优惠三个标记，复用的行也要逐个重设
		holder.imgIsTop.setVisibility("T".equals(baoBeiInfo.getIsTop()) ? View.VISIBLE : View.GONE);
		holder.imgRecommend.setVisibility("T".equals(baoBeiInfo.getIsRecommend()) ? View.VISIBLE : View.GONE);
		holder.imgSeckill.setVisibility(preferential ? View.VISIBLE : View.GONE);
		// 未读评论数，为空、"0" 或 "null" 时不显示
		String notReadCount = baoBeiInfo.getNotReadCount();
		// The literal text "null" is filtered as well as a real null, so such a count shows no
		// badge. A value of "3" shows 3, while "0" hides the badge.
		if (notReadCount != null && notReadCount.length() > 0 && !notReadCount.equals("0")
				&& !notReadCount.equals("null")) {
			holder.noReadNumTxt.setVisibility(View.VISIBLE);
			holder.noReadNumTxt.setText(notReadCount);
		} else {
			holder.noReadNumTxt.setVisibility(View.GONE);
		}
		return convertView;
	}

	static class ViewHolder {
		ImageView imgMaterial;// 封面
		TextView txtMaterialName;// 名称
		TextView txtRmb;// 价格
		TextView txtType;// 分类
		TextView txtCount;// 起批量
		ImageView imgIsTop;// 置顶
		ImageView imgRecommend;// 推荐
		ImageView imgSeckill;// 优惠
		TextView noReadNumTxt;// 未读评论
	}
}
