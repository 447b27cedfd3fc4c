/*
 * Shows comments that already have a reply as list rows. Each row has the commenter name, star
 * score and time, the text passed through ImageUtil.replaceString, a photo grid when the comment
 * has images, and the first seller explanation when there is one. Rows are inflated once and their
 * views cached in a ViewHolder tag. Every getView call rewrites each field and visibility, so
 * reused rows show only the current comment. Photo taps go through MyOnItemClickListener to
 * ImageUtil.imageBrower with the tapped position and all of that comment's paths.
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

public class ReplayedAdapter extends BaseAdapter{
	private Context ctx;            //上下文
	private LayoutInflater listContainer;           //视图容器
	/** 已回复的评价*/
	private ArrayList<ReplayInfo> replayedInfos;
	public ReplayedAdapter(Context cxt,ArrayList<ReplayInfo> replayedList) {
		ctx=cxt;
		listContainer = LayoutInflater.from(ctx);   //创建视图容器并设置上下文
		replayedInfos= replayedList;
	}

	@Override
	public int getCount() {
		// Row count equals the list size; the list must not be null.
		return replayedInfos.size();
	}

	@Override
	public Object getItem(int index) {
		return null;
	}

	@Override
	public long getItemId(int index) {
		return 0;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Views are inflated and looked up only for new rows; recycled rows bring their holder as
		// the tag.
		if (convertView == null) {
			// 获取布局文件的视图  
			convertView = listContainer.inflate(R.layout.listview_replyed, null);
			// 获取控件对象  
			holder = new ViewHolder();
			holder.txtName = (TextView)convertView.findViewById(R.id.txtName);
			holder.imgStar1 = (ImageView)convertView.findViewById(R.id.imgStar1);
			holder.imgStar2 = (ImageView)convertView.findViewById(R.id.imgStar2);
			holder.imgStar3 = (ImageView)convertView.findViewById(R.id.imgStar3);
			holder.imgStar4 = (ImageView)convertView.findViewById(R.id.imgStar4);
			holder.imgStar5 = (ImageView)convertView.findViewById(R.id.imgStar5);
			holder.txtTime = (TextView)convertView.findViewById(R.id.txtTime);
			holder.txtComment = (TextView)convertView.findViewById(R.id.txtComment);
			holder.photoGridView = (GridView)convertView.findViewById(R.id.photoGridView);
			holder.shoperExplain =(LinearLayout)convertView.findViewById(R.id.shoperExplain);
			holder.txtExplain =(TextView)convertView.findViewById(R.id.txtExplain);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		ImageView[] imgStars = new ImageView[]{
				holder.imgStar1,
				holder.imgStar2,
				holder.imgStar3,
				holder.imgStar4,
				holder.imgStar5,
		};
		// The index stays below getCount as long as the list has not changed since the last
		// notify.
		ReplayInfo replayInfo = replayedInfos.get(index);
		
		// A failing score only shows a toast with the index and raw score; binding carries on.
		try {
			ToolsUtil.initStar(imgStars, replayInfo.getScore());
		} catch (Exception e) {
			Toast.makeText(ctx, "第"+index+"1分数异常"+replayInfo.getScore(),Toast.LENGTH_SHORT).show();
		}
		
		//评价人
		holder.txtName.setText(replayInfo.getCreateUserName()+":");
		//评价时间
		String strTime;
		// Falls back to a fixed text when TimeUtils cannot format the creation time, so the field
		// never keeps an old value.
		try {
			strTime = TimeUtils.getStrTime(replayInfo.getCreateTime());
			holder.txtTime.setText(strTime);
		} catch (Exception e) {
			holder.txtTime.setText("时间异常");
		}
		
		String content = replayInfo.getReplyContent();
		holder.txtComment.setText(ImageUtil.replaceString(content,ctx));
		//评价图片
		String imgs = replayInfo.getReplyImages();
		ArrayList<String> imgArr = new ArrayList<String>();
		// Null, empty and the literal "null" all mean no photos. Otherwise the comma list is
		// split, so "x.jpg,y.jpg" gives two grid cells.
		if(imgs!=null&&imgs.length()>0&&!imgs.equals("null")){
			String[] imagePath = imgs.split(",");
			for (int i = 0; i < imagePath.length; i++) {
				imgArr.add(imagePath[i]);
			}
			// A new McommentGridAdapter is built on every bind that has photos; rows without
			// photos skip this and rely on GONE visibility.
			holder.photoGridView.setAdapter(new McommentGridAdapter(ctx, imgArr));
			//设置OnClickListener  
			holder.photoGridView.setOnItemClickListener(new MyOnItemClickListener(imagePath));		
		}
		// imgArr stays empty when the image string was skipped, which hides the grid.
		if(imgArr.size()>0)
			holder.photoGridView.setVisibility(View.VISIBLE);
		else
			holder.photoGridView.setVisibility(View.GONE);
		//卖家解释
		ArrayList<ReplayInfo> productReplys = replayInfo.getProductReplys();
		// Only element 0 of productReplys is displayed.
		if(productReplys!=null&&productReplys.size()>0){
			holder.shoperExplain.setVisibility(View.VISIBLE);
			holder.txtExplain.setText(ImageUtil.replaceString(productReplys.get(0).getReplyContent(),ctx));
		}else{
			holder.shoperExplain.setVisibility(View.GONE);
			// The text is reset as well as hidden, so reuse cannot leak an old explanation.
			holder.txtExplain.setText(null);
		}
		return convertView;
	}
	/** 
	 * 监听每个gridview选项，实现图片放大功能
	 */
	class MyOnItemClickListener implements AdapterView.OnItemClickListener {
		/**
		 * Kept in the same order as the grid's list, so the tapped cell position indexes straight
		 * into this array.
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
	 * Caches one row's child views between recycles.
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
