/*
 * Lists pinned posts, showing the same fixed icon beside each post's title, with recycled rows
 * reused through a ViewHolder.
 */
package com.torviria.weishang.communion.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.Invitation;

import java.util.ArrayList;

/**
 * 置顶帖子的适配器
 */
public class StickInvitationAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private ArrayList<Invitation> stickInvitationList;
	public StickInvitationAdapter(Context context,
			ArrayList<Invitation> stickInvitationList) {
		super();
		this.context = context;
		this.inflater=LayoutInflater.from(context);
		this.stickInvitationList = stickInvitationList;
	}

	
	@Override
	public int getCount() {
		return stickInvitationList.size();
	}

	@Override
	public Object getItem(int position) {
		return stickInvitationList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertview, ViewGroup parent) {
		ViewHolder holder=null;
		if(convertview==null){
			// A row is inflated only when no recycled view is given; later binds read the saved
			// holder from the tag.
			convertview=inflater.inflate(R.layout.activity_stick_invitation, null);
			holder=new ViewHolder();
			holder.stickInvitationImg=(ImageView)convertview.findViewById(R.id.stick_invitation_img);
			holder.stickInvitationTxt=(TextView)convertview.findViewById(R.id.stick_invitation_name_tv);
			convertview.setTag(holder);
		}else{
			holder=(ViewHolder)convertview.getTag();
		}
		// The icon does not depend on the post, yet it is set on every bind, so each row shows
		// stick_invitation whatever the view held before.
		holder.stickInvitationImg.setImageResource(R.drawable.stick_invitation);
		holder.stickInvitationTxt.setText(stickInvitationList.get(position).getPostsTitle());
		return convertview;
	}
	/**
	 * Caches the icon and title views of one row so rebinding needs no lookups.
	 */
	private class ViewHolder{
		private ImageView stickInvitationImg;
		private TextView stickInvitationTxt;
	}
}
