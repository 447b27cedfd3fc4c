/*
 * Shows one forum module's posts. The CommunionModel arrives as the serializable extra "intent";
 * pinned posts sit in a list above the paged post list, and both live in a pull-to-refresh scroll
 * view. Every load goes through GetPostedTask, which records currPage when it starts: page 1
 * clears both lists and takes pinned posts, while later pages only append regular posts.
 * Pull-down, the refresh button and a return from AddPostedInvitationActivity reset currPage to 1;
 * pull-up uses Page with postedCount from the last reply to decide whether another page exists.
 * Tapping any post opens PostedDeatilsActivity with the Invitation under the extra "invitaion".
 */
package com.torviria.weishang.communion;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.CommunionModel;
import com.torviria.weishang.bean.Invitation;
import com.torviria.weishang.common.Page;
import com.torviria.weishang.communion.adapter.InvitationAdapter;
import com.torviria.weishang.communion.adapter.StickInvitationAdapter;
import com.torviria.weishang.net.HttpUtil;
import com.torviria.weishang.overrideView.SandyListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版块首页：置顶帖子和帖子列表（分页），发帖
 */
public class CommunionIndexActivity extends Activity implements View.OnClickListener {
	private TextView backTxt;
	private TextView titleTxt;
	// 发帖
	private TextView addPostedTxt;
	// 我的回复、发帖
	private TextView emailTxt;
	private PullToRefreshScrollView communionScrollView;
	// 置顶帖子放在列表上方
	private LinearLayout topLayout;
	private SandyListView stickListView;
	private SandyListView invitationListView;
	// 没有帖子时显示
	private LinearLayout hasNoReplyLayout;
	private Button refreshBtn;
	// 当前版块，由 "intent" 传入
	private CommunionModel model;
	private ArrayList<Invitation> stickList = null;
	private ArrayList<Invitation> invitationList = null;
	private StickInvitationAdapter stickAdapter;
	private InvitationAdapter invitationAdapter;
	/**
	 * Page that the last request asked for; reset to 1 on every reload and advanced only by
	 * pull-up.
	 */
	private int currPage = 1;// 当前页码
	private int pageSize = 10;// 每页条数
	/**
	 * Total taken from page.count in the last parsed reply, used only to work out whether a next
	 * page exists.
	 */
	private int postedCount = 0;// 帖子总数

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_communion);
		// Reads the same "intent" key that CommunionFragment and the search results use.
		model = (CommunionModel) getIntent().getSerializableExtra("intent");
		// 没有版块（如发帖返回时本页已不在）则无可显示
		if (model == null) {
			finish();
			return;
		}
		stickList = new ArrayList<Invitation>();
		invitationList = new ArrayList<Invitation>();
		initView();
		new GetPostedTask().execute();
	}

	/**
	 * 发帖成功后 AddPostedInvitationActivity 以 CLEAR_TOP|SINGLE_TOP 回到本页，"from" 为 "addPosted"：重新加载第一页
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Other new intents are ignored. The new intent is not stored, and model keeps the module
		// this screen was opened with.
		if ("addPosted".equals(intent.getStringExtra("from"))) {
			currPage = 1;
			new GetPostedTask().execute();
		}
	}

	private void initView() {
		backTxt = (TextView) findViewById(R.id.communion_back_and_title);
		titleTxt = (TextView) findViewById(R.id.communion_title_tv);
		addPostedTxt = (TextView) findViewById(R.id.add_communion_edit);
		emailTxt = (TextView) findViewById(R.id.communion_email_tv);
		communionScrollView = (PullToRefreshScrollView) findViewById(R.id.communion_lsit_scrollview);
		topLayout = (LinearLayout) findViewById(R.id.topLayout);
		invitationListView = (SandyListView) findViewById(R.id.communion_list_view);
		hasNoReplyLayout = (LinearLayout) findViewById(R.id.has_no_reply);
		refreshBtn = (Button) findViewById(R.id.refresh_btn);
		// 置顶帖子的列表
		View stickView = getLayoutInflater().inflate(R.layout.activity_invitation_stick_list_view, topLayout, false);
		stickListView = (SandyListView) stickView.findViewById(R.id.invitation_stick_list_view);
		topLayout.addView(stickView);

		titleTxt.setText(model.getModuleName());
		backTxt.setOnClickListener(this);
		addPostedTxt.setOnClickListener(this);
		emailTxt.setOnClickListener(this);
		refreshBtn.setOnClickListener(this);

		stickAdapter = new StickInvitationAdapter(this, stickList);
		stickListView.setAdapter(stickAdapter);
		invitationAdapter = new InvitationAdapter(this, invitationList);
		invitationListView.setAdapter(invitationAdapter);
		// One listener serves both lists, because getItemAtPosition reads from whichever adapter
		// the tapped list uses.
		AdapterView.OnItemClickListener openPosted = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Invitation invitation = (Invitation) parent.getItemAtPosition(position);
				Intent intent = new Intent(CommunionIndexActivity.this, PostedDeatilsActivity.class);
				Bundle bundle = new Bundle();
				// The key is used exactly as spelled here and has to match the key the details
				// screen reads.
				bundle.putSerializable("invitaion", invitation);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		};
		stickListView.setOnItemClickListener(openPosted);
		invitationListView.setOnItemClickListener(openPosted);

		// 下拉刷新第一页，上拉加载下一页
		communionScrollView.setMode(PullToRefreshBase.Mode.BOTH);
		communionScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// PULL_FROM_START is the pull-down gesture; in BOTH mode any other mode is the
				// pull-up.
				if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
					currPage = 1;
					new GetPostedTask().execute();
				} else {
					// countPage runs before isNextPage and nextPage. The new page number goes into
					// currPage before the task starts, because the task copies currPage in
					// onPreExecute.
					Page<Object> page = new Page<Object>();
					page.setCurrPage(currPage);
					page.setCount(postedCount);
					page.setPageSize(pageSize);
					page.countPage();
					if (page.isNextPage()) {
						currPage = page.nextPage();
						new GetPostedTask().execute();
					} else {
						// No task runs in this branch, so the pull indicator has to be stopped
						// here or it would keep spinning.
						communionScrollView.onRefreshComplete();
						Toast.makeText(CommunionIndexActivity.this, "没有更多数据", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v == backTxt) {
			finish();
		} else if (v == addPostedTxt) {
			Intent intent = new Intent(this, AddPostedInvitationActivity.class);
			// Only the module id is passed to the post editor.
			intent.putExtra("modelId", model.getModuleId());
			startActivity(intent);
		} else if (v == emailTxt) {
			startActivity(new Intent(this, ReplayOrPostedActivity.class));
		} else if (v == refreshBtn) {
			// Resetting to page 1 makes the reply replace both lists.
			currPage = 1;
			new GetPostedTask().execute();
		}
	}

	/**
	 * 查询版块的帖子：page{count,datas} 为当前页的帖子，stickPosts 为置顶帖子
	 */
	private class GetPostedTask extends AsyncTask<String, Void, String> {
		// 请求时的页码，返回时据此决定替换还是追加
		private int page;

		@Override
		protected void onPreExecute() {
			// Copied on the UI thread, so a later change to currPage, such as another pull while
			// this task runs, does not change which page it requests or how its reply is merged.
			page = currPage;
		}

		@Override
		protected String doInBackground(String... params) {
			String jsonString = "";
			try {
				String path = HttpUtil.Host + "forum/queryPostsByModuleId.json?md5=" + HttpUtil.md5
						+ "&moduleId=" + model.getModuleId() + "&currPage=" + page
						+ "&pageSize=" + pageSize;
				// Any failure leaves jsonString empty, which onPostExecute treats as a timeout.
				jsonString = HttpUtil.getRequest(path);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jsonString;
		}

		@Override
		protected void onPostExecute(String result) {
			// Stopped first, so the pull indicator ends even when the reply is unusable.
			communionScrollView.onRefreshComplete();
			if (result == null || "".equals(result) || "timeout".equals(result)) {
				Toast.makeText(CommunionIndexActivity.this, R.string.timeout, Toast.LENGTH_SHORT).show();
				return;
			}
			// Only a first-page reply replaces the lists. A page-3 reply keeps pages 1-2 and
			// appends up to ten more posts.
			if (page == 1) {
				stickList.clear();
				invitationList.clear();
			}
			parseJsonPosted(result, page == 1);
			stickAdapter.notifyDataSetChanged();
			invitationAdapter.notifyDataSetChanged();
			// With both lists empty the scroll view is hidden in favour of the layout holding
			// refreshBtn, which reloads page 1.
			if (stickList.size() == 0 && invitationList.size() == 0) {
				communionScrollView.setVisibility(View.GONE);
				hasNoReplyLayout.setVisibility(View.VISIBLE);
			} else {
				communionScrollView.setVisibility(View.VISIBLE);
				hasNoReplyLayout.setVisibility(View.GONE);
			}
		}
	}

	private void parseJsonPosted(String jsonString, boolean firstPage) {
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			JSONObject pageObject = jsonObject.getJSONObject("page");
			// Updated before the posts are read, so a reply whose datas array fails still updates
			// the total.
			postedCount = pageObject.getInt("count");
			JSONArray datas = pageObject.getJSONArray("datas");
			for (int i = 0; i < datas.length(); i++) {
				// Always appends; clearing for page 1 happens in onPostExecute before this runs.
				invitationList.add(parseInvitation((JSONObject) datas.opt(i)));
			}
			// 置顶帖子每页都返回，只在第一页时加入
			if (firstPage && !jsonObject.isNull("stickPosts")) {
				JSONArray sticks = jsonObject.getJSONArray("stickPosts");
				for (int i = 0; i < sticks.length(); i++) {
					stickList.add(parseInvitation((JSONObject) sticks.opt(i)));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A JSONException here propagates to parseJsonPosted, which stops reading that reply; posts
	 * already added stay in the lists.
	 */
	private Invitation parseInvitation(JSONObject obj) throws JSONException {
		Invitation invitation = new Invitation();
		// isNull maps a missing key and a JSON null alike to null; other values, numbers included,
		// are kept as their string form.
		invitation.setCreateTime(obj.isNull("createTime") ? null : obj.getString("createTime"));
		invitation.setCreateUserName(obj.isNull("createUserName") ? null : obj.getString("createUserName"));
		invitation.setId(obj.isNull("id") ? null : obj.getString("id"));
		invitation.setIsDel(obj.isNull("isDel") ? null : obj.getString("isDel"));
		invitation.setModifyTime(obj.isNull("modifyTime") ? null : obj.getString("modifyTime"));
		invitation.setModuleId(obj.isNull("moduleId") ? null : obj.getString("moduleId"));
		invitation.setPostsContent(obj.isNull("postsContent") ? null : obj.getString("postsContent"));
		invitation.setPostsCount(obj.isNull("postsCount") ? null : obj.getString("postsCount"));
		invitation.setPostsStatus(obj.isNull("postsStatus") ? null : obj.getString("postsStatus"));
		invitation.setPostsTitle(obj.isNull("postsTitle") ? null : obj.getString("postsTitle"));
		invitation.setReplyCount(obj.isNull("replyCount") ? null : obj.getString("replyCount"));
		invitation.setReplys(obj.isNull("replys") ? null : obj.getString("replys"));
		invitation.setStatusCH(obj.isNull("statusCH") ? null : obj.getString("statusCH"));
		invitation.setUserId(obj.isNull("userId") ? null : obj.getString("userId"));
		invitation.setUserImage(obj.isNull("userImage") ? null : obj.getString("userImage"));
		return invitation;
	}
}
