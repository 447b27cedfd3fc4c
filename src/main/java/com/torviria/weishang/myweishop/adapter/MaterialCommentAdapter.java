/*
 * Turns a list of ReplayInfo comments into list rows, each showing the commenter, a five-star
 * score, the time, the text, an optional photo grid and the first seller explanation. getView
 * inflates a row once and caches its child views in a ViewHolder stored as the row's tag. It then
 * rebinds every field on each call, so a recycled row never keeps another comment's data. Tapping
 * a photo hands its position and the full path array to ImageUtil.imageBrower through
 * MyOnItemClickListener.
 */
package com.torviria.weishang.myweishop.adapter;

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
import android.widget.Toast;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.ReplayInfo;
import com.torviria.weishang.common.ImageUtil;
import com.torviria.weishang.common.TimeUtils;
import com.torviria.weishang.common.ToolsUtil;

import java.util.ArrayList;

public class MaterialCommentAdapter extends BaseAdapter{
	private Context ctx;
	private LayoutInflater listContainer;           //视图容器
	/**
	 * Held by reference, not copied, so whoever changes this list must call notifyDataSetChanged
	 * for getCount and getView to see the change.
	 */
	private ArrayList<ReplayInfo> replayInfos = null;
	public MaterialCommentAdapter(Context cxt,ArrayList<ReplayInfo> replayInfoList) {
		ctx = cxt;
		replayInfos = replayInfoList;
		listContainer = LayoutInflater.from(ctx);   //创建视图容器并设置上下文
	}

	@Override
	public int getCount() {
		// Assumes a non-null list; an empty one gives zero rows.
		return replayInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final ReplayInfo replayInfo;
		// Only a fresh row pays for inflation and the findViewById lookups; a recycled row gets
		// them back from its tag.
		if (convertView == null) {
			// 获取布局文件的视图  
			convertView = listContainer.inflate(R.layout.listview_materialcomment, null);
			holder = new ViewHolder();
			// 获取控件对象  
			holder.txtName = (TextView)convertView.findViewById(R.id.txtName);
			holder.imgStar1 = (ImageView)convertView.findViewById(R.id.imgStar1);
			holder.imgStar2 = (ImageView)convertView.findViewById(R.id.imgStar2);
			holder.imgStar3 = (ImageView)convertView.findViewById(R.id.imgStar3);
			holder.imgStar4 = (ImageView)convertView.findViewById(R.id.imgStar4);
			holder.imgStar5 = (ImageView)convertView.findViewById(R.id.imgStar5);
			holder.txtTime = (TextView)convertView.findViewById(R.id.txtTime);
			holder.txtComment = (TextView)convertView.findViewById(R.id.txtComment);
			holder.photoGridView = (GridView)convertView.findViewById(R.id.photoGridView);
			holder.shoperExplain = (LinearLayout)convertView.findViewById(R.id.shoperExplain);
			holder.txtExplain = (TextView)convertView.findViewById(R.id.txtExplain);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		replayInfo = replayInfos.get(index);
		ImageView[] imgStars = new ImageView[]{
				holder.imgStar1,
				holder.imgStar2,
				holder.imgStar3,
				holder.imgStar4,
				holder.imgStar5,
		};
		// A score that initStar rejects only raises a toast; the rest of the row is still bound.
		try {
			ToolsUtil.initStar(imgStars, replayInfo.getScore());
		} catch (Exception e) {
			Toast.makeText(ctx, "第"+index+"1分数异常"+replayInfo.getScore(),Toast.LENGTH_SHORT).show();
		}
		//评价人
		holder.txtName.setText(replayInfo.getCreateUserName()+":");
		//评价时间
		String strTime;
		// If the time cannot be formatted, the field shows a fixed placeholder instead of keeping
		// the previous row's time.
		try {
			strTime  = TimeUtils.getStrTime(replayInfo.getCreateTime());
			holder.txtTime.setText(strTime);
		} catch (Exception e) {
			holder.txtTime.setText("时间异常");
		}
		String content = replayInfo.getReplyContent();
		holder.txtComment.setText(ImageUtil.replaceString(content,ctx));
		//评价图片
		String imgs = replayInfo.getReplyImages();
		ArrayList<String> imgArr = new ArrayList<String>();
		// The literal text "null" counts as no images, like null or empty. String.split drops
		// trailing empty parts, so "a.jpg,b.jpg," yields two paths.
		if(imgs!=null&&imgs.length()>0&&!imgs.equals("null")){
			String[] imagePath = imgs.split(",");
			for (int i = 0; i < imagePath.length; i++) {
				imgArr.add(imagePath[i]);
			}
			
			// The grid adapter and listener are replaced only when images exist; a recycled row
			// with no images keeps the old ones but is hidden below.
			holder.photoGridView.setAdapter(new McommentGridAdapter(ctx, imgArr));
			//设置OnClickListener  
			holder.photoGridView.setOnItemClickListener(new MyOnItemClickListener(imagePath));		
		}
		// Visibility is set both ways on every call because the row may be reused.
		if(imgArr.size()>0)
			holder.photoGridView.setVisibility(View.VISIBLE);
		else
			holder.photoGridView.setVisibility(View.GONE);
		//卖家解释
		ArrayList<ReplayInfo> productReplys = replayInfo.getProductReplys();
		// Only the first seller reply is shown, even when there are several.
		if(productReplys!=null&&productReplys.size()>0){
			holder.shoperExplain.setVisibility(View.VISIBLE);
			holder.txtExplain.setText(ImageUtil.replaceString(productReplys.get(0).getReplyContent(),ctx));
		}else{
			holder.shoperExplain.setVisibility(View.GONE);
			// Clearing the text keeps a hidden, recycled row from holding a stale explanation.
			holder.txtExplain.setText(null);
		}
		
		return convertView;
	}
	
	/** 
	 * 监听每个gridview选项，实现图片放大功能
	 */
	class MyOnItemClickListener implements AdapterView.OnItemClickListener {
		/**
		 * This is the raw split array, in the same order as the grid adapter's list, so grid
		 * position N maps to paths[N]. For example, tapping position 1 of "a.jpg,b.jpg" passes 1
		 * and both paths.
		 */
		private String[] paths;           //供弹出图片数组展示
		public MyOnItemClickListener(String[] paths) {
			this.paths = paths;
		}
		@Override
		public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
			ImageUtil.imageBrower(position,paths,ctx);
		}
	}
	/**
	 * Child views of one row, found once at inflation and reused through the tag.
	 */
	class ViewHolder {
		TextView txtName;
		ImageView imgStar1,imgStar2,imgStar3,imgStar4,imgStar5;
		TextView txtTime,txtComment;
		GridView photoGridView;
		LinearLayout shoperExplain;
		TextView txtExplain;
	}
	
}
