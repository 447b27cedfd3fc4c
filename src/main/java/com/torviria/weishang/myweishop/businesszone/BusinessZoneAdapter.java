/*
 * Drives the business-zone feed list with three row types: a head row built from static UserInfo
 * fields, plain dynamics and forwarded dynamics, each inflated from its own layout. Data rows are
 * offset by one, so list position p maps to userDynamicDtos index p-1. That index, together with
 * the dynamic id, is what the forward and comment callbacks receive. Each bind rebuilds the
 * picture grid with a fresh ImageGridAdapter and rebuilds the reply rows from scratch, so nothing
 * from a recycled row survives.
 */
package com.torviria.weishang.myweishop.businesszone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.UserDynamicDto;
import com.torviria.weishang.bean.UserDynamicReplyDto;
import com.torviria.weishang.bean.UserInfo;
import com.torviria.weishang.common.ImageUtil;
import com.torviria.weishang.common.TimeUtils;
import com.torviria.weishang.net.HttpUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 商圈动态列表。第 0 行是自己的头部（头像、名字、心情），其后每行一条动态：
 * 普通动态用 item1，转发的动态用 item2（多一块被转发的原文和图片）。
 * 传给接口的 index 是动态在列表中的下标，即行号减一。
 */
public class BusinessZoneAdapter extends BaseAdapter {

	/**
	 * These values must stay within 0 to getViewTypeCount()-1, as BaseAdapter requires, so adding
	 * a type also means raising the count of 3.
	 */
	private static final int TYPE_HEAD = 0;
	private static final int TYPE_DYNAMIC = 1;
	private static final int TYPE_FORWARD = 2;

	private Context ctx;
	private LayoutInflater listContainer;
	/**
	 * Held by reference, so the owner changes it and then calls notifyDataSetChanged. getCount
	 * adds one for the head row, so an empty list still shows the head.
	 */
	private ArrayList<UserDynamicDto> userDynamicDtos;
	private ForwardInterface forwardInterface;
	private CommentInterface commentInterface;

	/**
	 * 点击转发
	 */
	public interface ForwardInterface {
		void actionForward(String id, int index);
	}

	/**
	 * 点击回复；replyDto 为 null 时回复动态本身，否则回复这条回复的人
	 */
	public interface CommentInterface {
		void actionComment(String id, UserDynamicReplyDto replyDto, int index);
	}

	public BusinessZoneAdapter(Context ctx, ArrayList<UserDynamicDto> userDynamicDtos,
			ForwardInterface forwardInterface, CommentInterface commentInterface) {
		this.ctx = ctx;
		this.listContainer = LayoutInflater.from(ctx);
		this.userDynamicDtos = userDynamicDtos;
		this.forwardInterface = forwardInterface;
		this.commentInterface = commentInterface;
	}

