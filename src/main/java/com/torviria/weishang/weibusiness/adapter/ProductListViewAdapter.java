/*
 * Lists merchants with avatar, name, WeChat id, main products, location, a follow toggle and a
 * call icon. Tapping the follow icon changes the icon and the item's attention status at once,
 * then sends a follow or unfollow request in an AsyncTask; succeeded checks the JSON reply on the
 * main thread and, on failure, restores the old status for every row of that merchant and
 * refreshes the list. A tap on the user's own entry sends no request and only shows a toast. The
 * call icon opens the dialer with the merchant's phone number.
 */
package com.torviria.weishang.weibusiness.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.ProductInfo;
import com.torviria.weishang.bean.UserInfo;
import com.torviria.weishang.net.HttpUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ProductListViewAdapter extends BaseAdapter {
	
	private Context context;
	private ArrayList<ProductInfo> productList;
	private LayoutInflater  inflater ;
	/**
	 * Rounded corners with a radius of 10 pixels, memory and disc caching, and def_imghead shown
	 * while loading or when the URI is empty.
	 */
	private DisplayImageOptions options;
	
	public ProductListViewAdapter(Context context,
			ArrayList<ProductInfo> productList) {
		
		this.context = context ;
		this.productList = productList;
		this.inflater = LayoutInflater.from(context);
		
		// 使用DisplayImageOptions.Builder()创建DisplayImageOptions
		options = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.displayer(new RoundedBitmapDisplayer(10))
				.resetViewBeforeLoading(true)
				.showImageForEmptyUri(R.drawable.def_imghead)
				.showImageOnLoading(R.drawable.def_imghead)
				.build();
	}

	@Override
	public int getCount() {
		return productList.size();
	}

	@Override
	public Object getItem(int position) {
		return productList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
     ViewHolder holder  ;
		
		// Only a new row is inflated and given a holder; a recycled row reuses the one in its tag.
		if(convertView == null){
			convertView =  inflater.inflate(R.layout.activity_product_list_item, null);
			holder = new ViewHolder();
			holder.productImg = (ImageView) convertView.findViewById(R.id.product_img);
			holder.businessManNameTv = (TextView) convertView.findViewById(R.id.user_name_tv);
			holder.weixinTv = (TextView) convertView.findViewById(R.id.weixin_tv);
			holder.mainProductTv = (TextView) convertView.findViewById(R.id.main_product_tv);
			holder.productAddressTv = (TextView) convertView.findViewById(R.id.pro_address_tv);
			holder.attendImg = (ImageView) convertView.findViewById(R.id.isattend_img);
			holder.chatImg = (ImageView) convertView.findViewById(R.id.chat_img);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		ImageLoader.getInstance().displayImage(
				HttpUtil.imgHost+productList.get(position).getUserImage(),holder.productImg, options);
		holder.businessManNameTv.setText(productList.get(position).getUserRealName());
		// With more than three types the first three are shown and "...", so "a,b,c,d" shows
		// "a,b,c..."; with three or fewer the whole string is shown.
		String[] productType = productList.get(position).getProductClassTypesCH().split(",");
		if(productType.length > 3){
			holder.mainProductTv.setText("主营产品："+productType[0]+","+productType[1]+","+productType[2]+"...");
		}else{
			holder.mainProductTv.setText("主营产品："+productList.get(position).getProductClassTypesCH());
		}
		holder.productAddressTv.setText("所在地："+productList.get(position).getAreas());
		holder.chatImg.setBackgroundResource(R.drawable.chat_icon);
		holder.weixinTv.setText("微信:"+productList.get(position).getUserMic());
		
		// A status of "true" shows no_attend and any other value, null included, shows is_attend;
		// the click handler below uses the same mapping when it flips the icon.
		if("true".equals(productList.get(position).getAttentionStatus())){
			holder.attendImg.setImageResource(R.drawable.no_attend);
		}else{
			holder.attendImg.setImageResource(R.drawable.is_attend);
		}
		// Listeners are set again on every call, replacing those of a recycled row, so the
		// position each one captures is the position the row now shows.
		holder.chatImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// ACTION_DIAL with a tel: URI opens the dialer with the number filled in; it does
				// not place the call.
				Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+productList.get(position).getUserPhone()));
				context.startActivity(intent);
			}
		});
		
		holder.attendImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// findViewById on a view returns the view itself when its id matches, so this is
				// the tapped icon.
				ImageView attendImg = (ImageView) v.findViewById(R.id.isattend_img);
				// A null status counts as not followed, so the tap goes to the follow branch.
				if((productList.get(position).getAttentionStatus() != null)&&
						productList.get(position).getAttentionStatus().equals("true")){
					// The signed-in user's id is compared with the merchant's id so no request is
					// sent about oneself.
					if(UserInfo.userId.equals(productList.get(position).getUserId())){
						//提示不能取消关注自己
						Toast.makeText(context, "不能取消关注自己", Toast.LENGTH_SHORT).show();
					}else{
						// The icon and the stored status change before the request is sent; a
						// failed request puts them back.
						attendImg.setImageResource(R.drawable.is_attend);
						// The status changes before the task starts; succeeded sets it back to
						// "true" if the request fails.
						productList.get(position).setAttentionStatus("false");
					new CancelAttentionTask().execute(productList.get(position).getUserId());
					}
				}else{
					if(UserInfo.userId.equals(productList.get(position).getUserId())){
						Toast.makeText(context, "不能关注自己", Toast.LENGTH_SHORT).show();
					}else{
					    attendImg.setImageResource(R.drawable.no_attend);
					    // Set before the request; succeeded sets it back to "false" if the request
					    // fails.
					    productList.get(position).setAttentionStatus("true");
					    new AttentionUserTask().execute(productList.get(position).getUserId());
				    }
				}
					
			}
		});
		return convertView;
	}
	
	//取消关注任务
	class CancelAttentionTask extends AsyncTask<String, Void, String>{
		private String toId;

		@Override
		protected String doInBackground(String... params) {
			// Kept in a field because onPostExecute receives only the reply string and needs the
			// id to restore the status.
			toId = params[0];
			String path = HttpUtil.Host+"cancelAttention.json";
			Map<String, String> rawParams = new HashMap<String, String>();
			rawParams.put("md5", HttpUtil.md5);
			// 用户id 
			rawParams.put("formId",UserInfo.userId);
			// 取消关注用户的id
			rawParams.put("toId", params[0]);
			// If the request throws, the reply stays empty, which JSONObject cannot parse, so
			// succeeded takes its failure path.
			String jsonString = "";
			try {
				jsonString = HttpUtil.postRequest(path, rawParams);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jsonString;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The toast is shown only on success; on failure succeeded has already shown its own
			// message and restored the status.
			if(succeeded(result, toId, "true")){
				Toast.makeText(context, "取消关注", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
	}
	
	// 关注任务
	class AttentionUserTask extends AsyncTask<String, Void, String>{
		private String toId;

		@Override
		protected String doInBackground(String... params) {
			// Kept for onPostExecute, which receives only the reply string.
			toId = params[0];
			String path = HttpUtil.Host+"attentionUser.json";
			Map<String, String> rawParams = new HashMap<String, String>();
			rawParams.put("md5", HttpUtil.md5);
			// 用户id 
			rawParams.put("formId",UserInfo.userId);
			// 被关注用户的id
			rawParams.put("toId", params[0]);
			String jsonString = "";
			try {
				jsonString = HttpUtil.postRequest(path, rawParams);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jsonString;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// On failure the merchant goes back to not followed, through succeeded.
			if(succeeded(result, toId, "false")){
				Toast.makeText(context, "关注成功", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
	}
	
	/**
	 * Whether a follow or unfollow reply is a success. Otherwise the failure is shown and the
	 * merchant toId gets back the status it had before the tap.
	 */
	private boolean succeeded(String result, String toId, String oldStatus){
		try {
			JSONObject json = new JSONObject(result);
			// Only a status of exactly "successful" counts as success, and the status already set
			// on tap is left in place.
			if("successful".equals(json.getString("status"))){
				return true;
			}
			// Shows the server's message; if the reply has no message field, getString throws and
			// the timeout toast is shown instead.
			Toast.makeText(context, json.getString("message"), Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			// No reply (null), "timeout" or an unreadable one
			Toast.makeText(context, R.string.timeout, Toast.LENGTH_SHORT).show();
		}
		// Every row whose user id equals toId is restored, not just the tapped one, so all rows
		// for the same merchant agree.
		for(ProductInfo product : productList){
			if(toId.equals(product.getUserId())){
				product.setAttentionStatus(oldStatus);
			}
		}
		// Redraws the rows so their icons follow the restored status.
		notifyDataSetChanged();
		return false;
	}
	
	/**
	 * Cached child views of one merchant row, filled once when the row is inflated.
	 */
	private static class ViewHolder{
		//商家头像
		private ImageView productImg;
		//商家名字
		private TextView businessManNameTv;
		//微信账号
		private TextView weixinTv;
		//主营商品
		private TextView mainProductTv;
		//所在地
		private TextView productAddressTv;
		//关注
		private ImageView attendImg;
		//聊天
		private ImageView chatImg;
	}

}
