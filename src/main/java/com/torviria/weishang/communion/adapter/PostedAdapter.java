/*
 * Shows posts as rows of a labelled title, a text excerpt of the content and a formatted creation
 * time. getView recycles rows through a ViewHolder in the view tag. On each bind it cuts the
 * content at its first "$images{" marker, so the row displays only the leading text.
 */
package com.torviria.weishang.communion.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.Invitation;
import com.torviria.weishang.common.TimeUtils;

import java.util.ArrayList;

public class PostedAdapter extends BaseAdapter{
	private ArrayList<Invitation> invitationList;
	private LayoutInflater inflater;
	private Context context;
	public PostedAdapter(ArrayList<Invitation> invitationList,Context context){
		this.invitationList = invitationList;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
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
		ViewHolder holder;
		// New rows are inflated and their three TextViews cached only when no recycled row is
		// available.
		if(convertview == null){
			convertview = inflater.inflate(R.layout.activity_mine_posted, null);
			holder = new ViewHolder();
			holder.minePostedTitleTxt = (TextView)convertview.findViewById(R.id.mine_posted_title_tv);
			holder.minePostedContentTxt = (TextView)convertview.findViewById(R.id.mine_posted_content_tv);
			holder.minePostedCreateTiemTxt = (TextView)convertview.findViewById(R.id.mine_posted_createtime_tv);
			convertview.setTag(holder);
		}else{
			holder = (ViewHolder)convertview.getTag();
		}
		// Stays empty when the content is null or zero-length, so the row then shows a blank
		// content line.
		String content = "";
		
		// Only the text before an embedded "$images{...}" block is shown
		if(invitationList.get(position).getPostsContent()!=null && 
				invitationList.get(position).getPostsContent().length() > 0){
			// Example: for "Nice day$images{a.jpg,b.jpg}" indexOf returns 8, so content becomes
			// "Nice day". Content that begins with the marker yields an empty string.
			if(invitationList.get(position).
					getPostsContent().indexOf("$images{") != -1){
				content = invitationList.get(position).getPostsContent().
						substring(0,invitationList.get(position).getPostsContent().
								indexOf("$images{"));
				String urlStr = invitationList.get(position).getPostsContent().
						substring(invitationList.get(position).getPostsContent().
								indexOf("$images{") + 1,invitationList.get(position).
								getPostsContent().length() - 1);
				String[] urlArrs = urlStr.split(",");
			}else{
				content = invitationList.get(position).getPostsContent();
			}
		}
		// The title always follows a fixed label string, even when the title itself is empty.
		holder.minePostedTitleTxt.setText("标题："+invitationList.get(position).getPostsTitle());
		holder.minePostedContentTxt.setText(content);
		holder.minePostedCreateTiemTxt.setText(TimeUtils.getStrTime(invitationList.get(position).getCreateTime()));
		return convertview;
	}
	private class ViewHolder{
		private TextView minePostedTitleTxt;
		private TextView minePostedContentTxt;
		private TextView minePostedCreateTiemTxt;
	}
}