	@Override
	public int getCount() {
		return userDynamicDtos.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return position == 0 ? null : userDynamicDtos.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		if (position == 0) {
			return TYPE_HEAD;
		}
		// isForward decides the layout: position 3 with a forwarded dto at index 2 gives
		// TYPE_FORWARD.
		return userDynamicDtos.get(position - 1).isForward() ? TYPE_FORWARD : TYPE_DYNAMIC;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position == 0) {
			return getHeadView(convertView);
		}
		final int index = position - 1;
		final UserDynamicDto dto = userDynamicDtos.get(index);
		boolean forward = dto.isForward();
		// Each layout stores its holder under its own tag key. A recycled view of the other kind
		// therefore yields null here, and a fresh view is inflated instead of binding the wrong
		// holder.
		int tagKey = forward ? R.id.tag_bz_item2 : R.id.tag_bz_item1;
		ViewHolder holder = convertView == null ? null : (ViewHolder) convertView.getTag(tagKey);
		if (holder == null) {
			convertView = listContainer.inflate(forward ? R.layout.item_businesszone_item2
					: R.layout.item_businesszone_item1, null);
			holder = new ViewHolder();
			holder.imgHead = (ImageView) convertView.findViewById(R.id.imgHead);
			holder.txtIssueName = (TextView) convertView.findViewById(R.id.txtIssueName);
			holder.txtIssueTime = (TextView) convertView.findViewById(R.id.txtIssueTime);
			holder.txtContent = (TextView) convertView.findViewById(R.id.txtContent);
			holder.gridview = (GridView) convertView.findViewById(R.id.gridview);
			holder.txtForWardContent = (TextView) convertView.findViewById(R.id.txtForWardContent);
			holder.txtForward = (TextView) convertView.findViewById(R.id.txtForward);
			holder.txtComent_re = (TextView) convertView.findViewById(R.id.txtComent_re);
			holder.commentLayout = (LinearLayout) convertView.findViewById(R.id.commentLayout);
			convertView.setTag(tagKey, holder);
		}
		ImageLoader.getInstance().displayImage(HttpUtil.imgHost + dto.getCreateUserImage(),
				holder.imgHead);
		holder.txtIssueName.setText(dto.getCreateUserName());
		holder.txtIssueTime.setText(TimeUtils.getStrTime(String.valueOf(dto.getCreateTime())));
		// A null content shows as empty text and, with the next line, hides the view. Non-null
		// text goes through ImageUtil.replaceString with the context before display.
		holder.txtContent.setText(dto.getContent() == null ? "" : ImageUtil.replaceString(dto.getContent(), ctx));
		holder.txtContent.setVisibility(dto.getContent() == null || dto.getContent().length() == 0
				? View.GONE : View.VISIBLE);
		// 转发的动态显示原文和原图，自己的话在上面
		UserDynamicDto shown = dto;
		// A forward flag without a forwardDynamic leaves shown as the dto itself, so its own
		// images are used.
		if (forward && dto.getForwardDynamic() != null) {
			shown = dto.getForwardDynamic();
			String forwardContent = shown.getContent() == null ? "" : shown.getContent();
			holder.txtForWardContent.setText(ImageUtil.replaceString(forwardContent, ctx));
		}
		bindImages(holder.gridview, shown.getImages());
		// Listeners are set again on every bind, so the dto and index captured here replace those
		// of whatever item the recycled row showed before.
		holder.txtForward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				forwardInterface.actionForward(String.valueOf(dto.getId()), index);
			}
		});
		holder.txtComent_re.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commentInterface.actionComment(String.valueOf(dto.getId()), null, index);
			}
		});
		bindReplys(holder.commentLayout, dto, index);
		return convertView;
	}

	private View getHeadView(View convertView) {
		// The head row shows the static UserInfo values as they are at each bind; the adapter
		// stores none of them.
		HeadHolder holder = convertView == null ? null : (HeadHolder) convertView.getTag(R.id.tag_bz_head);
		if (holder == null) {
			convertView = listContainer.inflate(R.layout.item_businesszone_head, null);
			holder = new HeadHolder();
			holder.imgHead = (ImageView) convertView.findViewById(R.id.imgHead);
			holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
			holder.txtSign = (TextView) convertView.findViewById(R.id.txtSign);
			convertView.setTag(R.id.tag_bz_head, holder);
		}
		ImageLoader.getInstance().displayImage(HttpUtil.imgHost + UserInfo.userImage, holder.imgHead);
		holder.txtName.setText(UserInfo.userRealName);
		holder.txtSign.setText(UserInfo.mood);
		return convertView;
	}

	// 图片为逗号分隔的路径，没有图片时隐藏九宫格
	private void bindImages(GridView gridview, String images) {
		// The literal "null" is treated like a missing value. Setting the adapter to null drops
		// the previous row's grid adapter.
		if (images == null || images.length() == 0 || images.equals("null")) {
			gridview.setVisibility(View.GONE);
			gridview.setAdapter(null);
			return;
		}
		// "a.jpg,b.jpg" gives two cells. "a.jpg,,b.jpg" gives three cells with an empty middle
		// path, because String.split drops only trailing empty strings.
		final String[] paths = images.split(",");
		gridview.setVisibility(View.VISIBLE);
		gridview.setAdapter(new ImageGridAdapter(paths));
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped cell position indexes the same paths array that goes to the image
				// browser.
				ImageUtil.imageBrower(position, paths, ctx);
			}
		});
	}

	// 回复列表：每条一行“名字：内容”或“名字 回复 名字：内容”，点一行回复那个人
	private void bindReplys(LinearLayout commentLayout, final UserDynamicDto dto, final int index) {
		// All child views are removed first, because this layout is reused across rows and each
		// reply adds one TextView.
		commentLayout.removeAllViews();
		List<UserDynamicReplyDto> replys = dto.getReplys();
		if (replys == null || replys.size() == 0) {
			commentLayout.setVisibility(View.GONE);
			return;
		}
		commentLayout.setVisibility(View.VISIBLE);
		for (final UserDynamicReplyDto reply : replys) {
			TextView txtReply = new TextView(ctx);
			txtReply.setTextSize(14);
			txtReply.setTextColor(0xFF333333);
			// Padding is in raw pixels and text size in sp, the units setPadding and
			// setTextSize(float) use.
			txtReply.setPadding(8, 4, 8, 4);
			// For user A replying to B the prefix is "A 回复 B：" before the content. With no target
			// name it is just "A：".
			String who = reply.getUserRealName()
					+ (reply.getToUserRealName() != null ? " 回复 " + reply.getToUserRealName() : "") + "：";
			txtReply.setText(who);
			if (reply.getContent() != null) {
				txtReply.append(ImageUtil.replaceString(reply.getContent(), ctx));
			}
			txtReply.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each reply row captures its own reply, while every row of the item shares
					// the dynamic id and index.
					commentInterface.actionComment(String.valueOf(dto.getId()), reply, index);
				}
			});
			commentLayout.addView(txtReply);
		}
	}

	/**
	 * An inner class so it can reuse the outer listContainer. Each instance serves only one row's
	 * paths array.
	 */
	class ImageGridAdapter extends BaseAdapter {
		private String[] paths;

		ImageGridAdapter(String[] paths) {
			this.paths = paths;
		}

		@Override
		public int getCount() {
			return paths.length;
		}

		@Override
		public Object getItem(int position) {
			return paths[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = listContainer.inflate(R.layout.gridview_businesszone, null);
			}
			ImageView imgPhoto = (ImageView) convertView.findViewById(R.id.imgPhoto);
			ImageLoader.getInstance().displayImage(HttpUtil.imgHost + paths[position], imgPhoto);
			return convertView;
		}
	}

	static class HeadHolder {
		ImageView imgHead;// 头像
		TextView txtName;// 名字
		TextView txtSign;// 心情
	}

	static class ViewHolder {
		ImageView imgHead;// 发布人头像
		TextView txtIssueName;// 发布人
		TextView txtIssueTime;// 发布时间
		TextView txtContent;// 内容
		GridView gridview;// 图片
		TextView txtForWardContent;// 被转发的原文，只在 item2 中
		TextView txtForward;// 转发
		TextView txtComent_re;// 回复
		LinearLayout commentLayout;// 回复列表
	}
}
