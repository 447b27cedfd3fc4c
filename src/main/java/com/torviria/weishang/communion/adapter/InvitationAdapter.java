/*
 * Shows forum posts as list rows. Each row has the poster's rounded avatar, name, creation time,
 * title, click and reply counts, plus a marker image for posts whose status is not "common".
 * getView recycles rows through a ViewHolder kept in the view tag. Each bind reattaches an avatar
 * click listener that opens ShoperInfoActivity for that post's user id. Every avatar load uses the
 * single DisplayImageOptions built in the constructor.
 */
package com.torviria.weishang.communion.adapter;

import android.content.Context;
import android.content.Intent;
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
import com.torviria.weishang.myweishop.ShoperInfoActivity;
import com.torviria.weishang.net.HttpUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

public class InvitationAdapter extends BaseAdapter{
	private LayoutInflater inflater;
	/**
	 * Serves two purposes: it builds the inflater, and it starts ShoperInfoActivity when an avatar
	 * is tapped.
	 */
	private Context context;
	private ArrayList<Invitation> invitationList;
	private DisplayImageOptions options;
	public InvitationAdapter(Context context,ArrayList<Invitation> invitationList){
		this.context = context;
		this.invitationList = invitationList;
		this.inflater = LayoutInflater.from(context);
		// Avatars use RGB_565 bitmaps, memory and disc caching, and 8-pixel rounded corners.
		// resetViewBeforeLoading blanks a recycled ImageView first, and the default head image
		// stands in for empty, loading and failed URIs.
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
		return invitationList.size();
	}

	@Override
	public Object getItem(int position) {
		return invitationList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Position doubles as the id, so ids shift whenever the list order changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row is inflated and its seven child views are cached only when no recycled row is
		// offered; a reused row takes its holder back from the tag.
		if(convertView == null){
			convertView = inflater.inflate(R.layout.activity_common_invitation_item, null);
			holder = new ViewHolder();
			holder.commonInvitationImg = (ImageView)convertView.findViewById(R.id.common_invitation_img);
			holder.invitationNameTxt = (TextView)convertView.findViewById(R.id.common_invitation_name_txt);
			holder.invitationCreateTimeTxt = (TextView)convertView.findViewById(R.id.common_invitation_create_time_txt);
			holder.invitationClickCountTxt = (TextView)convertView.findViewById(R.id.common_cilck_count);
			holder.invitationReplayCountTxt = (TextView)convertView.findViewById(R.id.replay_count);
			holder.isHotInvitationImg = (ImageView)convertView.findViewById(R.id.is_hot_invitation);
			holder.invitationContenxtTxt = (TextView)convertView.findViewById(R.id.common_invitation_content_txt);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		// Only the exact string "common" hides the marker; any other value, including a different
		// case, shows it. getPostsStatus must not return null, or equals throws
		// NullPointerException.
		if(invitationList.get(position).getPostsStatus().equals("common")){
			holder.isHotInvitationImg.setVisibility(View.GONE);
		}else{
			holder.isHotInvitationImg.setVisibility(View.VISIBLE);
		}
		ImageLoader.getInstance().displayImage(HttpUtil.imgHost +
				invitationList.get(position).getUserImage(), holder.commonInvitationImg, options);
		holder.invitationClickCountTxt.setText(invitationList.get(position).getPostsCount());
		holder.invitationContenxtTxt.setText(invitationList.get(position).getPostsTitle());
		holder.invitationCreateTimeTxt.setText(TimeUtils.getStrTime(invitationList.get(position).getCreateTime()));
		holder.invitationNameTxt.setText(invitationList.get(position).getCreateUserName());
		holder.invitationReplayCountTxt.setText(invitationList.get(position).getReplyCount());
		// The listener is replaced on every bind, so a recycled row opens the user at its current
		// position, not the one it was first built for.
		holder.commonInvitationImg.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ShoperInfoActivity.class);
				intent.putExtra("userId", invitationList.get(position).getUserId());
				// CLEAR_TOP together with SINGLE_TOP reuses an existing ShoperInfoActivity in the
				// task by finishing the activities above it, instead of stacking a new copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				context.startActivity(intent);
			}
			
		});
		return convertView;
	}
	/**
	 * Caches a row's child views so findViewById runs only when the row is first inflated.
	 */
	public class ViewHolder{
		private ImageView commonInvitationImg;
		private ImageView isHotInvitationImg;
		private TextView invitationNameTxt;
		private TextView invitationContenxtTxt;
		private TextView invitationCreateTimeTxt;
		private TextView invitationClickCountTxt;
		private TextView invitationReplayCountTxt;
	}
}
