/*
 * Shows a ranked grid of products fetched from the server. onCreate starts GetPopularityListTask,
 * which requests JSON on a background thread. Its onPostExecute then runs on the main thread,
 * parses the "datas" array into popularityList and attaches a PopularityAdapter to the grid.
 * Tapping a cell opens MaterialDetailActivity with that product's id. The header's back image
 * closes the screen with a slide animation, and its search text opens SearchMianActivity.
 */
package com.torviria.weishang.weibusiness;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.BaoBeiInfo;
import com.torviria.weishang.myweishop.MaterialDetailActivity;
import com.torviria.weishang.net.HttpUtil;
import com.torviria.weishang.weibusiness.adapter.PopularityAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品人气榜
 */
public class PopularityActivity extends Activity implements View.OnClickListener {

	private GridView popularityGrideview;
	private PopularityAdapter adapter;
	private ImageView backTxt;
	private TextView titleTxt,searchTxt;
	/**
	 * Created once in onCreate and only appended to by parsePopularityJson.
	 */
	private ArrayList<BaoBeiInfo> popularityList;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_popularity_list);
		popularityList = new ArrayList<BaoBeiInfo>();
		GetPopularityListTask task = new GetPopularityListTask();
		task.execute();
		// Calling this after execute() is still in time: onPostExecute is posted to the main
		// thread, which is busy running onCreate, so the grid view is found before the adapter is
		// set.
		initView();
	}

	private void initView() {
		backTxt = (ImageView)findViewById(R.id.attention_head_back);
		titleTxt = (TextView)findViewById(R.id.attention_head_title);
		searchTxt = (TextView)findViewById(R.id.attention_search);
		popularityGrideview = (GridView)findViewById(R.id.popularity_gridview);

		titleTxt.setText("人气榜");
		backTxt.setOnClickListener(this);
		searchTxt.setOnClickListener(this);
		popularityGrideview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				GridView gridView = (GridView)parent;
				// The cast relies on the adapter's getItem returning the BaoBeiInfo stored in
				// popularityList.
				BaoBeiInfo baobei = (BaoBeiInfo) gridView.getItemAtPosition(position);
				Intent intent = new Intent(PopularityActivity.this,MaterialDetailActivity.class);
				intent.putExtra("id", baobei.getId());
				startActivity(intent);
			}
		});
	}

	/**
	 * Each element of "datas" becomes one BaoBeiInfo. Every field is read as a string, and isNull
	 * is true for both a missing key and a JSON null, so either case stores null. Non-string
	 * values are converted, e.g. {"score":87} stores "87".
	 */
	private void parsePopularityJson(String result)
	{
		try {
			JSONObject json = new JSONObject(result);
			JSONArray jsonArray = json.getJSONArray("datas");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject productJson = (JSONObject) jsonArray.opt(i);
				BaoBeiInfo baobei = new BaoBeiInfo(); 
				baobei.setAreasCH(productJson.isNull("areasCH") ? null : productJson.getString("areasCH"));
				baobei.setCreateTime(productJson.isNull("createTime") ? null : productJson.getString("createTime"));
				baobei.setCreateUserMic(productJson.isNull("createUserMic") ? null : productJson.getString("createUserMic"));
				baobei.setCreateUserPhone(productJson.isNull("createUserPhone") ? null : productJson.getString("createUserPhone"));
				baobei.setCreateUserRealName(productJson.isNull("createUserRealName") ? null : productJson.getString("createUserRealName"));
				baobei.setCreateUserImage(productJson.isNull("createUserImage") ? null : productJson.getString("createUserImage"));
				baobei.setId(productJson.isNull("id") ? null : productJson.getString("id"));
				baobei.setImages(productJson.isNull("images") ? null : productJson.getString("images"));
				baobei.setIsDel(productJson.isNull("isDel") ? null : productJson.getString("isDel"));
				baobei.setModifyTime(productJson.isNull("modifyTime") ? null : productJson.getString("modifyTime"));
				baobei.setProductClassId(productJson.isNull("productClassId") ? null : productJson.getString("productClassId"));
				baobei.setProductClassTypeNames(productJson.isNull("productClassTypeNames") ? null : productJson.getString("productClassTypeNames"));
				baobei.setProductDesc(productJson.isNull("productDesc") ? null : productJson.getString("productDesc"));
				baobei.setProductImages(productJson.isNull("productImages") ? null : productJson.getString("productImages"));
				baobei.setProductName(productJson.isNull("productName") ? null : productJson.getString("productName"));
				baobei.setProductPrice(productJson.isNull("productPrice") ? null : productJson.getString("productPrice"));
				baobei.setProductSpe(productJson.isNull("productSpe") ? null : productJson.getString("productSpe"));
				baobei.setProductUPrice(productJson.isNull("productUPrice") ? null : productJson.getString("productUPrice"));
				baobei.setScore(productJson.isNull("score") ? null : productJson.getString("score"));
				baobei.setStartCount(productJson.isNull("startCount") ? null : productJson.getString("startCount"));
				baobei.setUserId(productJson.isNull("userId") ? null : productJson.getString("userId"));
				baobei.setFacadeImage(productJson.isNull("facadeImage") ? null : productJson.getString("facadeImage"));
				popularityList.add(baobei);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		if (v==backTxt) {
			finish();
			// Called right after finish() so the closing transition uses these slide animations
			// instead of the default.
			overridePendingTransition(R.anim.anim_infromleft, R.anim.anim_outtoright);
		}else if (v==searchTxt) {
			Intent intent = new Intent(PopularityActivity.this,SearchMianActivity.class);
			intent.putExtra("from", "index");
			startActivity(intent);
		}
	}

	class GetPopularityListTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... params) {
			// The request carries only HttpUtil.md5 as a query parameter; the task ignores its
			// params.
			String path = HttpUtil.Host + "product/queryProductByScoreTop10.json?md5="+HttpUtil.md5;
			String jsonString = "";
			try {
				jsonString = HttpUtil.getRequest(path);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// If the request threw, the initial empty string is returned, not null. The null check
			// in onPostExecute then passes, and new JSONObject throws on the text. That exception
			// is caught in parsePopularityJson, so an empty adapter is set.
			return jsonString;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result!=null) {
				parsePopularityJson(result);
				// Each completed fetch attaches a new adapter over the same popularityList, which
				// parsing has just appended to.
				adapter = new PopularityAdapter(PopularityActivity.this, popularityList);
				popularityGrideview.setAdapter(adapter);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

}
