/*
 * Fills one page of the emoticon keyboard: each cell shows the bitmap for its key and passes that
 * key to the listener when tapped. Bitmaps are read from assets once per key and kept in a static
 * map shared by every adapter instance, so later pages and later keyboards reuse what was already
 * loaded.
 */
package com.torviria.weishang.common.facekeyboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.torviria.weishang.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 表情键盘一页的表情格子。每个表情以其图片的文件名为键，如 "face0012.png"：图片在
 * assets/face/ 下，第 5 到 8 个字符是它在 R.array.faces 中从 1 起的序号。
 */
public class EmoticonsGridAdapter extends BaseAdapter {

	/** 点击表情时回调，参数为表情的键 */
	public interface KeyClickListener {
		void keyClickedIndex(String key);
	}

	private static final String FACE_DIR = "face/";
	/** 读过的表情图片，按键存放；读不到的存 null */
	private static final Map<String, Bitmap> images = new HashMap<String, Bitmap>();

	private Context context;
	private ArrayList<String> keys;
	private KeyClickListener keyClickListener;

	public EmoticonsGridAdapter(Context context, ArrayList<String> keys, KeyClickListener keyClickListener) {
		this.context = context;
		this.keys = keys;
		this.keyClickListener = keyClickListener;
	}

	@Override
	public int getCount() {
		return keys.size();
	}

	@Override
	public Object getItem(int position) {
		return keys.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A recycled view is reused as is. The image and click listener are set again on every
			// call, so a recycled cell never keeps the previous key.
			convertView = LayoutInflater.from(context).inflate(R.layout.emoticons_item, null);
		}
		final String key = keys.get(position);
		ImageView item = (ImageView) convertView.findViewById(R.id.item);
		item.setImageBitmap(getImage(context, key));
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				keyClickListener.keyClickedIndex(key);
			}
		});
		return convertView;
	}

	/** 第 index 个（从 1 起）表情的键，如 12 得到 "face0012.png" */
	public static String getKey(int index) {
		// Zero-pads to at least four digits: 7 gives "face0007.png" and 12345 gives
		// "face12345.png".
		return String.format("face%04d.png", index);
	}

	/** 键对应的表情图片，读一次后留在内存里；没有这张图片时为 null */
	public static synchronized Bitmap getImage(Context context, String key) {
		// Uses containsKey rather than a null check, so a key whose image could not be read is
		// stored as null and not retried.
		if (!images.containsKey(key)) {
			Bitmap bitmap = null;
			try {
				InputStream in = context.getAssets().open(FACE_DIR + key);
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			images.put(key, bitmap);
		}
		return images.get(key);
	}
}
