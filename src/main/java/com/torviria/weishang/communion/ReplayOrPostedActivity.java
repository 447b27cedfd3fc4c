/*
 * Shows the signed-in user's own replies or own posts in one pull-to-refresh list, switched by two
 * title tabs, and lets the user answer a reply from a bottom input bar with an emoticon panel. The
 * type field picks the tab, and the tab and pull handlers reset or advance currPage, then start
 * GetReplyAsyncTask or GetMinePostedAsyncTask. Those tasks read currPage and pageSize to build a
 * GET URL, parse the page JSON into replayInfoList or postedList on the main thread, and then
 * either attach a new adapter (page 1) or notify the existing one. The reply adapter's callback
 * stores the chosen reply in replyInfos and opens the input bar, and the send button validates the
 * text before ReplyAsyncTask posts it. The emoticon panel is a PopupWindow sized to a stored
 * keyboard height and closed by a layout listener, the back key or a finished send.
 */
package com.torviria.weishang.communion;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.Invitation;
import com.torviria.weishang.bean.ReplayInfo;
import com.torviria.weishang.bean.UserInfo;
import com.torviria.weishang.common.Page;
import com.torviria.weishang.common.ToolsUtil;
import com.torviria.weishang.common.facekeyboard.EmoticonsGridAdapter;
import com.torviria.weishang.common.facekeyboard.FaceKeyboard;
import com.torviria.weishang.communion.adapter.PostedAdapter;
import com.torviria.weishang.communion.adapter.ReplyAdapter;
import com.torviria.weishang.net.HttpUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的回复、发帖页面
 */
