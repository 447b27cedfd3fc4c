/*
 * Lists the child categories of one category, read from the local database by the "id" extra, in
 * one of two modes chosen by the "from" extra. In multi-select mode a tap toggles the child's id
 * in selectedmap, and the row icon follows the map. Leaving hands the map back as a RESULT_OK
 * result; for the two recognised sources, a visible complete button sends the map straight to that
 * screen instead. When from is "AddMaterialActivity", each tap drills down one level until it
 * reaches a category with no children, and that single ProductType goes to AddMaterialActivity.
 */
package com.torviria.weishang.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.ProductType;
import com.torviria.weishang.bean.SerializableMap;
import com.torviria.weishang.db.ToDoDatabaseHelper;
import com.torviria.weishang.myweishop.AddMaterialActivity;
import com.torviria.weishang.myweishop.PersonalInfoActivity;

import java.util.ArrayList;

/**
 * ClassName: MainMaterialDetailActivity
 * <p>
 * Description: 主营范围的子分类。由MainMaterialActivity打开，带"id"(一级分类id)、"name"、"from"
 * 和"selectedmap"。点击子分类选中或取消（selectedmap：子分类id -> 名称）；
 * 返回时把selectedmap作为结果交回MainMaterialActivity，
 * "完成"把selectedmap直接交给来源界面（品牌认证或个人资料）的onNewIntent。
 * 来源为AddMaterialActivity时只选一个分类：点击有子分类的行打开其子分类，点击最末一级的行即以"ProductType"
 * 交给AddMaterialActivity的onNewIntent。
 * </p>
 */
public class MainMaterialDetailActivity extends Activity {

	private ListView typeList;
	private TextView imgReturn;
	private TextView txtTitle;
	private TextView txtComplete;
	private ArrayList<ProductType> productTypes;
	/**
	 * Maps a child category id to its display name. It starts from the caller's map so earlier
	 * choices stay selected, or it starts empty when no map was passed.
	 */
	private SerializableMap selectedmap;
	/**
	 * Only the exact strings compared below change behaviour. Any other value, or null, gives
	 * plain multi-select with no complete button.
	 */
	private String from;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mainmaterial);
		init();
		initListView();
	}

	private void init() {
		Intent intent = getIntent();
		from = intent.getStringExtra("from");
		selectedmap = (SerializableMap) intent.getSerializableExtra("selectedmap");
		// A missing extra gives an empty map, so the toggle and back code never meet null.
		if (selectedmap == null) {
			selectedmap = new SerializableMap();
		}

		txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtTitle.setText(intent.getStringExtra("name"));

		imgReturn = (TextView) findViewById(R.id.imgReturn);
		imgReturn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				back();
			}
		});

		// 品牌认证和个人资料可以在这里直接完成选择
		final Class<?> target = "RegisterShopAcitivity".equals(from) ? RegisterShopAcitivity.class
				: "PersonalInfoActivity".equals(from) ? PersonalInfoActivity.class : null;
		if (target != null) {
			txtComplete = (TextView) findViewById(R.id.txtComplete);
			txtComplete.setVisibility(View.VISIBLE);
			txtComplete.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(MainMaterialDetailActivity.this, target);
					Bundle bundle = new Bundle();
					bundle.putSerializable("selectedmap", selectedmap);
					intent.putExtras(bundle);
					// 回到已有的来源界面（由onNewIntent接收），其上的选择界面一并关闭
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					overridePendingTransition(R.anim.anim_infromleft, R.anim.anim_outtoright);
				}
			});
		}
	}

	private void initListView() {
		ToDoDatabaseHelper tddbh = new ToDoDatabaseHelper(this);
		tddbh.open();
		// Loaded once from the "id" extra. Taps change only selectedmap, never productTypes.
		productTypes = tddbh.queryLevelType(getIntent().getStringExtra("id"));
		tddbh.close();
		typeList = (ListView) findViewById(R.id.typeList);
		final MyAdapter adapter = new MyAdapter();
		typeList.setAdapter(adapter);
		typeList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				ProductType productType = productTypes.get(arg2);
				if ("AddMaterialActivity".equals(from)) {
					ToDoDatabaseHelper db = new ToDoDatabaseHelper(MainMaterialDetailActivity.this);
					db.open();
					// A second database query on each tap decides whether the tapped category is a
					// leaf: an empty child list means it is the last level.
					boolean hasChildren = !db.queryLevelType(productType.getId()).isEmpty();
					db.close();
					if (hasChildren) {
						// 商品归到最末一级分类：有子分类时打开子分类
						Intent intent = new Intent(MainMaterialDetailActivity.this,
								MainMaterialDetailActivity.class);
						intent.putExtra("id", productType.getId());
						intent.putExtra("name", productType.getProductClassName());
						// from is passed on so the next level keeps the single-choice drill-down.
						// No selectedmap is passed to it.
						intent.putExtra("from", from);
						startActivity(intent);
						overridePendingTransition(R.anim.anim_infromright, R.anim.anim_outtoleft);
						return;
					}
					// 商品只属于一个分类，选中即返回
					Intent intent = new Intent(MainMaterialDetailActivity.this,
							AddMaterialActivity.class);
					intent.putExtra("ProductType", productType);
					// The flags also close every nested detail screen opened during the
					// drill-down, because they all sit above AddMaterialActivity.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					overridePendingTransition(R.anim.anim_infromleft, R.anim.anim_outtoright);
					return;
				}
				// A second tap on the same row removes the id, so the map never holds duplicates.
				// notifyDataSetChanged then redraws the icons from the map.
				if (selectedmap.getMap().containsKey(productType.getId())) {
					selectedmap.getMap().remove(productType.getId());
				} else {
					selectedmap.getMap().put(productType.getId(),
							productType.getProductClassName());
				}
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * The system back key goes through back(), so the selection is returned rather than dropped by
	 * the default finish.
	 */
	@Override
	public void onBackPressed() {
		back();
	}

	/**
	 * 返回主营范围列表，带回已选择的分类
	 */
	private void back() {
		// Always returns RESULT_OK with the whole current map, even when nothing was toggled. The
		// caller reads it under the same "selectedmap" key it sent.
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putSerializable("selectedmap", selectedmap);
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
		overridePendingTransition(R.anim.anim_infromleft, R.anim.anim_outtoright);
	}

	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return productTypes.size();
		}

		@Override
		public Object getItem(int arg0) {
			return productTypes.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(MainMaterialDetailActivity.this)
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
			holder.txtTypeName.setText(productType.getProductClassName());
			// In drill-down mode every row shows the arrow icon because nothing is selected.
			// Otherwise the icon reflects membership in selectedmap; it is set on every bind so
			// recycled rows do not keep a stale state.
			if ("AddMaterialActivity".equals(from)) {
				holder.imgIcon.setImageResource(R.drawable.right_more);
			} else if (selectedmap.getMap().containsKey(productType.getId())) {
				holder.imgIcon.setImageResource(R.drawable.selected_mainm);
			} else {
				holder.imgIcon.setImageResource(R.drawable.unselected_mainm);
			}
			return convertView;
		}
	}

	static class ViewHolder {
		TextView txtTypeName;
		ImageView imgIcon;
	}
}
