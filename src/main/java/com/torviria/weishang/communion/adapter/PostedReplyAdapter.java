/*
 * Renders the replies to one post. Each row has a rounded avatar, name, time and content, the
 * content passed through ImageUtil.replaceString. A marker image appears when the reply's user id
 * matches the post creator's id given to the constructor. Tapping the avatar opens
 * ShoperInfoActivity for that reply's user, while tapping the pinglun image hands the reply to the
 * CallBack supplied by the adapter's creator. Rows are recycled through a ViewHolder in the view
 * tag, and both listeners are reattached on every bind so they act on the row's current position.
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
import com.torviria.weishang.bean.ReplayInfo;
import com.torviria.weishang.common.ImageUtil;
import com.torviria.weishang.common.TimeUtils;
import com.torviria.weishang.myweishop.ShoperInfoActivity;
import com.torviria.weishang.net.HttpUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

public class PostedReplyAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private ArrayList<ReplayInfo> replyInfoList;
	/**
	 * Id of the post's creator, compared numerically with each reply's user id in getView.
	 */
	private String PostedCreateUserId;
	private DisplayImageOptions options; 
	public PostedReplyAdapter(Context context, String PostedCreateUserId, ArrayList<ReplayInfo> replyInfoList,
			CallBack callback) {
		this.context = context;
		this.PostedCreateUserId = PostedCreateUserId;
		this.replyInfoList = replyInfoList;
		this.inflater = LayoutInflater.from(context);
		this.callback = callback;
		// Same settings as the other adapters (RGB_565, memory and disc caching, default head
		// image) except a corner radius of 10. These options are built once and shared by all
		// avatar loads.
		options = new DisplayImageOptions.Builder()
		.bitmapConfig(Bitmap.Config.RGB_565)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.displayer(new RoundedBitmapDisplayer(10))
		.resetViewBeforeLoading(true)
		.showImageForEmptyUri(R.drawable.def_imghead)
		.showImageOnFail(R.drawable.def_imghead)
		.showImageOnLoading(R.drawable.def_imghead)
		.build();
	}

	@Override
	public int getCount() {
		return replyInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return replyInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertview, ViewGroup parent) {
		ViewHolder holder;
		// Inflates a row and caches its six child views only when no recycled row is offered.
		if (convertview == null) {
			convertview = inflater.inflate(R.layout.activity_posted_reply, null);
			holder = new ViewHolder();
			holder.postedReplyUserImg = (ImageView) convertview.findViewById(R.id.posted_reply_user_img);
			holder.postedReplyUserNameTxt = (TextView) convertview.findViewById(R.id.posted_reply_user_name_tv);
			holder.postedReplyCreateTimeTxt = (TextView) convertview.findViewById(R.id.posted_reply_time);
			holder.postedReplyContextTxt = (TextView) convertview.findViewById(R.id.posted_reply_content);
			holder.pinglunImg = (ImageView) convertview.findViewById(R.id.pinglun);
			holder.isLouZhuImg = (ImageView) convertview.findViewById(R.id.isLouZhu);
			convertview.setTag(holder);
		} else {
			holder = (ViewHolder) convertview.getTag();
		}
		ImageLoader.getInstance().displayImage(
				HttpUtil.imgHost + replyInfoList.get(position).getCreateUserImage(), 
				holder.postedReplyUserImg, 
				options);
		holder.postedReplyUserNameTxt.setText(replyInfoList.get(position).getCreateUserName());
		holder.postedReplyCreateTimeTxt.setText(TimeUtils.getStrTime(replyInfoList.get(position).getCreateTime()));
		holder.postedReplyContextTxt.setText(ImageUtil.replaceString(replyInfoList.get(position).getReplyContent(), context));
		// Mark replies written by the author of the post
		if(Integer.parseInt(PostedCreateUserId) == Integer.parseInt(replyInfoList.get(position).getUserId())){
			holder.isLouZhuImg.setVisibility(View.VISIBLE);
		}else{
			holder.isLouZhuImg.setVisibility(View.GONE);
		}
		// Reattached on each bind so a recycled row opens the profile of the reply now at this
		// position.
		holder.postedReplyUserImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ShoperInfoActivity.class);
				intent.putExtra("userId", replyInfoList.get(position).getUserId());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				context.startActivity(intent);
			}

		});
		// The tap itself does nothing inside the adapter: Reply receives the ReplayInfo of the row
		// that was tapped and handles it.
		holder.pinglunImg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				callback.Reply(replyInfoList.get(position));
				
			}
		});
		return convertview;
	}

	private class ViewHolder {
		private ImageView postedReplyUserImg;
		private ImageView pinglunImg;
		private TextView postedReplyUserNameTxt;
		private TextView postedReplyContextTxt;
		private TextView postedReplyCreateTimeTxt;
		private ImageView isLouZhuImg;

	}

	/**
	 * Assigned only in the constructor and used without a null check, so it must be non-null
	 * before a pinglun image is tapped.
	 */
	private CallBack callback;

	/**
	 * Implemented by the code that creates the adapter, which receives the tapped reply through
	 * Reply.
	 */
	public interface CallBack {
		public void Reply(ReplayInfo replyInfo);
	}

}