public class ReplayOrPostedActivity extends Activity implements
		View.OnClickListener, ReplyAdapter.MyCallInterface {

	/**
	 * Selected tab: 1 shows replies and 2 shows posts. The refresh, item-click and result handlers
	 * read it to choose the list and the task.
	 */
	private int type = 1;
	private TextView backTxt;
	private TextView replayTitleTxt;
	private TextView postedTitleTxt;
	private ImageView replayButtonImg;
	private ImageView postedButtonImg;
	private View replyButtomLine;
	private View postedButtomLine;
	private PullToRefreshListView ReplayOrPostedListView;
	private ImageView isNotReplyOrPostedImg;
	/**
	 * Page number shared by both fetch tasks and read in doInBackground when the URL is built, so
	 * it must be set before execute. A value of 1 also tells onPostExecute to build a fresh
	 * adapter.
	 */
	private int currPage = 1;
	private int pageSize = 5;
	private PostedAdapter postedAdapter;
	private ReplyAdapter replyAdapter;
	/**
	 * Total counts taken from the response's page.count. They are used with pageSize to decide
	 * whether a pull from the end may load another page.
	 */
	private int replyCount = 0;
	private int postedCount = 0;
	/**
	 * Lists the adapters are built on. Parsing appends to them, so they are cleared before any
	 * page-1 fetch.
	 */
	private ArrayList<Invitation> postedList = null;
	private ArrayList<ReplayInfo> replayInfoList = null;
	/**
	 * Bottom input bar, hidden until a reply row's callback shows it and hidden again after a
	 * send, a tab switch or a panel close from the layout listener.
	 */
	private LinearLayout replyLayout;
	private ImageView emoujBtn;
	private EditText replyEdit;
	private Button sendBtn;
	private String replyContent = "";
	/**
	 * Reply being answered, set by the adapter callback. The send handler and ReplyAsyncTask read
	 * its author, ids and post id, so sending needs that callback to have run first.
	 */
	private ReplayInfo replyInfos;
	private PopupWindow popupWindow;
	private LinearLayout parentLayout;
	private View popUpView;
	/**
	 * Emoticon panel height in pixels, replaced in onCreate by the stored keyboardHeight
	 * preference. It is also compared with the measured keyboard gap to decide when to close the
	 * panel.
	 */
	private int keyboardHeight = 430;
	/**
	 * Counts emoticon-button taps: odd counts show the keyboard icon and even counts show the
	 * emoticon icon.
	 */
	private int clickCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_replay_or_posted);
		postedList = new ArrayList<Invitation>();
		replayInfoList = new ArrayList<ReplayInfo>();
		if (type == 1) {
			// type is still 1 here, so the reply list is fetched first. Starting the task before
			// initView works because onPostExecute runs on the main thread only after onCreate
			// returns, and by then the views exist.
			new GetReplyAsyncTask().execute();
		} else {
			new GetMinePostedAsyncTask().execute();
		}
		// The stored height must be read before initView, since enablePopUpView sizes the
		// PopupWindow with it.
		SharedPreferences sp = getSharedPreferences("weishang", MODE_PRIVATE);
		keyboardHeight = sp.getInt("keyboardHeight", 430);
		initView();

	}

	/**
	 * 点击物理返回按键 去除PopUpWindow;
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// popupWindow is created in initView, so it is set by the time keys arrive. Returning
		// without calling super while the panel is open makes this back press only close the
		// panel, skipping the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && popupWindow.isShowing()) {
			popupWindow.dismiss();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 布局改变监听去 处理
	 */
	private void enablePopUpView() {
		// Runs on every layout pass and measures how much of the root view lies below the visible
		// frame, which is the space the soft keyboard covers.
		parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {

						Rect r = new Rect();

						parentLayout.getWindowVisibleDisplayFrame(r);

						int screenHeight = parentLayout.getRootView()
								.getHeight();

						// Example: a root height of 1920 and a visible bottom of 1490 give 430,
						// which with the default keyboardHeight keeps an open panel. A bottom of
						// 1920 gives 0, which closes the panel, hides the input bar and restores
						// the emoticon icon. Any gap not equal to keyboardHeight also closes it.
						int heightDifference = screenHeight - r.bottom;

						// Hide Popup View
						if ((heightDifference <= 100 || heightDifference != keyboardHeight)
								&& popupWindow.isShowing()) {
							replyLayout.setVisibility(View.GONE);
							emoujBtn.setImageResource(R.drawable.emuj);
							popupWindow.dismiss();
						}

					}
				});

		// Not focusable (last argument false), so the EditText keeps keyboard focus while the
		// panel shows. Its height follows keyboardHeight and is set again before each show.
		popupWindow = new PopupWindow(popUpView,
				ViewGroup.LayoutParams.MATCH_PARENT, keyboardHeight, false);

		FaceKeyboard fk = (FaceKeyboard) popUpView
				.findViewById(R.id.faceKeyboard);
		// 为FaceKeyboard添加删除点击事件
		fk.setDeleteClickListener(new FaceKeyboard.DeleteClickListener() {

			@Override
			public void deleteClickListener() {

				// Deletes the one character before the cursor; at position 0 nothing happens.
				int index = replyEdit.getSelectionStart();

				if (index > 0) {

					Editable edit = replyEdit.getEditableText();

					edit.delete(index - 1, index);

				}

			}

		});

		// 为表情添加监听
		fk.setKeyClickListener(new EmoticonsGridAdapter.KeyClickListener() {

			@Override
			public void keyClickedIndex(String str) {

				// Characters 4 to 7 of the key string are read as a 1-based index into the faces
				// array, so "0012" there selects faces[11]. A shorter string or a non-numeric
				// slice throws here.
				String faceIndex = str.substring(4, 8);

				String face = ReplayOrPostedActivity.this.getResources().getStringArray(
						R.array.faces)[Integer.valueOf(faceIndex) - 1];

				int selectionIndex = replyEdit.getSelectionStart();

				Editable edit = replyEdit.getEditableText();

				// The face text is inserted at the cursor, not appended.
				edit.insert(selectionIndex, face);

			}

		});

	}

	private void initView() {
		backTxt = (TextView) findViewById(R.id.retuen_title);
		replayTitleTxt = (TextView) findViewById(R.id.replay_title_txt);
		postedTitleTxt = (TextView) findViewById(R.id.posted_title_txt);
		replayButtonImg = (ImageView) findViewById(R.id.replay_buttom_title);
		postedButtonImg = (ImageView) findViewById(R.id.posted_buttom_title);
		replyButtomLine = findViewById(R.id.reple_bottom_line);
		postedButtomLine = findViewById(R.id.posted_bottom_line);
		ReplayOrPostedListView = (PullToRefreshListView) findViewById(R.id.replay_or_posted_listview);
		isNotReplyOrPostedImg = (ImageView) findViewById(R.id.is_not_replyOrPosted);
		// BOTH enables a pull from the start, which reloads page 1, and a pull from the end, which
		// loads the next page; the refresh listener below handles both.
		ReplayOrPostedListView.setMode(PullToRefreshBase.Mode.BOTH);
		replyLayout = (LinearLayout) findViewById(R.id.bottom_edit_layout);
		emoujBtn = (ImageView) findViewById(R.id.edit_emoj_btn);
		replyEdit = (EditText) findViewById(R.id.edit_reply_content_edt);
		sendBtn = (Button) findViewById(R.id.edit_reply_send_btn);
		emoujBtn.setOnClickListener(this);
		sendBtn.setOnClickListener(this);
		backTxt.setOnClickListener(this);
		replayTitleTxt.setOnClickListener(this);
		postedTitleTxt.setOnClickListener(this);
		parentLayout = (LinearLayout) findViewById(R.id.parent_layout);
		// Inflated before enablePopUpView, which wraps this view in the PopupWindow and looks up
		// the FaceKeyboard inside it.
		popUpView = getLayoutInflater().inflate(R.layout.facekeybroad_layout,
				null);
		enablePopUpView();

		ReplayOrPostedListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
							if (type == 1) {
								// A pull from the header restarts at page 1 and clears the list
								// first, telling the adapter. Parsing appends to the list, and
								// doInBackground reads currPage when it builds the URL.
								currPage = 1;
								replayInfoList.clear();
								if (replyAdapter != null) {
									replyAdapter.notifyDataSetChanged();
								}
								new GetReplyAsyncTask().execute();
							} else if (type == 2) {
								currPage = 1;
								postedList.clear();
								if (postedAdapter != null) {
									postedAdapter.notifyDataSetChanged();
								}
								new GetMinePostedAsyncTask().execute();
							}

						} else if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
							if (type == 1) {
								// Page works out from the current page, total count and page size
								// whether a further page exists. If one does, currPage advances
								// before the task reads it.
								Page<Object> page = new Page<Object>();
								page.setCurrPage(currPage);
								page.setCount(replyCount);
								page.setPageSize(pageSize);
								page.countPage();
								if (page.isNextPage()) {
									currPage = page.nextPage();
									new GetReplyAsyncTask().execute();
								} else {
									// No task starts on this path, so onRefreshComplete must be
									// called here or the footer stays in its refreshing state. It
									// runs two seconds later together with the toast.
									new Handler().postDelayed(new Runnable() {

										@Override
										public void run() {
											Toast.makeText(
													ReplayOrPostedActivity.this,
													"没有更多数据",
													Toast.LENGTH_SHORT).show();
											ReplayOrPostedListView
													.onRefreshComplete();
										}
									}, 2000);
								}
							} else if (type == 2) {
								Page<Object> page = new Page<Object>();
								page.setCurrPage(currPage);
								page.setCount(postedCount);
								page.setPageSize(pageSize);
								page.countPage();
								if (page.isNextPage()) {
									currPage = page.nextPage();
									new GetMinePostedAsyncTask().execute();
								} else {
									new Handler().postDelayed(new Runnable() {

										@Override
										public void run() {
											Toast.makeText(
													ReplayOrPostedActivity.this,
													"没有更多数据",
													Toast.LENGTH_SHORT).show();
											ReplayOrPostedListView
													.onRefreshComplete();
										}
									}, 2000);
								}
							}

						}
					}
				});

		ReplayOrPostedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Uses the inner ListView's item lookup so the position is resolved against that
				// list's adapter. Only the posts tab opens a detail screen; reply rows do nothing
				// here.
				ListView listView = ReplayOrPostedListView.getRefreshableView();
				if (type == 2) {
					Invitation invitation = (Invitation) listView
							.getItemAtPosition(position);
					Intent intent = new Intent(ReplayOrPostedActivity.this,
							PostedDeatilsActivity.class);
					Bundle bundle = new Bundle();
					// The key is spelled "invitaion", and the detail activity must read that same
					// key.
					bundle.putSerializable("invitaion", invitation);
					intent.putExtras(bundle);
					startActivity(intent);
				}

			}
		});

	}

	@Override
	public void onClick(View v) {
		if (v == backTxt) {
			finish();
		} else if (v == replayTitleTxt) {
			type = 1;
			// Switching tab resets to page 1 and empties the list with an adapter notify before
			// the fetch, so old rows vanish at once. The page-1 result then installs a new adapter
			// on the shared ListView.
			currPage = 1;
			replayInfoList.clear();
			if (replyAdapter != null) {
				replyAdapter.notifyDataSetChanged();
			}
			new GetReplyAsyncTask().execute();
			replyLayout.setVisibility(View.GONE);
			replayTitleTxt.setTextColor(getResources().getColor(
					R.color.lightgreen));
			replayButtonImg.setVisibility(View.VISIBLE);
			replyButtomLine.setVisibility(View.GONE);
			postedTitleTxt
					.setTextColor(getResources().getColor(R.color.black));
			postedButtonImg.setVisibility(View.GONE);
			postedButtomLine.setVisibility(View.VISIBLE);
		} else if (v == postedTitleTxt) {
			type = 2;
			currPage = 1;
			postedList.clear();
			if (postedAdapter != null) {
				postedAdapter.notifyDataSetChanged();
			}
			// Hides the keyboard when leaving the replies tab, since the input bar is hidden as
			// well.
			InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputmanger.hideSoftInputFromWindow(
					replyEdit.getWindowToken(), 0);
			new GetMinePostedAsyncTask().execute();
			replyLayout.setVisibility(View.GONE);
			replayTitleTxt.setTextColor(getResources().getColor(R.color.black));
			replayButtonImg.setVisibility(View.GONE);
			replyButtomLine.setVisibility(View.VISIBLE);
			postedTitleTxt.setTextColor(getResources().getColor(
					R.color.lightgreen));
			postedButtonImg.setVisibility(View.VISIBLE);
			postedButtomLine.setVisibility(View.GONE);
		} else if (v == sendBtn) {
			// The composed text is checked against the 800 limit, not just the typed text.
			// Example: an author name of 5 characters adds 8 with the prefix and colon, so 792
			// typed characters pass and 793 are rejected.
			replyContent = "回复" + replyInfos.getCreateUserName()
					+ ":" + replyEdit.getText().toString().trim();
			// Empty or all-whitespace input is rejected before the other checks.
			if (replyEdit.getText().toString().trim().length() == 0) {
				Toast.makeText(ReplayOrPostedActivity.this, "请输入评论内容！！",
						Toast.LENGTH_SHORT).show();
			} else {
				if (replyContent.length() > 800) {
					Toast.makeText(ReplayOrPostedActivity.this,
							"评论的内容大于800个字符！！", Toast.LENGTH_SHORT).show();
				} else if (!ToolsUtil.isConentHasNoSpace(replyContent)) {
					Toast.makeText(ReplayOrPostedActivity.this,
							R.string.stringerror, Toast.LENGTH_SHORT).show();
				} else {
					new ReplyAsyncTask().execute(replyContent);
				}
			}

		} else if (v == emoujBtn) {
			// Focus goes to the input so that inserted faces land at its cursor.
			replyEdit.setFocusable(true);
			replyEdit.setFocusableInTouchMode(true);
			replyEdit.requestFocus();
			clickCount++;
			if (clickCount % 2 == 0) {
				emoujBtn.setImageResource(R.drawable.emuj);
			} else {
				emoujBtn.setImageResource(R.drawable.keyborad);
			}
			// Toggles the panel. The height is set again before showing in case keyboardHeight
			// changed, and the panel is anchored at the bottom of parentLayout.
			if (!popupWindow.isShowing()) {

				popupWindow.setHeight(keyboardHeight);

				// Show it
				popupWindow.showAtLocation(parentLayout, Gravity.BOTTOM, 0, 0);
			} else {
				popupWindow.dismiss();
			}
		}

	}

	/**
	 * Loads one page of the user's posts into postedList; currPage is read at the moment the task
	 * runs.
	 */
	private class GetMinePostedAsyncTask extends
			AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String jsonString = "";
			try {
				// Builds a GET URL with the shared md5 and user id plus currPage and pageSize. If
				// the request throws, the empty string is returned, the parser fails on it and the
				// list stays as it was.
				String path = HttpUtil.Host
						+ "queryMyPosts.json?md5=" + HttpUtil.md5
						+ "&userId=" + UserInfo.userId + "&currPage="
						+ currPage + "&pageSize=" + pageSize;
				jsonString = HttpUtil.getRequest(path);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jsonString;
		}

		@Override
		protected void onPostExecute(String result) {
			// A page-1 result chooses between the empty-state image and a new adapter. Later pages
			// only notify the adapter created for page 1.
			if (result != null) {
				parseJsonInvitation(result);
				if (currPage == 1) {
					if (postedList == null || postedList.size() == 0) {
						ReplayOrPostedListView.setVisibility(View.GONE);
						isNotReplyOrPostedImg.setVisibility(View.VISIBLE);
					} else {
						ReplayOrPostedListView.setVisibility(View.VISIBLE);
						isNotReplyOrPostedImg.setVisibility(View.GONE);
						postedAdapter = new PostedAdapter(postedList,
								ReplayOrPostedActivity.this);
						ReplayOrPostedListView.setAdapter(postedAdapter);
					}
				} else {
					postedAdapter.notifyDataSetChanged();
				}
				ReplayOrPostedListView.onRefreshComplete();
			} else {
				// Reached only when the result is null.
				Toast.makeText(ReplayOrPostedActivity.this, "没有更多数据",
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Loads one page of the user's replies into replayInfoList and wires reply rows to the input
	 * bar.
	 */
	private class GetReplyAsyncTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String jsonString = "";
			try {
				// Same paging parameters as the posts request, against the reply-page endpoint.
				String path = HttpUtil.Host
						+ "queryMyReplyForPage.json?md5=" + HttpUtil.md5
						+ "&userId=" + UserInfo.userId + "&currPage="
						+ currPage + "&pageSize=" + pageSize;
				jsonString = HttpUtil.getRequest(path);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jsonString;
		}

		@Override
		protected void onPostExecute(String result) {
			// Unlike the posts task, a null result does nothing here and shows no toast.
			if (result != null) {
				parseJsonReplys(result);
				if (currPage == 1) {
					if (replayInfoList == null || replayInfoList.size() == 0) {
						ReplayOrPostedListView.setVisibility(View.GONE);
						isNotReplyOrPostedImg.setVisibility(View.VISIBLE);
					} else {
						ReplayOrPostedListView.setVisibility(View.VISIBLE);
						isNotReplyOrPostedImg.setVisibility(View.GONE);
						// The adapter gets its own callback rather than the activity. That
						// callback records the reply being answered, shows the input bar with a
						// hint naming its author, and toggles the soft keyboard.
						replyAdapter = new ReplyAdapter(replayInfoList,
								ReplayOrPostedActivity.this,
								new ReplyAdapter.MyCallInterface() {

									@Override
									public void onReply(ReplayInfo replyInfo) {
										replyInfos = replyInfo;
										replyLayout.setVisibility(View.VISIBLE);
										replyEdit.setHint("回复"
												+ replyInfo.getCreateUserName()
												+ ":");
										replyEdit.setFocusable(true);

										InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
										inputmanger.toggleSoftInput(0,
												InputMethodManager.HIDE_NOT_ALWAYS);
									}
								});
						ReplayOrPostedListView.setAdapter(replyAdapter);
					}
				} else {
					replyAdapter.notifyDataSetChanged();
				}
				ReplayOrPostedListView.onRefreshComplete();
				super.onPostExecute(result);
			}

		}

	}

	/**
	 * Sends one reply to replyInfos, with the composed text as its single parameter.
	 */
	private class ReplyAsyncTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// Posts a form where joinId is the answered reply's id, targetUserId its author,
			// postsId its post and replyClass is fixed to posts. params[0] is the composed text
			// including the prefix.
			String path = HttpUtil.Host
					+ "forum/reply.json";
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("userId", UserInfo.userId);
			map.put("md5", HttpUtil.md5);
			map.put("postsId", replyInfos.getPostsId());
			map.put("joinId", replyInfos.getId());
			map.put("targetUserId", replyInfos.getUserId());
			map.put("replyContent", params[0]);
			map.put("replyClass", "posts");
			String jsonString = "";
			try {
				jsonString = HttpUtil.postRequest(path, map);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jsonString;
		}

		@Override
		protected void onPostExecute(String result) {
			// A non-empty response other than "timeout" counts as success. Both branches clear the
			// input and hint, hide the keyboard and close the face panel. Only the toast differs.
			if (result != null && !"".equals(result) && !"timeout".equals(result)) {
				replyEdit.setText("");
				replyEdit.setHint("");
				Toast.makeText(ReplayOrPostedActivity.this, "评论成功！",
						Toast.LENGTH_SHORT).show();
				InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				inputmanger.hideSoftInputFromWindow(
						replyEdit.getWindowToken(), 0);

				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			} else {
				replyEdit.setText("");
				replyEdit.setHint("");
				Toast.makeText(ReplayOrPostedActivity.this, "评论失败请检查网络！",
						Toast.LENGTH_SHORT).show();
				InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				inputmanger.hideSoftInputFromWindow(
						replyEdit.getWindowToken(), 0);

				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}

			// Runs for both outcomes. The list is only notified, not fetched again.
			replyLayout.setVisibility(View.GONE);
			replyAdapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * Expects an object holding page.count and page.datas. Each field becomes null when its key is
	 * missing or JSON null; other values are kept as strings. A JSONException, for example on an
	 * empty response, ends parsing quietly and keeps any rows already appended.
	 */
	private void parseJsonInvitation(String jsonString) {
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			JSONObject pageObject = jsonObject.getJSONObject("page");
			JSONArray datas = pageObject.getJSONArray("datas");
			// count is read before any row is added, so a missing count adds no rows and keeps the
			// old postedCount.
			postedCount = pageObject.getInt("count");
			for (int i = 0; i < datas.length(); i++) {
				JSONObject jsonObject2 = (JSONObject) datas.opt(i);
				Invitation invitation = new Invitation();
				invitation
						.setCreateTime(jsonObject2.isNull("createTime") ? null
								: jsonObject2.getString("createTime"));
				invitation
						.setCreateUserName(jsonObject2.isNull("createUserName") ? null
								: jsonObject2.getString("createUserName"));
				invitation.setId(jsonObject2.isNull("id") ? null : jsonObject2
						.getString("id"));
				invitation.setIsDel(jsonObject2.isNull("isDel") ? null
						: jsonObject2.getString("isDel"));
				invitation
						.setModifyTime(jsonObject2.isNull("modifyTime") ? null
								: jsonObject2.getString("modifyTime"));
				invitation
						.setModuleId(jsonObject2.isNull("moduleId") ? null
								: jsonObject2.getString("moduleId"));
				invitation
						.setPostsContent(jsonObject2.isNull("postsContent") ? null
								: jsonObject2.getString("postsContent"));
				invitation.setPostsCount(jsonObject2.isNull("postsCount") ? null
						: jsonObject2.getString("postsCount"));
				invitation
						.setPostsStatus(jsonObject2.isNull("postsStatus") ? null
								: jsonObject2.getString("postsStatus"));
				invitation
						.setPostsTitle(jsonObject2.isNull("postsTitle") ? null
								: jsonObject2.getString("postsTitle"));
				invitation.setReplyCount(jsonObject2.isNull("replyCount") ? null
						: jsonObject2.getString("replyCount"));
				invitation.setReplys(jsonObject2.isNull("replys") ? null
						: jsonObject2.getString("replys"));
				invitation.setStatusCH(jsonObject2.isNull("statusCH") ? null
						: jsonObject2.getString("statusCH"));
				invitation.setUserId(jsonObject2.isNull("userId") ? null
						: jsonObject2.getString("userId"));
				invitation
						.setUserImage(jsonObject2.isNull("userImage") ? null
								: jsonObject2.getString("userImage"));
				postedList.add(invitation);
			}
		} catch (JSONException e) {
		}
	}

	/**
	 * Same shape and rules as parseJsonInvitation, filling ReplayInfo rows into replayInfoList and
	 * setting replyCount. Here a JSONException is printed.
	 */
	private void parseJsonReplys(String jsonString) {
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			JSONObject pageObject = jsonObject.getJSONObject("page");
			JSONArray datas = pageObject.getJSONArray("datas");
			replyCount = pageObject.getInt("count");
			for (int i = 0; i < datas.length(); i++) {
				JSONObject jsonObject2 = (JSONObject) datas.opt(i);
				ReplayInfo reply = new ReplayInfo();
				reply.setCreateTime(jsonObject2.isNull("createTime") ? null
						: jsonObject2.getString("createTime"));
				reply.setCreateUserImage(jsonObject2.isNull("createUserImage") ? null
						: jsonObject2.getString("createUserImage"));
				reply.setCreateUserName(jsonObject2.isNull("createUserName") ? null
						: jsonObject2.getString("createUserName"));
				reply.setIsDel(jsonObject2.isNull("isDel") ? null : jsonObject2
						.getString("isDel"));
				reply.setId(jsonObject2.isNull("id") ? null : jsonObject2
						.getString("id"));
				reply.setModifyTime(jsonObject2.isNull("modifyTime") ? null
						: jsonObject2.getString("modifyTime"));
				reply.setParentClass(jsonObject2.isNull("parentClass") ? null
						: jsonObject2.getString("parentClass"));
				reply.setParentId(jsonObject2.isNull("parentId") ? null
						: jsonObject2.getString("parentId"));
				reply.setPostsId(jsonObject2.isNull("postsId") ? null
						: jsonObject2.getString("postsId"));
				reply.setReplyContent(jsonObject2.isNull("replyContent") ? null
						: jsonObject2.getString("replyContent"));
				reply.setReplys(jsonObject2.isNull("replys") ? null
						: jsonObject2.getString("replys"));
				reply.setTargetContent(jsonObject2.isNull("targetContent") ? null
						: jsonObject2.getString("targetContent"));
				reply.setTargetUserId(jsonObject2.isNull("targetUserId") ? null
						: jsonObject2.getString("targetUserId"));
				reply.setUserId(jsonObject2.isNull("userId") ? null
						: jsonObject2.getString("userId"));
				replayInfoList.add(reply);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Required by ReplyAdapter.MyCallInterface and left empty; the reply adapter is handed the
	 * anonymous callback built in GetReplyAsyncTask instead.
	 */
	@Override
	public void onReply(ReplayInfo replyInfo) {

	}
}
