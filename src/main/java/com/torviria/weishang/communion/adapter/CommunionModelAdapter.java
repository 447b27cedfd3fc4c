/*
 * Binds CommunionModel entries to list rows that show a rounded logo, a module name and a
 * description. The constructor builds one DisplayImageOptions that every getView call reuses.
 * getView recycles rows through a ViewHolder stored in the view tag.
 */
package com.torviria.weishang.communion.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.CommunionModel;
import com.torviria.weishang.net.HttpUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

public class CommunionModelAdapter extends BaseAdapter{
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Only the caller's reference is kept, so after changing this list the caller must call
	 * notifyDataSetChanged before getCount and getView reflect it.
	 */
	private ArrayList<CommunionModel> modelList;
	private DisplayImageOptions options;
	public CommunionModelAdapter(Context context,ArrayList<CommunionModel> modelList){
		this.context = context;
		this.modelList = modelList;
		this.inflater = LayoutInflater.from(context);
		// RGB_565 uses half the memory of ARGB_8888, and resetViewBeforeLoading clears a recycled
		// ImageView so it does not briefly show another row's logo; the default head drawable
		// covers empty, loading and failed URIs.
		options = new DisplayImageOptions.Builder()
		.bitmapConfig(Bitmap.Config.RGB_565)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.displayer(new RoundedBitmapDisplayer(8))
		.resetViewBeforeLoading(true)
		.showImageForEmptyUri(R.drawable.def_imghead)
		.showImageOnLoading(R.drawable.def_imghead)
		.showImageOnFail(R.drawable.def_imghead)
		.build();
	}
	@Override
	public int getCount() {
		return modelList.size();
	}

	@Override
	public Object getItem(int position) {
		return modelList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position, so it does not stay with an item when items are inserted or
		// removed.
		return position;
	}

	@Override
	public View getView(int position, View convertview, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means no row can be reused, so one is inflated and its child views
		// are looked up once and cached in the tag; otherwise the cached holder is read back.
		if(convertview == null){
			convertview = inflater.inflate(R.layout.communion_model_item, null);
			holder = new ViewHolder();
			holder.communionIconImg = (ImageView)convertview.findViewById(R.id.communioon_model_icon_tv);
			holder.communionNameTxt = (TextView)convertview.findViewById(R.id.communion_model_name_tv);
			holder.communionDesTxt = (TextView)convertview.findViewById(R.id.communion_model_describle_tv);
			convertview.setTag(holder);
		}else{
			holder = (ViewHolder)convertview.getTag();
		}
		// The logo value is appended directly to HttpUtil.imgHost, so it must be a path relative
		// to that host.
		ImageLoader.getInstance().displayImage(HttpUtil.imgHost+
				modelList.get(position).getLogo(), holder.communionIconImg, options);
		holder.communionNameTxt.setText(modelList.get(position).getModuleName());
		holder.communionDesTxt.setText(modelList.get(position).getModuleInfo());
		return convertview;
	}
	private class ViewHolder{
		private ImageView communionIconImg;
		private TextView communionNameTxt;
		private TextView communionDesTxt;
	}
}
