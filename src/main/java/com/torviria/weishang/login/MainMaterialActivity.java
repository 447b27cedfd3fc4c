/*
 * Lists the top-level product types from the local database and opens a detail screen for the type
 * the user taps. A SerializableMap of selections travels with each step. It comes from the
 * launching intent or a later new intent, goes to MainMaterialDetailActivity through
 * startActivityForResult, and is replaced by the map that screen returns. The "from" extra sets
 * extra behavior: from PersonalInfoActivity a complete button sends the map back, and from
 * AddMaterialActivity only the title changes.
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
import com.torviria.weishang.myweishop.PersonalInfoActivity;
import com.torviria.weishang.net.HttpUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class MainMaterialActivity extends Activity {

	private ListView typeList;
	private ArrayList<ProductType> productTypes;
	private TextView imgReturn;
	private TextView txtTitle;
	private TextView txtComplete;
	private SerializableMap selectedmap;
	private String from;
	/**
	 * Request code for the detail screen, matched in onActivityResult.
	 */
	private final int FROMMAINMATERIALDETAIL=1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mainmaterial);
		init();
		initListView();
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(intent!=null&& intent.getSerializableExtra("selectedmap")!=null){
			selectedmap = (SerializableMap) intent.getSerializableExtra("selectedmap");
		}
	};

	private void init() {
		txtTitle=(TextView) findViewById(R.id.txtTitle);
		Intent intent = getIntent();
		if(intent.getSerializableExtra("selectedmap")!=null){
			selectedmap = (SerializableMap) intent.getSerializableExtra("selectedmap");
		}else{
			// An empty map stands in when none is passed, so later steps can forward it without
			// null checks.
			selectedmap=new SerializableMap();
		}
		// The caller must supply "from"; getStringExtra returns null when it is absent, and the
		// equals call below would then throw.
		from = intent.getStringExtra("from");
		if(from.equals("PersonalInfoActivity")){
			txtComplete=(TextView) findViewById(R.id.txtComplete);
			txtComplete.setVisibility(View.VISIBLE);
			txtComplete.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {

					Intent intent = new Intent();
					intent.setClass(MainMaterialActivity.this, PersonalInfoActivity.class);
					Bundle bundle=new Bundle();
					bundle.putSerializable("selectedmap", selectedmap);
					intent.putExtras(bundle);
					// With CLEAR_TOP and SINGLE_TOP together, an existing PersonalInfoActivity in
					// the task has the activities above it finished and gets this intent through
					// onNewIntent instead of being recreated.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					overridePendingTransition(R.anim.anim_infromleft, R.anim.anim_outtoright);
				}
			});
		}else if(from.equals("AddMaterialActivity")){
			txtTitle.setText("商品类别");
		}
		imgReturn = (TextView) findViewById(R.id.imgReturn);
		imgReturn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				finish();
				overridePendingTransition(R.anim.anim_infromleft, R.anim.anim_outtoright);
			}
		});
	}

	private void initListView() {
		// The database is opened, queried and closed before the adapter is set, so the list stays
		// fixed for the life of this screen.
		ToDoDatabaseHelper tddbh=new ToDoDatabaseHelper(this);
		tddbh.open();
		productTypes=tddbh.queryFristType();
		tddbh.close();
		typeList = (ListView) findViewById(R.id.typeList);
		typeList.setAdapter(new MyAdapter());
		typeList.setOnItemClickListener(new OnItemClickListener() {
			

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent intent=new Intent();
				intent.setClass(MainMaterialActivity.this,MainMaterialDetailActivity.class);
				// The tapped position indexes productTypes directly, because the adapter shows
				// that list in the same order.
				intent.putExtra("id", productTypes.get(arg2).getId());
				intent.putExtra("name", productTypes.get(arg2).getProductClassName());
				intent.putExtra("from", from);
				Bundle bundle=new Bundle();
				bundle.putSerializable("selectedmap", selectedmap);
				intent.putExtras(bundle);
				startActivityForResult(intent, FROMMAINMATERIALDETAIL);
				overridePendingTransition(R.anim.anim_infromright, R.anim.anim_outtoleft);
			}
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any returned intent replaces the map, whatever the resultCode.
		if(requestCode==FROMMAINMATERIALDETAIL&&data!=null){
			selectedmap = (SerializableMap) data.getSerializableExtra("selectedmap");
		}
	}
	/**
	 * getItem and getItemId return null and 0; the click listener reads productTypes by position
	 * instead.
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

			ViewHolder holder;
			// Reuses recycled rows, keeping their child views in a ViewHolder in the tag so
			// findViewById runs only when a row is first inflated.
			if (convertView == null) {
				convertView = LayoutInflater.from(MainMaterialActivity.this)
						.inflate(R.layout.activity_listview_type_item1, null);
				holder = new ViewHolder();
				holder.txtTypeName = (TextView) convertView
						.findViewById(R.id.txtTypeName);
				holder.txtDetial = (TextView) convertView
						.findViewById(R.id.txtDetial);
				holder.imgLogo = (ImageView) convertView
						.findViewById(R.id.imgLogo);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ProductType productType = productTypes.get(position);

			holder.txtTypeName.setText(productType.getProductClassName());
			holder.txtDetial.setText(productType.getDetial());
			// The logo field holds a path, and imgHost is prefixed to it before ImageLoader loads
			// it into the row.
			ImageLoader.getInstance().
			displayImage(HttpUtil.imgHost + productType.getLogo(),
					holder.imgLogo);
			return convertView;
		}
	}

	static class ViewHolder {

		TextView txtTypeName;
		TextView txtDetial;
		ImageView imgLogo;
	}
}
