/*
 * The last level of the category picker: it loads the child categories of the "typeId" extra from
 * the local database and shows them in a grid. Tapping an item passes its id as "proTypeId" to a
 * search screen. That screen is ShopSearchActivity when the "where" extra is "shopSearch" and
 * SearchActivity otherwise. The launch uses clear-top and single-top flags, so an existing
 * instance of the target is reused, and this screen then finishes. The grid adapter binds only
 * category names, using the same row layout and view-holder approach as the second level.
 */
package com.torviria.weishang.weibusiness;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.ProductType;
import com.torviria.weishang.db.ToDoDatabaseHelper;
import com.torviria.weishang.myweishop.ShopSearchActivity;

import java.util.ArrayList;

/**
 * 第三级类别
 */
public class ThirdProductTypeActivity extends Activity implements
		View.OnClickListener {
	private ImageView thirdReturnImg;
	private TextView thirdTitleTxt;// 标题
	private TextView thirdComplete;// 完成
	private GridView thirdGridView;
	private ArrayList<ProductType> productTypes;
	private MyAdapter adapter;
	/**
	 * Chooses the destination search screen; it arrives here from the second level, which forwards
	 * it unchanged.
	 */
	private String where;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_type_third);
		initView();
	}

	private void initView() {
		thirdReturnImg = (ImageView) findViewById(R.id.third_imgReturn);
		thirdTitleTxt = (TextView) findViewById(R.id.third_txtTitle);
		thirdComplete = (TextView) findViewById(R.id.third_txtComplete);
		thirdGridView = (GridView) findViewById(R.id.third_typeGrid);

		thirdReturnImg.setOnClickListener(this);
		// 获取typeId
		Intent intent = this.getIntent();
		where = intent.getStringExtra("where");
		// 获取第三级类别
		ToDoDatabaseHelper dbHelper = new ToDoDatabaseHelper(this);
		// The database is opened, queried once and closed during creation, so the grid shows a
		// fixed snapshot.
		dbHelper.open();
		productTypes = dbHelper.queryLevelType(intent.getStringExtra("typeId"));
		dbHelper.close();
		adapter = new MyAdapter();
		thirdGridView.setAdapter(adapter);
		thirdGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long arg3) {
				// 搜索
				ProductType productType = productTypes.get(position);
				Intent intent = new Intent();
				// The null check sends a missing "where" to SearchActivity instead of failing.
				if (where!=null&&where.equals("shopSearch")) {
					intent.setClass(ThirdProductTypeActivity.this,ShopSearchActivity.class);
				} else {
					intent.setClass(ThirdProductTypeActivity.this,SearchActivity.class);
				}
				Bundle bundle = new Bundle();
				// Uses the same "proTypeId" key as the second level's direct search, so either
				// search screen reads the category in one way.
				bundle.putString("proTypeId",	productType.getId());
				intent.putExtras(bundle);
				// 设置启动模式
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				// Finishing here keeps this level off the back stack even when no earlier instance
				// of the target existed.
				finish();

			}
		});
	}

	@Override
	public void onClick(View v) {
		// 返回
		if (v == thirdReturnImg) {
			finish();
		}
	}

	/**
	 * Positions map one-to-one onto productTypes; getItem and getItemId return placeholders, so
	 * callers index the list themselves.
	 */
	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return productTypes.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Inflates a row only when there is nothing to recycle and keeps its holder in the tag
			// for reuse.
			if (convertView == null) {
				convertView = LayoutInflater.from(ThirdProductTypeActivity.this)
						.inflate(R.layout.listview_type_item2, null);
				holder = new ViewHolder();
				holder.txtTypeName = (TextView) convertView
						.findViewById(R.id.txtTypeName);
				holder.imgIcon = (ImageView) convertView
						.findViewById(R.id.imgIcon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ProductType productType = productTypes.get(position);
			// Only the name is written; each cell shows productClassName for its position.
			holder.txtTypeName.setText(productType.getProductClassName());
			return convertView;
		}
	}

	static class ViewHolder {
		TextView txtTypeName;
		ImageView imgIcon;
	}
}
