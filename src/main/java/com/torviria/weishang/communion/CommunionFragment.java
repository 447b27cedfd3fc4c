/*
 * Shows the forum's module list. onCreateView inflates the layout, wires the search and my-posts
 * entries, binds an adapter to modelList and starts GetModelTask. That task fetches every module
 * in the background; back on the UI thread it clears modelList, refills it from the JSON "datas"
 * array and switches between the list and the empty-state image. Tapping a module opens
 * CommunionIndexActivity with the CommunionModel as the serializable extra "intent", the key that
 * activity reads.
 */
package com.torviria.weishang.communion;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.CommunionModel;
import com.torviria.weishang.communion.adapter.CommunionModelAdapter;
import com.torviria.weishang.net.HttpUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 交流区首页：列出全部版块，点击进入版块；可进入搜索和我的回复、发帖
 */
public class CommunionFragment extends Fragment implements View.OnClickListener {
	/**
	 * Overwritten by getActivity() in onCreateView, so a value passed to the one-argument
	 * constructor is not what the listeners and tasks later use.
	 */
	private Context context = null;
	private View view = null;
	// 搜索
	private ImageView communionSearchImg;
	// 我的回复、发帖
	private TextView communionEmailTxt;
	// 版块列表
	private ListView modelListView;
	// 没有版块显示的图片
	private ImageView isNotModelImg;
	/**
	 * This one list instance is shared with the adapter and is cleared and refilled, never
	 * replaced, so the adapter sees every refresh.
	 */
	private ArrayList<CommunionModel> modelList = null;
	private CommunionModelAdapter adapter;

	/** Used by the system when it re-creates the fragment, e.g. after a rotation. */
	public CommunionFragment() {
	}

	public CommunionFragment(Context ctx) {
		this.context = ctx;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Taking the context from the host Activity keeps it set even when the system re-creates
		// the fragment through the no-argument constructor.
		context = getActivity();
		view = inflater.inflate(R.layout.activity_communion_index, container, false);
		init();
		return view;
	}

	private void init() {
		communionSearchImg = (ImageView) view.findViewById(R.id.communion_search);
		communionEmailTxt = (TextView) view.findViewById(R.id.communion_email_tv);
		modelListView = (ListView) view.findViewById(R.id.communion_model_list_view);
		isNotModelImg = (ImageView) view.findViewById(R.id.is_not_model);
		communionSearchImg.setOnClickListener(this);
		communionEmailTxt.setOnClickListener(this);
		modelList = new ArrayList<CommunionModel>();
		adapter = new CommunionModelAdapter(context, modelList);
		modelListView.setAdapter(adapter);
		modelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// 与搜索结果一样，整个版块对象以 "intent" 传给版块页
				CommunionModel model = (CommunionModel) parent.getItemAtPosition(position);
				Intent intent = new Intent(context, CommunionIndexActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("intent", model);
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
		});
		new GetModelTask().execute();
	}

	@Override
	public void onClick(View v) {
		// Matched by view identity, because both views share this one listener.
		if (v == communionSearchImg) {
			context.startActivity(new Intent(context, CommunionSearchActivity.class));
		} else if (v == communionEmailTxt) {
			context.startActivity(new Intent(context, ReplayOrPostedActivity.class));
		}
	}

	/**
	 * 查询全部版块：版块名为空、页码和条数为 -1 时服务器返回全部
	 */
	private class GetModelTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String jsonString = "";
			try {
				String path = HttpUtil.Host + "forum/searchModule.json?md5=" + HttpUtil.md5
						+ "&currPage=-1&pageSize=-1&moduleName=";
				// Any exception while sending the request leaves jsonString empty, which
				// onPostExecute treats like a timeout.
				jsonString = HttpUtil.getRequest(path);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jsonString;
		}

		@Override
		protected void onPostExecute(String result) {
			// Null, empty and the literal "timeout" all mean there is no usable reply: a toast is
			// shown and the current list is left untouched.
			if (result == null || "".equals(result) || "timeout".equals(result)) {
				Toast.makeText(context, R.string.timeout, Toast.LENGTH_SHORT).show();
				return;
			}
			// Cleared before parsing so a refresh replaces the list instead of appending to it. If
			// parsing fails partway, only the entries read before the failure remain.
			modelList.clear();
			parseJsonModel(result);
			adapter.notifyDataSetChanged();
			// Checked after parsing, so a reply with an empty or unreadable datas array shows the
			// placeholder image.
			if (modelList.size() == 0) {
				modelListView.setVisibility(View.GONE);
				isNotModelImg.setVisibility(View.VISIBLE);
			} else {
				modelListView.setVisibility(View.VISIBLE);
				isNotModelImg.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 版块在顶层的 datas 数组中
	 */
	private void parseJsonModel(String jsonString) {
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			JSONArray jsonArray = jsonObject.getJSONArray("datas");
			for (int i = 0; i < jsonArray.length(); i++) {
				// Each field is copied as a string, and isNull maps both a missing key and an
				// explicit JSON null to null.
				JSONObject obj = (JSONObject) jsonArray.opt(i);
				CommunionModel model = new CommunionModel();
				model.setCreateTime(obj.isNull("createTime") ? null : obj.getString("createTime"));
				model.setIsDel(obj.isNull("isDel") ? null : obj.getString("isDel"));
				model.setLogo(obj.isNull("logo") ? null : obj.getString("logo"));
				model.setModifyTime(obj.isNull("modifyTime") ? null : obj.getString("modifyTime"));
				model.setModuleId(obj.isNull("moduleId") ? null : obj.getString("moduleId"));
				model.setModuleName(obj.isNull("moduleName") ? null : obj.getString("moduleName"));
				model.setPostsCount(obj.isNull("postsCount") ? null : obj.getString("postsCount"));
				model.setUserId(obj.isNull("userId") ? null : obj.getString("userId"));
				model.setUserPhone(obj.isNull("userPhone") ? null : obj.getString("userPhone"));
				model.setModuleInfo(obj.isNull("moduleInfo") ? null : obj.getString("moduleInfo"));
				model.setPostsHit(obj.isNull("postsHit") ? null : obj.getString("postsHit"));
				modelList.add(model);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
