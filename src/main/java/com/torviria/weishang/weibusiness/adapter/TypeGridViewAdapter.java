/*
 * Feeds the home screen's first-level type grid from a list of ProductType. getCount caps the grid
 * at eight cells. getView binds either a type's logo and name or the fixed "more" cell at
 * MORE_POSITION. Images load asynchronously through ImageLoader with one shared set of options.
 * The list is held rather than copied, and it is read on every call.
 */
package com.torviria.weishang.weibusiness.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.ProductType;
import com.torviria.weishang.net.HttpUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 首页的一级分类格子：前七格是分类的图标和名称，第八格（位置 7）是“更多”，打开全部分类。
 */
public class TypeGridViewAdapter extends BaseAdapter {

	/** “更多”所在的位置 */
	public static final int MORE_POSITION = 7;

	private Context context;
	private LayoutInflater inflater;
	private ArrayList<ProductType> typeList;
	/**
	 * Built once in the constructor. The type placeholder stands in while an image loads, for an
	 * empty address and when loading fails.
	 */
	private DisplayImageOptions options;

	public TypeGridViewAdapter(Context context, ArrayList<ProductType> typeList) {
		this.context = context;
		this.typeList = typeList;
		this.inflater = LayoutInflater.from(context);

		// 使用DisplayImageOptions.Builder()创建DisplayImageOptions
		options = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.resetViewBeforeLoading(true)
				.showImageForEmptyUri(R.drawable.pro_type_img)
				.showImageOnLoading(R.drawable.pro_type_img)
				.showImageOnFail(R.drawable.pro_type_img)
				.build();
	}

	/**
	 * For example, 3 types give 3 cells, and 7 types give 8, the eighth being "more". With 12
	 * types there are still 8 cells, and types 7 to 11 are never shown.
	 */
	@Override
	public int getCount() {
		// With seven types or more the grid shows seven of them and "more"; with fewer, only the
		// types, since "more" belongs at position 7.
		return typeList.size() < MORE_POSITION ? typeList.size() : MORE_POSITION + 1;
	}

	@Override
	public Object getItem(int position) {
		// The "more" cell has no type.
		return position == MORE_POSITION ? null : typeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it carries no information about the type.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Cells are recycled; the holder saves the findViewById lookups when a cell is reused.
		if (convertView == null) {
			// Inflated with no parent, so layout params on the root of gridview_type are not
			// applied.
			convertView = inflater.inflate(R.layout.gridview_type, null);
			holder = new ViewHolder();
			holder.imgType = (ImageView) convertView.findViewById(R.id.imgType);
			holder.txtType = (TextView) convertView.findViewById(R.id.txtType);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (position == MORE_POSITION) {
			// A recycled cell may still be loading a logo: cancel it before showing "more".
			ImageLoader.getInstance().cancelDisplayTask(holder.imgType);
			holder.imgType.setImageResource(R.drawable.more);
			holder.txtType.setText("更多");
		} else {
			// Only reached for positions below 7, which getCount keeps within the list.
			ProductType productType = typeList.get(position);
			// The logo is a path relative to HttpUtil.imgHost.
			ImageLoader.getInstance().displayImage(HttpUtil.imgHost + productType.getLogo(),
					holder.imgType, options);
			holder.txtType.setText(productType.getProductClassName());
		}
		return convertView;
	}

	private static class ViewHolder {
		private ImageView imgType;
		private TextView txtType;
	}
}
