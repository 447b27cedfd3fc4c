/*
 * Lists first-level product types by name and highlights at most one row. The highlighted position
 * is held in selectItem, which starts at -1 so no row matches; setSelectItem changes it, and
 * getView paints the matching row with list_selector and every other row with list_default.
 */
package com.torviria.weishang.weibusiness.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.ProductType;

import java.util.ArrayList;

public class MoreProductTypeAdapter extends BaseAdapter{

	private LayoutInflater inflater ;
	private Context context ;
	private ArrayList<ProductType> firstProductTypeList;
	//设置背景颜色
	private int selectItem = -1;
	
	public MoreProductTypeAdapter(Context context,
			ArrayList<ProductType> firstProductTypeList) {
		this.context = context ;
		this.inflater = LayoutInflater.from(context);
		this.firstProductTypeList = firstProductTypeList;
	}

	@Override
	public int getCount() {
		return firstProductTypeList.size();
	}

	@Override
	public Object getItem(int position) {
		return firstProductTypeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder ;
		// Rows are recycled; a reused row gets its holder back from its tag.
		if(convertView == null){
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.activity_more_product_type_item, null);
			holder.firstTypeTxt = (TextView) convertView.findViewById(R.id.firt_type_tv);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		holder.firstTypeTxt.setText(firstProductTypeList.get(position).getProductClassName());
		
		// Both branches set a background, so a recycled row that was highlighted before loses its
		// highlight when it is bound to another position.
		if(position == selectItem){
			convertView.setBackgroundResource(R.drawable.list_selector);
		}else{
			convertView.setBackgroundResource(R.drawable.list_default);
		}
		return convertView;
	}

	
	/**
	 * Only stores the position; rows repaint the next time the list view calls getView, for
	 * example after the caller calls notifyDataSetChanged.
	 */
	public void setSelectItem(int selectItem) {
		this.selectItem = selectItem;
	}



	private class ViewHolder{
		private TextView firstTypeTxt;
	}
}
