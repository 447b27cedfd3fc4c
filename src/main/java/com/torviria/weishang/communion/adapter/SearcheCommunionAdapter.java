/*
 * Shows community module search results, one row per CommunionModel, with its logo, module name,
 * posts count and hit count. Tapping a row's layout opens CommunionIndexActivity with that row's
 * model, passed as a Serializable extra under the key "intent".
 */
package com.torviria.weishang.communion.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.CommunionModel;
import com.torviria.weishang.communion.CommunionIndexActivity;
import com.torviria.weishang.net.HttpUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

/**
 * 社区搜索结果的适配器
 */
public class SearcheCommunionAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context context;
	private ArrayList<CommunionModel> comminionModelList;
	/**
	 * Built once in the constructor and reused for every logo load. Corners are rounded with
	 * radius 5, and def_imghead stands in while loading, on failure and for an empty path.
	 */
	private DisplayImageOptions options;
	public SearcheCommunionAdapter(Context context,
			ArrayList<CommunionModel> comminionModelList) {
		super();
		this.inflater=LayoutInflater.from(context);
		this.context = context;
		this.comminionModelList = comminionModelList;
		options = new DisplayImageOptions.Builder()
		 .bitmapConfig(Bitmap.Config.RGB_565)
		 .cacheInMemory(true)
		 .cacheOnDisc(true)
		 .displayer(new RoundedBitmapDisplayer(5))
		 .resetViewBeforeLoading(true)
		 .showImageForEmptyUri(R.drawable.def_imghead)
		 .showImageOnFail(R.drawable.def_imghead) 
	     .showImageOnLoading(R.drawable.def_imghead) 
		 .build();
	}
	@Override
	public int getCount() {
		return comminionModelList.size();
	}
	@Override
	public Object getItem(int position) {
		return comminionModelList.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(final int position, View convetview, ViewGroup parent) {
		ViewHolder holder=null;
		// A row is inflated only when there is no recycled view; its holder is then stored with
		// setTag for reuse.
		if(convetview==null){
			convetview=inflater.inflate(R.layout.activity_search_communion_model_item, null);
			holder=new ViewHolder();
			holder.searchModelLayout=(RelativeLayout)convetview.findViewById(R.id.search_model_layout);
			holder.searchModelIconImg=(ImageView)convetview.findViewById(R.id.search_model_icon_img);
			holder.searchCommunionNameTxt=(TextView)convetview.findViewById(R.id.search_communion_model_name_tv);
			holder.clickCount=(TextView)convetview.findViewById(R.id.click_count);
			holder.replayCount=(TextView)convetview.findViewById(R.id.replay_count);
			convetview.setTag(holder);
		}else{
			holder=(ViewHolder)convetview.getTag();
		}
		ImageLoader.getInstance()
           .displayImage(HttpUtil.imgHost+comminionModelList.get(position).getLogo(),holder.searchModelIconImg,options);
		holder.searchCommunionNameTxt.setText(comminionModelList.get(position).getModuleName());
		// The view named for replies shows the posts count, and the one named for clicks shows the
		// hit count.
		holder.replayCount.setText(comminionModelList.get(position).getPostsCount());
		holder.clickCount.setText(comminionModelList.get(position).getPostsHit());
		// Set on every bind so a recycled layout opens the model it now shows, not the one it
		// showed before.
		holder.searchModelLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CommunionModel model=comminionModelList.get(position);
				Intent intent=new Intent(context, CommunionIndexActivity.class);
				Bundle bundle=new Bundle();
				// The key "intent" is what CommunionIndexActivity must read to get the model back.
				bundle.putSerializable("intent", model);
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
		});
		return convetview;
	}
/**
 * Keeps the looked-up child views of one inflated row so later binds can skip findViewById.
 */
private class ViewHolder{
	private RelativeLayout searchModelLayout;
	private ImageView searchModelIconImg;
	private TextView searchCommunionNameTxt;
	private TextView clickCount;
	private TextView replayCount;
}
}
