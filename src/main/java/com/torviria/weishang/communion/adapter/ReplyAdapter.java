/*
 * Shows a list of reply records as rows, each with an avatar, the reply text, the author name, a
 * shortened quote of the target content, a time and a reply button. Each row has three tap
 * targets. The reply button hands the row's record to the MyCallInterface given to the
 * constructor. The row layout starts GetInvatationByIdTask, which fetches the post by its id in
 * the background, turns it into an Invitation with parsePost, and opens PostedDeatilsActivity. The
 * avatar opens ShoperInfoActivity for the row's user.
 */
package com.torviria.weishang.communion.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.Invitation;
import com.torviria.weishang.bean.ReplayInfo;
import com.torviria.weishang.common.ImageUtil;
import com.torviria.weishang.common.TimeUtils;
import com.torviria.weishang.communion.PostedDeatilsActivity;
import com.torviria.weishang.myweishop.ShoperInfoActivity;
import com.torviria.weishang.net.HttpUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplyAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<ReplayInfo> replyInfoList;
	private LayoutInflater inflater;
	private LinearLayout replyLayout;
	private DisplayImageOptions options;
    /**
     * Set once in the constructor and called only from the reply button, so the host must pass a
     * non-null implementation.
     */
    public MyCallInterface callback;
	public ReplyAdapter(ArrayList<ReplayInfo> replyInfoList,Context context,MyCallInterface callback) {
		super();
		this.replyInfoList = replyInfoList;
		this.context = context;
		this.inflater=LayoutInflater.from(context);
		this.callback=callback;
		// Shared by every row: RGB_565 halves bitmap memory, images are cached in memory and on
		// disk, and corners are rounded with radius 8. resetViewBeforeLoading clears a recycled
		// ImageView so the previous row's avatar is not shown while the new one loads; def_imghead
		// covers empty, loading and failed images.
		options = new DisplayImageOptions.Builder()
		 .bitmapConfig(Bitmap.Config.RGB_565)
		 .cacheInMemory(true)
		 .cacheOnDisc(true)
		 .displayer(new RoundedBitmapDisplayer(8))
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
		ViewHolder holder=null;
		if(convertview==null){
			// A new row is inflated only when the list has no recycled view to offer; the
			// ViewHolder saved with setTag lets later binds skip findViewById.
			convertview=inflater.inflate(R.layout.activity_mine_reply,null);
			holder=new ViewHolder();
			holder.replyPostedImg=(ImageView)convertview.findViewById(R.id.replay_posted_img);
			holder.postedUserNameTxt=(TextView)convertview.findViewById(R.id.posted_user_name_tv);
			holder.postedTitileTxt=(TextView)convertview.findViewById(R.id.posted_title_tv);
			holder.postedReplyContentTxt=(TextView)convertview.findViewById(R.id.poste_reply_content_tv);
			holder.replyCreateTimeTxt=(TextView)convertview.findViewById(R.id.replay_create_time_tv);
			holder.replyTxt=(TextView)convertview.findViewById(R.id.reply_tv);
			holder.replyLayout=(RelativeLayout)convertview.findViewById(R.id.reply_layout);
			convertview.setTag(holder);
		}else{
			holder=(ViewHolder)convertview.getTag();
		}
		// The image URL is imgHost followed by the stored path, so the record holds only a
		// relative path.
		ImageLoader.getInstance()
		.displayImage(HttpUtil.imgHost+replyInfoList.get(position).getCreateUserImage(), holder.replyPostedImg,options);
		// The title view gets the reply content, run through ImageUtil.replaceString with the
		// context before display.
		holder.postedTitileTxt.setText(ImageUtil.replaceString(replyInfoList.get(position).getReplyContent(),context));
		holder.postedUserNameTxt.setText(replyInfoList.get(position).getCreateUserName());
		String targetContent="";
		// A null or empty target leaves targetContent as "", so the quote view is cleared on a
		// recycled row.
		if(!"".equals(replyInfoList.get(position).getTargetContent()) && replyInfoList.get(position).getTargetContent()!=null){
			// The cut happens at 18 characters and above: a 20-character target becomes its first
			// 18 characters plus "...", 21 in all, and a target of exactly 18 also gets "..."
			// appended.
			if(replyInfoList.get(position).getTargetContent().length()>=18){
				targetContent =replyInfoList.get(position).getTargetContent().substring(0, 18)+"...";
			}else{
				targetContent=replyInfoList.get(position).getTargetContent();
			}
		}
		
		holder.postedReplyContentTxt.setText(ImageUtil.replaceString(targetContent,context));
		holder.replyCreateTimeTxt.setText(TimeUtils.getStrTime(replyInfoList.get(position).getCreateTime()));
		holder.replyTxt.setText("回复");
		// Listeners are set again on every bind, replacing those of a recycled view, so a tap
		// always acts on the record now in that row.
		holder.replyTxt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.onReply(replyInfoList.get(position));
			}
		});
		holder.replyLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap starts a new task; navigation happens in onPostExecute on the UI thread
				// once the post has loaded.
				new GetInvatationByIdTask().execute(replyInfoList.get(position).getPostsId());
			}
		});
		holder.replyPostedImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					Intent intent=new Intent(context, ShoperInfoActivity.class);
					intent.putExtra("userId", replyInfoList.get(position).getUserId());
					// CLEAR_TOP with SINGLE_TOP reuses an existing ShoperInfoActivity in the task
					// and removes the activities above it, instead of stacking another copy.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);  
					context.startActivity(intent);
			}
		});
		return convertview;
	}
	/**
	 * Taps still reach the row's child views through their own listeners.
	 */
	@Override
	public boolean isEnabled(int position){  
        return false;//让每个Item不能被点击  
    } 
	/**
	 * Holds the looked-up child views of one inflated row; it is attached with setTag and read
	 * back on reuse.
	 */
	private class ViewHolder{
		private ImageView replyPostedImg;
		private TextView postedUserNameTxt;
		private TextView postedTitileTxt;
		private TextView postedReplyContentTxt;
		private TextView replyCreateTimeTxt;
		private TextView replyTxt;
		private RelativeLayout replyLayout;
	}
	/**
	 * 根据ID查询帖子
	 */
	private class GetInvatationByIdTask extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... params) {
			String jsonString="";
			try {
				// Asks for page 1 with page size 1, so the response carries the single post whose
				// id is params[0].
				String path = HttpUtil.Host+"forum/queryByPostsId.json?md5="+HttpUtil.md5
						+"&postsId=" + params[0] + "&currPage="
						+ 1 + "&pageSize=" + 1
						+"";
				jsonString=HttpUtil.getRequest(path);
			} catch (Exception e) {
				// Any request failure is only logged, and "" is returned.
				e.printStackTrace();
			}
			return jsonString;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// An empty result makes the JSONObject constructor throw inside parsePost, which then
			// returns null, so no screen opens.
			Invitation invitaion=result!=null?parsePost(result):null;
			if(invitaion!=null){
				Intent intent=new Intent(context, PostedDeatilsActivity.class);
				Bundle bundle=new Bundle();
				// The target activity reads the post from this Serializable extra under the key
				// "invitaion".
				bundle.putSerializable("invitaion", invitaion);
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
	/**
	 * 解析返回的JSON 返回帖子实体
	 */
	private Invitation parsePost(String jsonString) {
		Invitation invitaion = null;
		try {
			JSONObject json = new JSONObject(jsonString);
			// A missing or non-object "data" throws before the Invitation is created, so the
			// method returns null.
			JSONObject data = json.getJSONObject("data");

			invitaion = new Invitation();
			// isNull is true for both absent keys and JSON null, and both become a Java null.
			// getString also turns numbers into strings, which is why count and id fields are
			// stored as text.
			invitaion.setCreateTime(data.isNull("createTime") ? null : data
					.getString("createTime"));
			invitaion.setCreateUserName(data.isNull("createUserName") ? null
					: data.getString("createUserName"));

			invitaion.setId(data.isNull("id") ? null : (data.getString("id")));
			invitaion.setIsDel(data.isNull("isDel") ? null : (data.getString("isDel")));
			invitaion.setModifyTime(data.isNull("modifyTime") ? null : data
					.getString("modifyTime"));
			invitaion.setModuleId(data.isNull("moduleId") ? null : (data.getString("moduleId")));
			invitaion.setPostsContent(data.isNull("postsContent") ? null : data
					.getString("postsContent"));
			invitaion.setPostsCount(data.isNull("postsCount") ? null : (data
					.getString("postsCount")));
			invitaion.setPostsStatus(data.isNull("postsStatus") ? null : data
					.getString("postsStatus"));
			invitaion.setPostsTitle(data.isNull("postsTitle") ? null : data
					.getString("postsTitle"));
			invitaion.setReplyCount(data.isNull("replyCount") ? null : (data
					.getString("replyCount")));
			
			invitaion.setUserId(data.isNull("userId") ? null : (data.getString("userId")));
			invitaion.setUserImage(data.isNull("userImage") ? null : data
					.getString("userImage"));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return invitaion;
	}
	 /**
	  * Implemented by the host screen to handle a reply to the given record, typically on the UI
	  * thread, since it is called from a click listener.
	  */
	 public interface MyCallInterface {
		 void onReply(ReplayInfo replyInfo);
	    }
}
