/*
 * Binds a list of Invitation posts to search-result rows. Each row shows the author's avatar, the
 * author name, the title, the creation time, the posts count, the reply count and a badge that
 * only "hot" posts show. The adapter only displays the rows and sets no click listeners of its
 * own.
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
import com.torviria.weishang.bean.Invitation;
import com.torviria.weishang.common.TimeUtils;
import com.torviria.weishang.net.HttpUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

public class SearchInvatitionAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context context;
	private ArrayList<Invitation> invitationList;
	/**
	 * Like the other list adapters, this uses RGB_565, memory and disk caching and def_imghead for
	 * empty, loading or failed images, with a corner radius of 5.
	 */
	private  DisplayImageOptions options;
	public SearchInvatitionAdapter(Context context, ArrayList<Invitation> invitationList) {
		super();
		this.context = context;
		this.invitationList = invitationList;
		this.inflater = LayoutInflater.from(context);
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
		return invitationList.size();
	}
	@Override
	public Object getItem(int position) {
		return invitationList.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertview, ViewGroup parent) {
		ViewHolder holder=null;
		// Views are inflated only when no recycled row is passed in; otherwise the ViewHolder
		// stored in the tag is reused.
		if(convertview==null){
			convertview=inflater.inflate(R.layout.activity_common_invitation_item,null);
			holder=new ViewHolder();
			holder.commonInvitationImg=(ImageView)convertview.findViewById(R.id.common_invitation_img);
			holder.invitationNameTxt=(TextView)convertview.findViewById(R.id.common_invitation_name_txt);
			holder.invitationCreateTimeTxt=(TextView)convertview.findViewById(R.id.common_invitation_create_time_txt);
			holder.invitationClickCountTxt=(TextView)convertview.findViewById(R.id.common_cilck_count);
			holder.invitationReplayCountTxt=(TextView)convertview.findViewById(R.id.replay_count);
			holder.isHotInvitationImg=(ImageView)convertview.findViewById(R.id.is_hot_invitation);
			holder.invitationContenxtTxt=(TextView)convertview.findViewById(R.id.common_invitation_content_txt);
			convertview.setTag(holder);
		}else{
			holder=(ViewHolder)convertview.getTag();
		}
		ImageLoader.getInstance()
		.displayImage(HttpUtil.imgHost+invitationList.get(position).getUserImage(), holder.commonInvitationImg,options);
		// The view named for clicks shows getPostsCount.
		holder.invitationClickCountTxt.setText(invitationList.get(position).getPostsCount());
		// The title goes into the content view.
		holder.invitationContenxtTxt.setText(invitationList.get(position).getPostsTitle());
		holder.invitationCreateTimeTxt.setText(TimeUtils.getStrTime(invitationList.get(position).getCreateTime()));
		// The visibility is set on both branches so a recycled row never keeps the badge of the
		// post it showed before; only the exact status "hot" shows it.
		if(invitationList.get(position).getPostsStatus().equals("hot")){
			holder.isHotInvitationImg.setVisibility(View.VISIBLE);
		}else{
			holder.isHotInvitationImg.setVisibility(View.GONE);
		}
		holder.invitationNameTxt.setText(invitationList.get(position).getCreateUserName());
		holder.invitationReplayCountTxt.setText(invitationList.get(position).getReplyCount());
		return convertview;
	}
	/**
	 * Caches one row's child views so that rebinding a recycled row needs no findViewById lookups.
	 */
	private class ViewHolder{
		  private  ImageView commonInvitationImg;
		  private  TextView invitationNameTxt;
		  private  TextView invitationCreateTimeTxt;
		  private  TextView invitationClickCountTxt;
		  private  ImageView isHotInvitationImg;
		  private  TextView invitationReplayCountTxt;
		  private  TextView invitationContenxtTxt;
	}
}
