/*
 * Fills a grid of second-level product types from a ProductType list and highlights at most one
 * cell. The highlighted index is kept in selectedPosition, which getView compares with each
 * position to choose red or black text.
 */
package com.torviria.weishang.weibusiness.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.ProductType;

import java.util.ArrayList;

public class SecondTypeGridViewAdapter extends BaseAdapter {

	private static class ViewHolder {
		private TextView proTypeTv;
	}

	private LayoutInflater inflater;
	private Context context;
	private ArrayList<ProductType> productTypeList;
	/**
	 * -1 matches no position, so nothing is highlighted until setSelectedPosition is called.
	 */
	private int selectedPosition = -1;
	private Resources resources;

	public SecondTypeGridViewAdapter(Context context, ArrayList<ProductType> productTypeList) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.productTypeList = productTypeList;
		resources=context.getResources();
	}

	@Override
	public int getCount() {
		return productTypeList.size();
	}

	@Override
	public Object getItem(int position) {
		return productTypeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.activity_product_type_gridview_item, null);
			

			holder.proTypeTv = (TextView) convertView.findViewById(R.id.product_type_gridview_type_tv);


			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.proTypeTv.setText(productTypeList.get(position).getProductClassName());
		// The type's id is kept as the text view's tag so it can be read back from the cell's
		// view.
		holder.proTypeTv.setTag(productTypeList.get(position).getId());

		if (position == selectedPosition) {
			holder.proTypeTv.setTextColor(resources.getColor(R.color.red));

		} else {
			holder.proTypeTv.setTextColor(resources.getColor(R.color.black));
		}

		return convertView;
	}

	/**
	 * This only records the index. The grid repaints in the new colours when getView runs again,
	 * for example after the adapter is notified of a data change.
	 */
	public void setSelectedPosition(int position) {

		selectedPosition = position;

	}

}
