/*
 * A multi-select picker over the device's MediaStore images that hands its result back through the
 * static lists in Bimp. On start it empties Bimp's selection and sets the quota to MAX_PHOTO minus
 * Bimp.selectPhotoSize. Each tap adds or removes a path in Bimp.drr together with a thumbnail in
 * Bimp.bmp at the same index, and Bimp.max stays equal to their size. The done button returns
 * RESULT_OK with Bimp as filled, while cancel and the back key empty it and return
 * RESULT_CANCELED.
 */
package com.torviria.weishang.common.selectpic;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torviria.weishang.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 从手机相册中选图，可多选：列出媒体库中的全部图片（新的在前），点一下选中，再点取消。
 * 选中的路径放在 Bimp.drr 中交给调用者；取消或返回键不带回任何图片。
 */
public class SelectPicActivity extends Activity {

	/** 一次发布最多的图片数，含调用者已有的 Bimp.selectPhotoSize 张 */
	public static final int MAX_PHOTO = 6;

	private ArrayList<String> paths;
	private int canSelect;
	private TextView bt;
	private ImageGridAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imagegrid);
		// Clearing here means a previous selection that was never consumed does not carry into
		// this one.
		Bimp.drr.clear();
		Bimp.bmp.clear();
		Bimp.max = 0;
		// A selectPhotoSize of 4 gives canSelect 2. The value is zero or negative when the caller
		// already holds six or more images; every add is then refused and the displayed limit is
		// clamped to 0.
		canSelect = MAX_PHOTO - Bimp.selectPhotoSize;
		paths = queryImages();

		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		bt = (TextView) findViewById(R.id.bt);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
				overridePendingTransition(R.anim.anim_infromleft, R.anim.anim_outtoright);
			}
		});
		showCount();

		GridView gridView = (GridView) findViewById(R.id.gridview);
		adapter = new ImageGridAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path = paths.get(position);
				// A path's index in drr is also its thumbnail's index in bmp, so removing by that
				// index keeps the two lists aligned.
				int at = Bimp.drr.indexOf(path);
				if (at >= 0) {
					Bimp.drr.remove(at);
					Bimp.bmp.remove(at);
					Bimp.max--;
				} else if (Bimp.max >= canSelect) {
					Toast.makeText(SelectPicActivity.this, "最多还能选择" + Math.max(canSelect, 0) + "张图片",
							Toast.LENGTH_SHORT).show();
					return;
				} else {
					// 缩略图取自格子里已显示的图片，尚未显示时为 null
					Drawable shown = ((ImageView) view.findViewById(R.id.image)).getDrawable();
					Bimp.drr.add(path);
					Bimp.bmp.add(shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap() : null);
					Bimp.max++;
				}
				// Redraws the check marks, which getView derives from Bimp.drr, and the counter on
				// the done button.
				adapter.notifyDataSetChanged();
				showCount();
			}
		});
	}

	/** 媒体库中全部图片的路径，新的在前 */
	private ArrayList<String> queryImages() {
		ArrayList<String> list = new ArrayList<String>();
		// Reads only the DATA column, the file path. A null selection returns every image, sorted
		// newest modification first.
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_MODIFIED + " desc");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				list.add(cursor.getString(0));
			}
			cursor.close();
		}
		return list;
	}

	private void showCount() {
		// With two picked out of three allowed, the button reads 完成(2/3).
		bt.setText("完成(" + Bimp.max + "/" + Math.max(canSelect, 0) + ")");
	}

	/** 不带回图片，关闭 */
	private void cancel() {
		Bimp.drr.clear();
		Bimp.bmp.clear();
		Bimp.max = 0;
		setResult(RESULT_CANCELED);
		finish();
		overridePendingTransition(R.anim.anim_infromleft, R.anim.anim_outtoright);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes through cancel, so a partly made selection is discarded and not
		// returned.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancel();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	class ImageGridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return paths.size();
		}

		@Override
		public Object getItem(int position) {
			return paths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Cells are recycled, so the image and the selected mark are set again on every call
			// and never show another path's state.
			if (convertView == null) {
				convertView = LayoutInflater.from(SelectPicActivity.this).inflate(R.layout.gridview_imageitem, null);
			}
			ImageView image = (ImageView) convertView.findViewById(R.id.image);
			ImageView isselected = (ImageView) convertView.findViewById(R.id.isselected);
			String path = paths.get(position);
			ImageLoader.getInstance().displayImage("file://" + path, image);
			isselected.setVisibility(Bimp.drr.contains(path) ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}
}
