/*
 * Backs a photo picker grid that lists local photos first, then photos already on the server, and
 * ends with one add-photo tile. Each photo tile has a delete button and shows a top mark when its
 * position equals isTop. Deleting through MyOnClickListener removes the photo from its list,
 * shifts isTop and calls notifyDataSetChanged, so every tile is rebound with fresh positions.
 */
package com.torviria.weishang.myweishop.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.torviria.weishang.R;
import com.torviria.weishang.common.ImageUtil;
import com.torviria.weishang.common.TempFileUtils;
import com.torviria.weishang.net.HttpUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;

/** 
 * 选择图片适配器，最后一项为添加图片按钮
 */
public class SelectPhotoAdapter extends BaseAdapter{
	private LayoutInflater 			listContainer;           //视图容器
	/**
	 * Local file paths, occupying grid positions 0 to size-1.
	 */
	private ArrayList<String> 	  photoClientList;        //客户端的路径
	/**
	 * Paths shown after the local ones and loaded by prefixing HttpUtil.imgHost.
	 */
	private ArrayList<String> 	  photoServerList;       //服务器路径的集合
	/**
	 * Grid position of the marked photo across both lists; it starts at 0 and can be set through
	 * setIsTop.
	 */
	private int isTop;
	private Context ctx;
	public SelectPhotoAdapter(ArrayList<String> photoClientList,ArrayList<String> photoServerList,Context ctx) {
		this.photoClientList = photoClientList;
		this.photoServerList = photoServerList;
		this.ctx=ctx;
		listContainer = LayoutInflater.from(ctx);
	
	}

	@Override
	public int getCount() {
		// One extra cell for the add tile: 2 local photos and 1 server photo give 4 cells, with
		// the add tile at position 3.
		return photoClientList.size()+photoServerList.size()+1;
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = listContainer.inflate(R.layout.gridview_selectphoto,null);
			holder = new ViewHolder();
			holder.imgPhoto = (ImageView)convertView.findViewById(R.id.imgPhoto);
			holder.imgDelete=(ImageView)convertView.findViewById(R.id.imgDelete);
			holder.imgIsTop=(ImageView)convertView.findViewById(R.id.imgIsTop);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		// The add tile hides both badges because its view may be reused from a photo tile.
		if(position==photoClientList.size()+photoServerList.size()){
			holder.imgDelete.setVisibility(View.GONE);
			holder.imgIsTop.setVisibility(View.GONE);
			holder.imgPhoto.setImageResource(R.drawable.select_photo);
		}else {
			if(position<photoClientList.size()){//加载客户端路径的图片
				try {
					// Local images are scaled by ImageUtil with 100 as the size argument. On
					// failure a toast is shown and the tile keeps whatever image it already had.
					Bitmap bitmap=ImageUtil.revitionImageSize(ctx, photoClientList.get(position), 100);
					holder.imgPhoto.setImageBitmap(bitmap);
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(ctx, "图片压缩异常", Toast.LENGTH_SHORT).show();
				}
			}else if(position<photoClientList.size()+photoServerList.size()){//加载服务器路径图片
				// Maps the grid position into the server list: with 2 local photos, position 2 is
				// server index 0.
				int index=position-photoClientList.size();
				ImageLoader.getInstance().displayImage(HttpUtil.imgHost + photoServerList.get(index),holder.imgPhoto);
			}
			holder.imgDelete.setVisibility(View.VISIBLE);
			// A new listener captures this position; it stays correct because each delete calls
			// notifyDataSetChanged, which rebinds every tile.
			holder.imgDelete.setOnClickListener(new MyOnClickListener(position));
			if(position==isTop){
				holder.imgIsTop.setVisibility(View.VISIBLE);
			}else{
				holder.imgIsTop.setVisibility(View.GONE);
			}
		}
		return convertView;
	}
	class ViewHolder{
		ImageView imgPhoto;
		ImageView imgDelete,imgIsTop;
	}
	class MyOnClickListener implements View.OnClickListener{
		private int position;
		public MyOnClickListener(int position){
			this.position=position;
		}
		@Override
		public void onClick(View v) {
			if(position<photoClientList.size()){//删除客户端路径的图片
				// The temp file is deleted by its name, the text after the last slash of the local
				// path.
				String[] split = photoClientList.get(position).split("/");
				TempFileUtils.delFile(split[split.length-1]);
				photoClientList.remove(position);
				// Removing an earlier photo shifts the mark down: with isTop 3, deleting 1 gives
				// 2. Deleting the marked photo passes the mark to the photo after it, or to the one
				// before it when it was the last.
				if(isTop>position || (isTop>0 && isTop==photoClientList.size()+photoServerList.size())){
					isTop--;
				}
				notifyDataSetChanged();
			}else if(position<photoClientList.size()+photoServerList.size()){//删除服务器路径图片
				int index=position-photoClientList.size();
				photoServerList.remove(index);
				// Same shift as for a local photo, checked against the combined count after
				// removal.
				if(isTop>position || (isTop>0 && isTop==photoClientList.size()+photoServerList.size())){
					isTop--;
				}
				notifyDataSetChanged();
			}
		}
		
	}
	/**
	 * A value outside the photo positions, such as the add tile's, shows no mark, since that
	 * branch always hides it.
	 */
	public void setIsTop(int top){
		isTop=top;
	}
	public int getIsTop() {
		return isTop;
	}
}
