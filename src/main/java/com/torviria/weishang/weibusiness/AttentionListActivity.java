/*
 * Shows a ranking list of shops fetched from the server. onCreate starts GetAttentionListTask, and
 * its text result is parsed on the UI thread by parseAttentionJson into attentionList, which then
 * backs a new AttentionListAdapter. Tapping a row opens WeiShopActivity with that row's userId.
 * The back image finishes with a slide animation, and the search text opens SearchMianActivity.
 * The task is started before initView, but onPostExecute runs on the UI thread only after onCreate
 * returns, so attentionListView is already bound when the adapter is set.
 */
package com.torviria.weishang.weibusiness;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.WeiShangInfo;
import com.torviria.weishang.myweishop.WeiShopActivity;
import com.torviria.weishang.net.HttpUtil;
import com.torviria.weishang.weibusiness.adapter.AttentionListAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttentionListActivity extends Activity implements View.OnClickListener{

	private TextView titleTxt;
	private TextView searchTxt;
	private ImageView backTxt;
	private ListView attentionListView;
	/**
	 * Filled only by parseAttentionJson. It is created empty in onCreate, so the adapter always
	 * receives a non-null list.
	 */
	private ArrayList<WeiShangInfo> attentionList;
	private AttentionListAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attention_list);
		attentionList=new ArrayList<WeiShangInfo>();
		new GetAttentionListTask().execute();
		initView();
	}
	private void initView(){
		backTxt=(ImageView) findViewById(R.id.attention_head_back);
		titleTxt=(TextView) findViewById(R.id.attention_head_title);
		searchTxt=(TextView) findViewById(R.id.attention_search);
		attentionListView=(ListView) findViewById(R.id.attention_listview);
		titleTxt.setText("关注榜");
		searchTxt.setOnClickListener(this);
		backTxt.setOnClickListener(this);
		attentionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
				ListView listView = (ListView) parent;
				// getItemAtPosition asks the adapter, so the cast assumes the adapter's getItem
				// returns the WeiShangInfo for that row.
				WeiShangInfo weiShang = (WeiShangInfo) listView.getItemAtPosition(position);
				Intent intent=new Intent(AttentionListActivity.this,WeiShopActivity.class);
				System.out.println(weiShang.getUserId()+"addsadgagasdae");
				// The extra may be null if the server sent a JSON null or no userId for this
				// entry.
				intent.putExtra("userId", weiShang.getUserId());
				AttentionListActivity.this.startActivity(intent);
			}
		});
	}
	/**
	 * Fetches the ranking JSON off the UI thread and passes the raw text back to the UI thread.
	 * execute is called with no arguments.
	 */
	class GetAttentionListTask extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... arg0) {
			final String attentionUrl = HttpUtil.Host +"queryAttentionRanking.json?md5="+ HttpUtil.md5;
			// Stays empty if the request throws, so onPostExecute receives an empty string rather
			// than null.
			String result = "";
			try {
				result = HttpUtil.getRequest(attentionUrl);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			// An empty string from a failed request passes this check. parseAttentionJson then
			// gets a JSONException, prints it and adds nothing, so an empty list is shown.
			if(result!=null){
				parseAttentionJson(result);
				// A new adapter is built each time the task finishes, wrapping the same
				// attentionList instance.
				adapter=new AttentionListAdapter(AttentionListActivity.this, attentionList);
				attentionListView.setAdapter(adapter);
			}
			super.onPostExecute(result);
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
	/**
	 * Appends one WeiShangInfo for each element of the top-level "datas" array. Entries are added
	 * to what is already in the list and do not replace it.
	 */
	private void parseAttentionJson(String result){
		try {
			JSONObject jsonObject=new JSONObject(result);
			JSONArray jsonArray=jsonObject.getJSONArray("datas");
			for(int i=0;i<jsonArray.length();i++){
				// Each element is assumed to be a JSON object; the cast is not checked.
				JSONObject jsonObject2=(JSONObject) jsonArray.opt(i);
				WeiShangInfo weishang=new WeiShangInfo();
				// Every field is read as a string. isNull is true both for a missing key and for a
				// JSON null, so either case stores Java null.
				weishang.setAreas(jsonObject2.isNull("areas") ? null : jsonObject2.getString("areas"));
				weishang.setAreasCH(jsonObject2.isNull("areasCH") ? null : jsonObject2.getString("areasCH"));
				weishang.setAttentionCount(jsonObject2.isNull("attentionCount") ? null : jsonObject2.getString("attentionCount"));
				weishang.setAttentionIds(jsonObject2.isNull("attentionIds") ? null : jsonObject2.getString("attentionIds"));
				weishang.setAttentionStatus(jsonObject2.isNull("attentionStatus") ? null : jsonObject2.getString("attentionStatus"));
				weishang.setCreateTime(jsonObject2.isNull("createTime") ? null : jsonObject2.getString("createTime"));
				weishang.setIsDel(jsonObject2.isNull("isDel") ? null : jsonObject2.getString("isDel"));
				weishang.setModifyTime(jsonObject2.isNull("modifyTime") ? null : jsonObject2.getString("modifyTime"));
				weishang.setProductClassTypes(jsonObject2.isNull("productClassTypes") ? null : jsonObject2.getString("productClassTypes"));
				weishang.setProductClassTypesCH(jsonObject2.isNull("productClassTypesCH") ? null : jsonObject2.getString("productClassTypesCH"));
				weishang.setProductCount(jsonObject2.isNull("productCount") ? null : jsonObject2.getString("productCount"));
				weishang.setStatus(jsonObject2.isNull("status") ? null : jsonObject2.getString("status"));
				weishang.setUserAlias(jsonObject2.isNull("userAlias") ? null : jsonObject2.getString("userAlias"));
				weishang.setUserContent(jsonObject2.isNull("userContent") ? null : jsonObject2.getString("userContent"));
				weishang.setUserEmail(jsonObject2.isNull("userEmail") ? null : jsonObject2.getString("userEmail"));
				weishang.setUserId(jsonObject2.isNull("userId") ? null : jsonObject2.getString("userId"));
				weishang.setUserImage(jsonObject2.isNull("userImage") ? null : jsonObject2.getString("userImage"));
				weishang.setUserMic(jsonObject2.isNull("userMic") ? null : jsonObject2.getString("userMic"));
				weishang.setUserName(jsonObject2.isNull("userName") ? null : jsonObject2.getString("userName"));
				weishang.setUserPassword(jsonObject2.isNull("userPassword") ? null : jsonObject2.getString("userPassword"));
				weishang.setUserPhone(jsonObject2.isNull("userPhone") ? null : jsonObject2.getString("userPhone"));
				weishang.setUserQQ(jsonObject2.isNull("userQQ") ? null : jsonObject2.getString("userQQ"));
				weishang.setUserRealName(jsonObject2.isNull("userRealName") ? null : jsonObject2.getString("userRealName"));
				weishang.setUserSex(jsonObject2.isNull("userSex") ? null : jsonObject2.getString("userSex"));
				weishang.setUserSexCH(jsonObject2.isNull("userSexCH") ? null : jsonObject2.getString("userSexCH"));
				weishang.setUserType(jsonObject2.isNull("userType") ? null : jsonObject2.getString("userType"));
				weishang.setUserTypeCH(jsonObject2.isNull("userTypeCH") ? null : jsonObject2.getString("userTypeCH"));
				attentionList.add(weishang);
			}


		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onClick(View arg0) {
		 // Views are compared by identity, so only the two views registered in initView are
		 // handled.
		 if(arg0==backTxt){
			this.finish();
			// Called right after finish, so the closing transition uses these slide animations
			// instead of the default.
			overridePendingTransition(R.anim.anim_infromleft,R.anim.anim_outtoright);
		}else if(arg0==searchTxt){
			Intent intent=new Intent(this,SearchMianActivity.class);
			intent.putExtra("from", "index");
			this.startActivity(intent);
		}
	}

}
