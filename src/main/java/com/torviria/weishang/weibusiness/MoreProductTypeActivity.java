/*
 * Shows a two-level product category browser backed by the local database: a list of top-level
 * types and a grid of the selected type's children. onCreate loads the top-level list and the
 * children of its first entry before any view is built, so initListView and initGridView find
 * their data ready. Tapping a list row re-queries the children and rebuilds the grid. Tapping a
 * grid cell opens ProductTypeListActivity with the parent's name and id, the child's id and the
 * child's position among its siblings. The database is opened and closed around each group of
 * queries rather than held open.
 */
package com.torviria.weishang.weibusiness;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.ProductType;
import com.torviria.weishang.db.ToDoDatabaseHelper;
import com.torviria.weishang.weibusiness.adapter.MoreProductTypeAdapter;
import com.torviria.weishang.weibusiness.adapter.MoreProductTypeGridAdapter;

import java.util.ArrayList;

/**
 * 更多二级分类
 *
 */
public class MoreProductTypeActivity extends Activity  implements View.OnClickListener {

	private ListView  moreProductTypeListView;
	private GridView moreProductTypeGrideView;
	private TextView backTxt;
	private MoreProductTypeAdapter adapter;
	private MoreProductTypeGridAdapter typeAdapter;
	private ArrayList<ProductType> firstProductTypeList = null;
	private ArrayList<ProductType> secondProductTypeList = null;
	/**
	 * Built at field initialisation with the activity as context; each use brackets its queries
	 * with open() and close().
	 */
	private ToDoDatabaseHelper tddb = new ToDoDatabaseHelper(this);
	private String firstTypeId="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_product_type);
		firstProductTypeList = new ArrayList<ProductType>();
		tddb.open();
		// Passing null asks for the top level here, while the grid handler passes a parent id to
		// get that parent's children.
		firstProductTypeList = tddb.queryLevelType(null);
		// The grid starts with the children of the first top-level entry, matching the row that
		// initListView highlights with setSelectItem(0).
		secondProductTypeList = tddb.queryproductTypeById(firstProductTypeList.get(0).getId());
		tddb.close();
		initView();
		initListView();
		initGridView();
	}

	private void initView() {
		backTxt = (TextView)findViewById(R.id.head_back_title);
		backTxt.setOnClickListener(this);
		moreProductTypeListView = (ListView)findViewById(R.id.more_product_type_listview);
		moreProductTypeGrideView = (GridView)findViewById(R.id.more_product_type_gird_view);

		moreProductTypeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				adapter.setSelectItem(position);
				// Invalidating makes the list redraw its rows so the highlight moves from the old
				// row to the tapped one.
				adapter.notifyDataSetInvalidated();
				ListView listview = (ListView)parent;
				ProductType type = (ProductType) listview.getItemAtPosition(position);
				firstTypeId = type.getId();

				tddb.open();
				secondProductTypeList = tddb.queryproductTypeById(type.getId());
				tddb.close();	
				// A fresh grid adapter is built for the new child list instead of the old adapter
				// being updated.
				initGridView();
			}
		});

		moreProductTypeGrideView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				GridView gv = (GridView)parent;
				ProductType type = (ProductType) gv.getItemAtPosition(position);
				Intent intent = new Intent(MoreProductTypeActivity.this,ProductTypeListActivity.class);
				ProductType productType;
				tddb.open();
				productType = tddb.getProductById(type.getParentId());
				// The next screen highlights by position in its own list, ordered by create_time
				// desc, so the position is counted there rather than in this unordered grid.
				ArrayList<ProductType> listed = tddb.queryLevelType(type.getParentId());
				tddb.close();
				// If no sibling id matches, position keeps the grid index; e.g. a child shown
				// third in the grid but newest by create time is sent as position 0.
				for(int i=0;i<listed.size();i++){
					if(listed.get(i).getId().equals(type.getId())) position=i;
				}
				// productType was looked up by the tapped child's parent id, so the name sent is
				// the parent's.
				intent.putExtra("typename",productType.getProductClassName());  //typename  分类名		
				intent.putExtra("typeId",type.getParentId());  //父级typeId
				intent.putExtra("id",type.getId());
				intent.putExtra("position",position);
				startActivity(intent);
			}
		});
	}

	private void initListView() {
		adapter = new MoreProductTypeAdapter(MoreProductTypeActivity.this, firstProductTypeList);
		moreProductTypeListView.setAdapter(adapter);
		adapter.setSelectItem(0);
		adapter.notifyDataSetChanged();
	}

	private void initGridView() {
		typeAdapter = new MoreProductTypeGridAdapter(MoreProductTypeActivity.this, secondProductTypeList);
		moreProductTypeGrideView.setAdapter(typeAdapter);
		typeAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		if (v==backTxt) {
			finish();
		}
	}

}
