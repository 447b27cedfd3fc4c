/*
 * Serves one of two lists to a filter list view, chosen by the type string given at construction:
 * "1" selects the city list, any other value the product type list. The count, the items and the
 * rows all test type the same way, so only the chosen list is ever read. Each row is a single text
 * view showing a name, with the matching id stored as that text view's tag for a click handler to
 * read back.
 */
package com.torviria.weishang.weibusiness.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.CityInfo;
import com.torviria.weishang.bean.ProductType;

import java.util.ArrayList;

public class FilterAdapter extends BaseAdapter{

	private LayoutInflater inflater;
	//城市列表
	private ArrayList<CityInfo> cityInfoList ;
	//产品类型列表
	private ArrayList<ProductType> typeList;
	//区分是城市还是产品类型
	private String type;
	private Context context;
	
	public FilterAdapter(Context context,ArrayList<CityInfo> cityInfoList,
			ArrayList<ProductType> typeList,String type) {
		this.context = context ;
		this.cityInfoList = cityInfoList;
		this.typeList = typeList;
		this.type = type;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return  type == "1" ? cityInfoList.size() : typeList.size();
	}

	@Override
	public Object getItem(int position) {
		return  type == "1" ? cityInfoList.get(position) : typeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertview, ViewGroup arg2) {
		ViewHolder holder ;
		// A row is inflated only when no recycled view is passed in; a recycled row brings its
		// holder back from its tag.
		if(convertview == null){
			convertview = inflater.inflate(R.layout.activity_filter_item, null);
			holder = new ViewHolder();
			holder.filterItemTxt = (TextView)  convertview.findViewById(R.id.filter_item_tv); 
			convertview.setTag(holder);
		}else{
			holder = (ViewHolder) convertview.getTag();
		}
		
		
			//如果是1说明是城市列表
			if(type == "1"){
				holder.filterItemTxt.setText(cityInfoList.get(position).getAreaName());
				// The text view's tag carries the city id, so a click handler can get the id from
				// the clicked view rather than from the position.
				holder.filterItemTxt.setTag(cityInfoList.get(position).getId());
			}else{
				holder.filterItemTxt.setText(typeList.get(position).getProductClassName());
				// Same as for cities, with the product type id as the tag.
				holder.filterItemTxt.setTag(typeList.get(position).getId());
			}
		
		
		return convertview;
	}

	private class ViewHolder {
		private TextView filterItemTxt;
		
	}

}
