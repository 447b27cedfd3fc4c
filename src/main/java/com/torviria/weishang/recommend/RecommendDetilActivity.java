/*
 * Shows one recommendation. onCreate reads the "id" extra and starts GetRecommendTask, which
 * fetches queryRecoById.json off the main thread. In onPostExecute the task hides the progress
 * bar, parses the reply with jsonDecode, and then fills in the title, content and image or shows a
 * toast. Tapping the return image finishes the screen.
 */
package com.torviria.weishang.recommend;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.RecommendInfo;
import com.torviria.weishang.net.HttpUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推荐详情：按 "id" 查询一条推荐，显示标题、图片和内容
 */
public class RecommendDetilActivity extends Activity implements View.OnClickListener {
	private ImageView imgReturn;
	private TextView txtTitle;
	private ImageView imgRecommend;
	private TextView txtContent;
	private ProgressBar progressBar;
	private String id;
	/**
	 * Shared by every image load on this screen; the placeholder shows while the image loads and
	 * when its address is empty.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
	.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true).cacheOnDisc(true)
	.resetViewBeforeLoading(true)
	.showImageForEmptyUri(R.drawable.re_bigbg)
	.showImageOnLoading(R.drawable.re_bigbg).build();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recommenddetil);
		// May be null when the extra is absent; it is then appended to the query as the text
		// "null".
		id = getIntent().getStringExtra("id");
		imgReturn = (ImageView) findViewById(R.id.imgReturn);
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		imgRecommend = (ImageView) findViewById(R.id.imgFirst);
		txtContent = (TextView) findViewById(R.id.txtContent);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		imgReturn.setOnClickListener(this);
		new GetRecommendTask().execute();
	}

	@Override
	public void onClick(View v) {
		if (v == imgReturn) {
			finish();
		}
	}

	class GetRecommendTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// Stays "" when getRequest throws, and onPostExecute treats that like a timeout.
			String jsonString = "";
			try {
				// id and md5 are appended without encoding; HttpUtil later escapes only spaces and
				// non-ASCII characters.
				String path = HttpUtil.Host + "queryRecoById.json?md5=" + HttpUtil.md5 + "&id=" + id;
				jsonString = HttpUtil.getRequest(path);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jsonString;
		}

		@Override
		protected void onPostExecute(String result) {
			progressBar.setVisibility(View.GONE);
			RecommendInfo recommendInfo = null;
			// null (a failed request), "" (an exception) and "timeout" all lead to the same
			// timeout toast.
			if (result != null && !"".equals(result) && !"timeout".equals(result)) {
				recommendInfo = jsonDecode(result);
			} else {
				Toast.makeText(RecommendDetilActivity.this, R.string.timeout, Toast.LENGTH_SHORT).show();
				return;
			}
			// null here covers both a reply without data and a reply that is not valid JSON.
			if (recommendInfo == null) {
				Toast.makeText(RecommendDetilActivity.this, "该推荐不存在", Toast.LENGTH_SHORT).show();
				return;
			}
			txtTitle.setText(recommendInfo.getTitle());
			txtContent.setText(recommendInfo.getContent());
			// img is a path relative to HttpUtil.imgHost; a null img makes the URL end in "null".
			ImageLoader.getInstance().displayImage(HttpUtil.imgHost + recommendInfo.getImg(), imgRecommend, options);
		}
	}

	/**
	 * 推荐在 data 中；data 为空表示没有这条推荐
	 */
	private RecommendInfo jsonDecode(String jsonContent) {
		try {
			JSONObject jsonObject = new JSONObject(jsonContent);
			// isNull is true both for a missing key and for a JSON null.
			if (jsonObject.isNull("data")) {
				return null;
			}
			JSONObject data = jsonObject.getJSONObject("data");
			RecommendInfo recommendInfo = new RecommendInfo();
			// Each field becomes null, not the text "null", when its key is missing or null.
			recommendInfo.setId(data.isNull("id") ? null : data.getString("id"));
			recommendInfo.setTitle(data.isNull("title") ? null : data.getString("title"));
			recommendInfo.setContent(data.isNull("content") ? null : data.getString("content"));
			recommendInfo.setImg(data.isNull("img") ? null : data.getString("img"));
			recommendInfo.setCreateTime(data.isNull("createTime") ? null : data.getString("createTime"));
			return recommendInfo;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}
