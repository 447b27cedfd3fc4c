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

import java.util.ArrayList;

/**
 * 二级类别
 */
public class SecondProductTypeActivity extends Activity implements
		View.OnClickListener {
	private ImageView secondReturnImg;
	private TextView secondTitleTxt;// 标题
	private TextView secondComplete;// 完成
	private GridView secondGridView;

	private ArrayList<ProductType> productTypes;
	private MyAdapter adapter;
	// 1.搜索数据
	private String filterType = "";
	/**
	 * Not read by this screen; it is only forwarded so that the third level can pick its target
	 * search screen.
	 */
	private String where;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_type_second);
		initView();
	}

	private void initView() {
		secondReturnImg = (ImageView) findViewById(R.id.second_imgReturn);
		secondTitleTxt = (TextView) findViewById(R.id.second_txtTitle);
		secondComplete = (TextView) findViewById(R.id.second_txtComplete);
		secondGridView = (GridView) findViewById(R.id.second_typeGrid);
		secondReturnImg.setOnClickListener(this);
		// 获取id
		Intent intent = this.getIntent();
		filterType = intent.getStringExtra("filterType");
		where=getIntent().getStringExtra("where");

		// 获取第二级类别
		ToDoDatabaseHelper dbHelper = new ToDoDatabaseHelper(this);
		// The list is loaded synchronously during creation and the helper is closed at once;
		// productTypes is never reloaded afterwards.
		dbHelper.open();
		productTypes = dbHelper.queryLevelType(intent.getStringExtra("id"));
		dbHelper.close();
		adapter = new MyAdapter();
		secondGridView.setAdapter(adapter);
		secondGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {

				// A missing filterType is null, which fails this check and leads to the
				// third-level branch.
				if ("1".equals(filterType)) {
					// 搜索
					ProductType productType = productTypes.get(position);
					Intent intent = new Intent();
					intent.setClass(SecondProductTypeActivity.this,SearchActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("proTypeId",productType.getId());
					intent.putExtras(bundle);

					// 设置启动模式
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

					startActivity(intent);
					// Finishing removes this level, so Back from the search screen does not return
					// here.
					finish();
				} else {
					ProductType productType = productTypes.get(position);
					Intent intent=new Intent(SecondProductTypeActivity.this, ThirdProductTypeActivity.class);
					// Appending "" turns the id into a String, which the third level reads as
					// "typeId".
					intent.putExtra("typeId", productType.getId()+"");
					intent.putExtra("where",where);
					startActivity(intent);
				}

			}
		});
	}

	/**
	 * getItem returns null and getItemId returns 0, so the click handler indexes productTypes by
	 * position directly.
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
			// Views are inflated only when convertView is null, and the holder is cached in the
			// view's tag so recycled rows skip findViewById.
			if (convertView == null) {
				convertView = LayoutInflater.from(SecondProductTypeActivity.this)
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
			// Only the category name is bound to each cell.
			holder.txtTypeName.setText(productType.getProductClassName());
			return convertView;
		}
	}

	static class ViewHolder {
		TextView txtTypeName;
		ImageView imgIcon;
	}

	@Override
	public void onClick(View v) {
		// Compares against the return image by identity, so only that view closes the screen.
		if (v == secondReturnImg) {
			finish();
		}
	}
}
