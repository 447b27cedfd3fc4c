/*
 * Shows cities from the local database in an alphabetically grouped list and returns the tapped
 * one as a "cityinfo" extra with RESULT_OK. cityInfoList is the one shared list: loadCity replaces
 * it on start and on every change to the search text. The adapter, the floating header, the side
 * bar lookup and the click handler all read that list by position. getPositionForSection finds the
 * first row of a letter; it drives side-bar jumps and also decides which rows draw a group letter.
 */
package com.torviria.weishang.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.CityInfo;
import com.torviria.weishang.common.SideBar;
import com.torviria.weishang.db.ToDoDatabaseHelper;

import java.util.ArrayList;

/**
 * ClassName: PlaceCityActivity
 * <p>
 * Description: 选择城市。城市取自本地数据库，按首字母分组，右侧字母条可快速定位，
 * 输入框按名称查找；选中后以"cityinfo"(CityInfo)返回给调用者
 * </p>
 */
public class PlaceCityActivity extends Activity {

	private TextView imgReturn;
	private EditText txtInputCity;
	private ListView cityList;
	private TextView titleCatalog;
	private SideBar sideBar;

	/**
	 * loadCity replaces this list wholesale rather than editing it, so positions always refer to
	 * the latest query result.
	 */
	private ArrayList<CityInfo> cityInfoList;
	private CityAdapter cityAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_placecity);
		init();
		loadCity(null);
	}

	/**
	 * 初始化控件
	 */
	private void init() {
		imgReturn = (TextView) findViewById(R.id.imgReturn);
		imgReturn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// 不选择城市返回，调用者收到的data为null
				finish();
				overridePendingTransition(R.anim.anim_infromleft,
						R.anim.anim_outtoright);
			}
		});

		titleCatalog = (TextView) findViewById(R.id.title_layout_catalog);
		cityList = (ListView) findViewById(R.id.cityList);
		cityAdapter = new CityAdapter();
		cityInfoList = new ArrayList<CityInfo>();
		cityList.setAdapter(cityAdapter);
		cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("cityinfo", cityInfoList.get(position));
				setResult(RESULT_OK, intent);
				finish();
				overridePendingTransition(R.anim.anim_infromleft,
						R.anim.anim_outtoright);
			}
		});
		// 悬停的标题显示第一个可见城市的首字母
		cityList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Skips the update when the list is empty (firstVisibleItem 0, size 0) or shorter
				// than the reported position.
				if (firstVisibleItem < cityInfoList.size()) {
					titleCatalog.setText(cityInfoList.get(firstVisibleItem)
							.getSortLetters());
				}
			}
		});

		sideBar = (SideBar) findViewById(R.id.sidrbar);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String letter) {
				// 没有该字母开头的城市时列表不动
				int position = getPositionForSection(letter.charAt(0));
				if (position != -1) {
					cityList.setSelection(position);
				}
			}
		});

		// 按城市名称查找，清空输入后显示全部城市
		txtInputCity = (EditText) findViewById(R.id.txtInputCity);
		txtInputCity.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String key = s.toString().trim();
				// A key that is blank after trimming, such as "  ", counts as no filter and
				// reloads the full list.
				loadCity(key.length() > 0 ? key : null);
			}
		});
	}

	/**
	 * 从数据库读取城市，key为null时读取全部
	 */
	private void loadCity(String key) {
		ToDoDatabaseHelper tddbh = new ToDoDatabaseHelper(this);
		tddbh.open();
		// The database is opened and closed around each query, so every keystroke costs one open,
		// query and close.
		cityInfoList = key == null ? tddbh.queryCity() : tddbh.queryCity(key);
		tddbh.close();
		cityAdapter.notifyDataSetChanged();
		// After each reload the floating header is reset to the first row's letter, or to empty
		// text when nothing matched.
		titleCatalog.setText(cityInfoList.size() > 0 ? cityInfoList.get(0)
				.getSortLetters() : "");
	}

	/**
	 * 某个首字母的第一个城市的位置，没有时返回-1
	 */
	private int getPositionForSection(int section) {
		// Linear scan in list order, where the first match wins. For the list [A, A, B] and
		// section 'B' it returns 2. Grouping therefore depends on the query returning cities
		// ordered by sort letter.
		for (int i = 0; i < cityInfoList.size(); i++) {
			String sortStr = cityInfoList.get(i).getSortLetters();
			// The sort letter is uppercased and then compared as a char code, so callers must pass
			// an uppercase character.
			if (sortStr.toUpperCase().charAt(0) == section) {
				return i;
			}
		}
		return -1;
	}

	class CityAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return cityInfoList.size();
		}

		@Override
		public Object getItem(int position) {
			return cityInfoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(PlaceCityActivity.this)
						.inflate(R.layout.activity_listview_city, null);
				holder = new ViewHolder();
				holder.txtCityName = (TextView) convertView
						.findViewById(R.id.txtCityName);
				holder.tvLetter = (TextView) convertView
						.findViewById(R.id.catalog);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			CityInfo cityInfo = cityInfoList.get(position);
			// 每组的第一个城市显示首字母
			int section = cityInfo.getSortLetters().toUpperCase().charAt(0);
			if (position == getPositionForSection(section)) {
				holder.tvLetter.setVisibility(View.VISIBLE);
				holder.tvLetter.setText(cityInfo.getSortLetters());
			} else {
				holder.tvLetter.setVisibility(View.GONE);
			}
			holder.txtCityName.setText(cityInfo.getAreaName());
			return convertView;
		}
	}

	static class ViewHolder {
		TextView txtCityName;
		TextView tvLetter;
	}
}
