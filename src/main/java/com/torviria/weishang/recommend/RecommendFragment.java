/*
 * Lists daily recommendations, loading one day per network request and appending it to the list.
 * init records today's date and starts GetRecommendTask. Its onPostExecute parses the response
 * through jsonDecode into a new day group, then initlist binds or refreshes the adapter, and the
 * request date moves back one day. Each pull-up at the bottom of the list starts another task for
 * that earlier day, with recommendTime, date and dayGroups carrying the state between loads.
 */
package com.torviria.weishang.recommend;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.RecommendInfo;
import com.torviria.weishang.net.HttpUtil;
import com.torviria.weishang.recommend.adapter.RecommendAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendFragment extends Fragment {
	private Context context = null;
	private View view = null;
	private boolean first = true;
	private ProgressDialog pd;

	private PullToRefreshListView recommendList;
	private int lastFirstVisibleItem = -1;
	private String time;
	private String recommendTime;
	private ArrayList<RecommendInfo> recommendInfos;
	private ArrayList<ArrayList<RecommendInfo>> dayGroups;
	private Long date;
	private RecommendAdapter recommendAdapter;

	/** Used by the system when it re-creates the fragment, e.g. after a rotation. */
	public RecommendFragment() {
	}

	/**
	 * onCreateView replaces ctx with the hosting activity.
	 */
	public RecommendFragment(Context ctx) {
		this.context = ctx;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		view = inflater.inflate(R.layout.fragment_recommend, container, false);
		init();
		return view;
	}

	/**
	 * The task starts before recommendList is looked up. This works because onPostExecute runs on
	 * the main thread only after init has returned.
	 */
	private void init() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date curDate = new Date(); // 获取当前时间
		time = formatter.format(curDate);
		recommendTime = time;
		dayGroups = new ArrayList<ArrayList<RecommendInfo>>();
		pd = ProgressDialog.show(context, null, "加载中，请稍后……");
		new GetRecommendTask().execute();
		recommendList = (PullToRefreshListView) view
				.findViewById(R.id.recommendList);
	}

	private void initlist() {
		// The adapter holds dayGroups by reference, so it is created once, and later loads only
		// notify it about the group that jsonDecode appended.
		if (first) {
			recommendAdapter = new RecommendAdapter(context, dayGroups);
			recommendList.setAdapter(recommendAdapter);
			// Only the pull-up gesture at the bottom starts a load; the pull-down handler is
			// empty.
			recommendList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
			recommendList
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
						public void onPullDownToRefresh(
								PullToRefreshBase<ListView> refreshView) {
						}

						public void onPullUpToRefresh(
								PullToRefreshBase<ListView> refreshView) {
							new GetRecommendTask().execute();
						}

					});
			first = false;
		} else {
			recommendAdapter.notifyDataSetChanged();
		}
	}

	class GetRecommendTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// recommendTime is today on the first run and afterwards the day before the last date
			// the server returned.
			String path = HttpUtil.Host + "queryRecoByDate.json?md5="
					+ HttpUtil.md5 + "&dateTime=" + recommendTime;
			String jsonString = "";
			try {
				// Any failure leaves an empty string, which onPostExecute reports with the timeout
				// toast.
				jsonString = HttpUtil.getRequest(path);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jsonString;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null && result.trim().length() > 0) {
				jsonDecode(result);
				initlist();
				// Step back 86,400,000 ms, one day, so that a response for day D makes the next
				// pull-up ask for D minus one. While date is still null, recommendTime keeps the
				// value it has.
				if (date != null) {
					date = date - 24 * 60 * 60 * 1000;
					SimpleDateFormat formatter = new SimpleDateFormat(
							"yyyy-MM-dd");
					recommendTime = formatter.format(new Date(date));
				}
			} else {
				Toast.makeText(context, R.string.timeout, Toast.LENGTH_SHORT)
						.show();
			}
			recommendList.onRefreshComplete();
			if (pd.isShowing()) {
				pd.dismiss();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * Parses one day's response. The top-level date, in epoch milliseconds, becomes recommendTime,
	 * and each element of datas becomes a RecommendInfo in one new group appended to dayGroups. A
	 * missing datas or date throws JSONException, which is printed and leaves dayGroups unchanged.
	 */
	private void jsonDecode(String jsonContent) {
		try {
			JSONObject jsonObject = new JSONObject(jsonContent);
			JSONArray jsonArray = jsonObject.getJSONArray("datas");
			date = jsonObject.getLong("date");
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			recommendTime = formatter.format(new Date(date));
			recommendInfos = new ArrayList<RecommendInfo>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject2 = (JSONObject) jsonArray.opt(i);
				RecommendInfo recommendInfo = new RecommendInfo();
				// Fields that are absent or JSON null become Java null rather than the string
				// "null".
				recommendInfo.setId(jsonObject2.isNull("id") ? null
						: jsonObject2.getString("id"));
				recommendInfo.setContent(jsonObject2.isNull("content") ? null
						: jsonObject2.getString("content"));
				recommendInfo.setUserId(jsonObject2.isNull("userId") ? null
						: jsonObject2.getString("userId"));
				recommendInfo.setImg(jsonObject2.isNull("img") ? null
						: jsonObject2.getString("img"));
				recommendInfo
						.setTitle(jsonObject2.isNull("title") ? null
								: jsonObject2.getString("title"));
				recommendInfo.setIsDel(jsonObject2.isNull("isDel") ? null
						: jsonObject2.getString("isDel"));
				recommendInfo.setCreateTime(jsonObject2.isNull("createTime") ? null
						: jsonObject2.getString("createTime"));
				recommendInfo.setModifyTime(jsonObject2.isNull("modifyTime") ? null
						: jsonObject2.getString("modifyTime"));
				// Every item in the group is stamped with the day it was loaded for.
				recommendInfo.setTotalTime(recommendTime);
				recommendInfos.add(recommendInfo);
			}
			if (recommendInfos != null) {
				// An empty datas array still appends an empty group, which adds a row to the list.
				dayGroups.add(recommendInfos);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
