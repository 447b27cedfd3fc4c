/*
 * Shows a paged feed of user posts fetched from the server, with pull-down to reload and pull-up
 * to load more, plus a bottom input bar for forwarding a post or replying to it.
 * GetBusniessZoneTask fetches a page, jsonDecode parses it into userDynamicDtos, and the
 * BusinessZoneAdapter built by initListView displays that list. Forwards and replies are inserted
 * into the list at once under local client ids kept in addNews and addNewReplys, and ForWardThread
 * or CommentThread later writes the server id into that entry. An emoji popup sized to the stored
 * keyboard height is laid over the soft keyboard area and is dismissed when the keyboard is seen
 * to close.
 */
package com.torviria.weishang.myweishop.businesszone;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.UserDynamicDto;
import com.torviria.weishang.bean.UserDynamicReplyDto;
import com.torviria.weishang.bean.UserInfo;
import com.torviria.weishang.common.Page;
import com.torviria.weishang.common.ToolsUtil;
import com.torviria.weishang.common.facekeyboard.EmoticonsGridAdapter;
import com.torviria.weishang.common.facekeyboard.FaceKeyboard;
import com.torviria.weishang.net.HttpUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessZoneActivity extends Activity {

	/**
	 * One-based page number sent with each fetch. A pull-down resets it to 1, a pull-up advances
	 * it, and a failed fetch rolls it back.
	 */
	private int currPage = 1;
	private int pageSize = 20;
	/**
	 * Total record count taken from the server's page.count. The pull-up handler hands it to Page
	 * to decide whether another page exists.
	 */
	private int count = 0;
	private ProgressDialog pd;
	private PullToRefreshListView mainList;
	private BusinessZoneAdapter businessZoneAdapter;
	private ArrayList<UserDynamicDto> userDynamicDtos;
	private View popUpView;
	private EditText txtSend;
	private LinearLayout parentLayout;
	private Button btnSend;
	private LinearLayout sendLatout;
	private PopupWindow popupWindow;
	private ImageView imgFace;
	private FrameLayout frameLayout;
	// 内容键盘高度
	private int keyboardHeight = 0;
	private String inputSend;
	/**
	 * Keyed by String.valueOf(clientId), so ForWardThread can find the entry it posted for with
	 * the clientId it captured.
	 */
	private Map<String, UserDynamicDto> addNews;
	/**
	 * Next local id for a forward. addForWardInfo increments it after each use, and a pull-down
	 * resets it to 0.
	 */
	private long clientId = 0;
	/**
	 * Set by addReplyInfo once a local reply is added, cleared by a pull-down, and readable or
	 * writable through the accessors at the end of the class.
	 */
	private boolean isNeedRefreshComment = false;
	/**
	 * Same scheme as addNews but for replies, keyed by replyClientId and read back by
	 * CommentThread.
	 */
	private Map<String, UserDynamicReplyDto> addNewReplys;
	private long replyClientId = 0;
	/**
	 * Request code for the new-post screen. onActivityResult only accepts results carrying this
	 * code.
	 */
	private final int ADDNEWDYNAMIC = 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences userShare = getSharedPreferences("weishang",
				Context.MODE_PRIVATE);
		setContentView(R.layout.activity_businesszone);
		// keyboardHeight must be read before init(), because enablePopUpView creates the popup
		// with this height. Without a stored value it falls back to 430.
		keyboardHeight = userShare.getInt("keyboardHeight", 430);
		init();

		// The collections are created only after init(), so nothing may touch them until the first
		// fetch or a returned result.
		userDynamicDtos = new ArrayList<UserDynamicDto>();
		addNews = new HashMap<String, UserDynamicDto>();
		addNewReplys = new HashMap<String, UserDynamicReplyDto>();
		// 加载互动列表
		pd = ProgressDialog.show(this, null, "请稍后……");
		new GetBusniessZoneTask().execute();
	}

	/**
	 * 初始化
	 */
	private void init() {
		frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
		TextView btnReturn = (TextView) findViewById(R.id.btnReturn);
		btnReturn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BusinessZoneActivity.this.finish();
				BusinessZoneActivity.this.overridePendingTransition(
						R.anim.anim_infromleft, R.anim.anim_outtoright);
			}
		});
		// Creates popupWindow. onKeyDown and every input-bar listener call it without a null
		// check, so this must run during onCreate.
		initFaceKeyBoard();
		ImageButton imgAddNew = (ImageButton) findViewById(R.id.imgAddNew);
		imgAddNew.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(BusinessZoneActivity.this, AddNewDynamic.class);
				startActivityForResult(intent, ADDNEWDYNAMIC);
				BusinessZoneActivity.this.overridePendingTransition(
						R.anim.anim_infromright, R.anim.anim_outtoleft);
			}
		});
		mainList = (PullToRefreshListView) findViewById(R.id.mainList);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked, so any returned Intent with this request code inserts its
		// userDynamicDto extra.
		if (requestCode == ADDNEWDYNAMIC && data != null) {
			UserDynamicDto userDynamicDto = data
					.getSerializableExtra("userDynamicDto") == null ? null
					: (UserDynamicDto) data
							.getSerializableExtra("userDynamicDto");
			// The new post goes to the top of the feed. If the first page has not arrived yet, no
			// adapter exists, so initListView builds one around the current list.
			if (userDynamicDtos.size() > 0)
				userDynamicDtos.add(0, userDynamicDto);
			else
				userDynamicDtos.add(userDynamicDto);
			if (businessZoneAdapter != null)
				businessZoneAdapter.notifyDataSetChanged();
			else
				initListView();

		}
	}

	private void initFaceKeyBoard() {
		parentLayout = (LinearLayout) findViewById(R.id.parentLayout);
		txtSend = (EditText) findViewById(R.id.txtSend);
		parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// heightDifference is the root view height minus the bottom of the visible
						// frame, which is the space the soft keyboard covers. For example, a root
						// of 1920 and r.bottom of 1490 gives 430. That matches the default
						// keyboardHeight, so the popup stays up.
						Rect r = new Rect();
						parentLayout.getWindowVisibleDisplayFrame(r);
						int screenHeight = parentLayout.getRootView()
								.getHeight();
						int heightDifference = screenHeight - (r.bottom);

						// When the keyboard closes the difference drops to about 0 (at most 100).
						// Any value other than keyboardHeight also closes the popup, hides the
						// send bar and restores the emoji icon.
						if ((heightDifference <= 100 || heightDifference != keyboardHeight)
								&& popupWindow.isShowing()) {
							sendLatout.setVisibility(View.GONE);
							imgFace.setImageResource(R.drawable.emuj);
							popupWindow.dismiss();
						}
					}
				});
		popUpView = getLayoutInflater().inflate(R.layout.facekeybroad_layout,
				null);
		// Tapping the text field removes the emoji popup so the soft keyboard takes its place.
		txtSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}
		});
		sendLatout = (LinearLayout) findViewById(R.id.sendLatout);
		sendLatout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the bar itself hides both the soft keyboard and the bar, and closes any
				// open emoji popup.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(txtSend.getWindowToken(), 0);
				sendLatout.setVisibility(View.GONE);
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}
		});
		imgFace = (ImageView) findViewById(R.id.imgFace);
		imgFace.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 表情键盘未显示时弹出
				if (!popupWindow.isShowing()) {
					// 弹出键盘
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// The soft keyboard is requested first, then the popup is placed at the bottom
					// with keyboardHeight, so it covers the same area the keyboard uses.
					imm.showSoftInput(txtSend, 0);
					popupWindow.setHeight(keyboardHeight);
					popupWindow.showAtLocation(parentLayout, Gravity.BOTTOM, 0,
							0);
					imgFace.setImageResource(R.drawable.keyborad);
				} else {
					popupWindow.dismiss();
					imgFace.setImageResource(R.drawable.emuj);
				}
			}
		});
		enablePopUpView();
	}

	/**
	 * 弹出view部署
	 */
	private void enablePopUpView() {
		btnSend = (Button) findViewById(R.id.btnSend);
		// The last argument makes the popup non-focusable, so the EditText keeps focus while emoji
		// are tapped.
		popupWindow = new PopupWindow(popUpView, ViewGroup.LayoutParams.FILL_PARENT,
				keyboardHeight, false);
		FaceKeyboard fk = ((FaceKeyboard) popUpView
				.findViewById(R.id.faceKeyboard));
		fk.setDeleteClickListener(new FaceKeyboard.DeleteClickListener() {

			@Override
			public void deleteClickListener() {
				// Deletes the one character before the cursor. Nothing happens when the cursor is
				// at position 0.
				int index = txtSend.getSelectionStart();
				if (index > 0) {
					Editable editable = txtSend.getEditableText();
					editable.delete(index - 1, index);
				}
			}
		});
		fk.setKeyClickListener(new EmoticonsGridAdapter.KeyClickListener() {

			@Override
			public void keyClickedIndex(String index) {
				// Characters 4 to 7 of the key string are read as a one-based index into
				// R.array.faces. For example, a key whose characters 4 to 7 are 0003 inserts
				// faces[2] at the cursor.
				String faceNumber = index.substring(4, 8);
				String faceText = getResources().getStringArray(R.array.faces)[Integer
						.valueOf(faceNumber) - 1];
				int selectionIndex = txtSend.getSelectionStart();
				Editable editable = txtSend.getEditableText();
				editable.insert(selectionIndex, faceText);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// Only the first press of Back, not key repeats, is checked. It closes an open emoji popup
		// and consumes the event. Otherwise Back keeps its default behaviour.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
				flag = false;
			} else
				flag = super.onKeyDown(keyCode, event);
		} else
			flag = super.onKeyDown(keyCode, event);
		return flag;
	}

	/**
	 * 初始化监听器
	 */
	private void initListView() {
		// A single listener object serves as both the forward and the comment callback for the
		// adapter.
		ForWardOnClickListener forWardOnClickListener = new ForWardOnClickListener();
		businessZoneAdapter = new BusinessZoneAdapter(BusinessZoneActivity.this,
				userDynamicDtos, forWardOnClickListener,
				forWardOnClickListener);
		mainList.setAdapter(businessZoneAdapter);
		// BOTH enables pulling at the top (reload) and at the bottom (next page).
		mainList.setMode(PullToRefreshBase.Mode.BOTH);
		mainList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				// A pull-down starts again from page 1 and clears the local ids and pending maps.
				// The list shown stays until page 1 arrives.
				currPage = 1;
				addNews = new HashMap<String, UserDynamicDto>();
				addNewReplys = new HashMap<String, UserDynamicReplyDto>();
				clientId = 0;
				isNeedRefreshComment = false;
				replyClientId = 0;
				new GetBusniessZoneTask().execute();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				Page page = new Page();
				page.setCurrPage(currPage);
				page.setCount(count);
				page.setPageSize(pageSize);
				page.countPage();
				// Page decides from count and pageSize whether a further page exists. currPage only
				// advances when it does.
				if (page.isNextPage()) {
					currPage = page.nextPage();
					new GetBusniessZoneTask().execute();
				} else {
					Toast.makeText(BusinessZoneActivity.this,
							R.string.nomore_data, Toast.LENGTH_SHORT).show();
					// No fetch starts in this case, so this task ends the pull-up indicator about
					// a second later from the UI thread.
					new RefreshCompleteTask().execute();
				}
			}
		});
	}

	/**
	 * 解析动态列表
	 * 
	 * @param jsonContent
	 */
	private void jsonDecode(String jsonContent) {
		// Appends to userDynamicDtos rather than replacing it. The caller swaps in a fresh list
		// for page 1 before calling this. The progress dialog is dismissed on both the success and
		// the error path.
		Gson gson = new Gson();
		Type dynamicType = new TypeToken<UserDynamicDto>() {
		}.getType();
		try {
			JSONObject jsonObject = new JSONObject(jsonContent);
			// A JSON null page reads back as the text "null" through getString and is skipped. A
			// missing page key throws JSONException, which shows the timeout toast.
			if (jsonObject.getString("page") != null
					&& !jsonObject.getString("page").equals("null")) {
				JSONObject page = jsonObject.getJSONObject("page");

				count = Integer.valueOf(page.getString("count"));
				if (!page.isNull("datas") && page.getString("datas") != null
						&& !page.getString("datas").equals("null")) {
					// The datas array is parsed again from its string form, and each element is
					// turned into a UserDynamicDto by Gson.
					JSONArray ja = new JSONArray(page.getString("datas"));
					for (int i = 0; i < ja.length(); i++) {
						UserDynamicDto userDynamicDto;
						String dynamicJson = ja.getString(i);
						userDynamicDto = gson.fromJson(dynamicJson, dynamicType);
						userDynamicDtos.add(userDynamicDto);
					}
				}

			}
			if (pd.isShowing())
				pd.dismiss();
		} catch (JSONException e) {
			if (pd.isShowing())
				pd.dismiss();
			Toast.makeText(BusinessZoneActivity.this, R.string.timeout,
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * 添加转发信息到列表
	 * 
	 * @param index
	 */
	private void addForWardInfo(int index) {
		// Builds the local copy of a forward as a post by the current user, using the text in
		// inputSend, the current time and the current clientId.
		UserDynamicDto userDynamicDto = new UserDynamicDto();
		userDynamicDto.setClientId(clientId);
		userDynamicDto.setCreateUserImage(UserInfo.userImage);
		userDynamicDto.setCreateUserName(UserInfo.userRealName);
		Date nowdate = new Date();
		userDynamicDto.setCreateTime(nowdate.getTime());
		userDynamicDto.setContent(inputSend);
		userDynamicDto.setUserId(Long.valueOf(UserInfo.userId));
		userDynamicDto.setPraise(false);
		UserDynamicDto userDynamicDtoForWard = new UserDynamicDto();
		// When the chosen post is itself a forward, the new entry points at that post's inner
		// forwarded post instead, so a forward never wraps another forward.
		if (userDynamicDtos.get(index).isForward()) {
			userDynamicDtoForWard.setId(userDynamicDtos.get(index)
					.getForwardDynamic().getId());
			userDynamicDtoForWard.setContent(userDynamicDtos.get(index)
					.getForwardDynamic().getContent());
			userDynamicDtoForWard.setImages(userDynamicDtos.get(index)
					.getForwardDynamic().getImages());
			userDynamicDto.setForward(true);
			userDynamicDto.setForwardDynamic(userDynamicDtoForWard);
			// Inserting at position 0 shifts every existing post down by one, so indexes taken
			// earlier now point one row lower.
			userDynamicDtos.add(0, userDynamicDto);
		} else {
			userDynamicDtoForWard.setId(userDynamicDtos.get(index).getId());
			userDynamicDtoForWard
					.setContent(userDynamicDtos.get(index).getContent());
			userDynamicDtoForWard
					.setImages(userDynamicDtos.get(index).getImages());
			userDynamicDto.setForward(true);
			userDynamicDto.setForwardDynamic(userDynamicDtoForWard);
			userDynamicDtos.add(0, userDynamicDto);
		}
		// The entry is stored under the clientId that ForWardThread was already started with
		// (SendOnClickListener starts the task first), and only then is the counter advanced.
		addNews.put(String.valueOf(clientId), userDynamicDto);
		clientId++;
		businessZoneAdapter.notifyDataSetChanged();
		Toast.makeText(BusinessZoneActivity.this, R.string.bz_forward_successful,
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Appends a local reply to the post at index, creating its reply list if it has none.
	 * toUserRealName is set only when replying to another reply.
	 */
	private void addReplyInfo(int index, UserDynamicReplyDto replyDto) {
		UserDynamicDto userDynamicDto = userDynamicDtos.get(index);
		List<UserDynamicReplyDto> list = userDynamicDto.getReplys();
		if (list == null)
			list = new ArrayList<UserDynamicReplyDto>();
		UserDynamicReplyDto userDynamicReplyDto = new UserDynamicReplyDto();
		userDynamicReplyDto.setClientId(replyClientId);
		userDynamicReplyDto.setContent(inputSend);
		userDynamicReplyDto.setDynamicId(userDynamicDto.getId());
		if (replyDto != null)
			userDynamicReplyDto.setToUserRealName(replyDto.getUserRealName());
		userDynamicReplyDto.setUserId(Long.valueOf(UserInfo.userId));
		userDynamicReplyDto.setUserRealName(UserInfo.userRealName);
		list.add(userDynamicReplyDto);
		addNewReplys.put(String.valueOf(replyClientId), userDynamicReplyDto);
		userDynamicDto.setReplys(list);
		replyClientId++;
		isNeedRefreshComment = true;
		businessZoneAdapter.notifyDataSetChanged();
	}

	private class RefreshCompleteTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... arg0) {
			try {
				// The sleep only delays onPostExecute, so onRefreshComplete runs on the UI thread
				// about one second later.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			mainList.onRefreshComplete();
		}

	}

	/**
	 * 加载动态列表
	 * 
	 */
	private class GetBusniessZoneTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String jsonString = "";
			try {
				// Sends userId, currPage, pageSize and md5 as a GET request. currPage is read when
				// the background work runs, not when the task is created.
				String path = HttpUtil.Host
						+ "queryAttentionDynamicByUserId.json";
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("userId", UserInfo.userId);
				map.put("currPage", currPage);
				map.put("pageSize", pageSize);
				map.put("md5", HttpUtil.md5);
				jsonString = HttpUtil.getRequest(path, map);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jsonString;
		}

		@Override
		protected void onPostExecute(String result) {
			// Any non-empty reply counts as loaded here, even if jsonDecode then hit a parse
			// error.
			if (result != null && result.trim().length() > 0) {
				// Page 1 replaces userDynamicDtos with a new list and builds a new adapter for it.
				// Later pages append to the same list and only notify the adapter.
				if (currPage == 1)
					userDynamicDtos = new ArrayList<UserDynamicDto>();
				jsonDecode(result);
				if (currPage == 1)
					initListView();
				else
					businessZoneAdapter.notifyDataSetChanged();
				// Stores the time of this successful load in preferences as lasttimeBusinessZone,
				// formatted yyyy-MM-dd HH:mm:ss.
				Date date = new Date();
				SharedPreferences userShare = getSharedPreferences("weishang",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = userShare.edit();
				SimpleDateFormat sf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				String lastTime = sf.format(date);
				edit.putString("lasttimeBusinessZone", lastTime);
				edit.commit();
			} else {
				// A page that failed to load is asked for again by the next pull-up.
				if (currPage > 1)
					currPage--;
				if (pd.isShowing())
					pd.dismiss();
				Toast.makeText(BusinessZoneActivity.this, R.string.timeout,
						Toast.LENGTH_SHORT).show();
			}
			// Reached on both paths, so the pull indicator always stops once a fetch returns.
			mainList.onRefreshComplete();
		}

	}

	/**
	 * Receives forward and comment taps from the adapter. Each call opens the input bar and
	 * rebinds btnSend, so the button always acts on the most recently chosen item.
	 */
	class ForWardOnClickListener implements
			BusinessZoneAdapter.ForwardInterface,
			BusinessZoneAdapter.CommentInterface {

		@Override
		public void actionForward(String id, final int index) {
			sendLatout.setVisibility(View.VISIBLE);
			txtSend.setFocusable(true);
			txtSend.requestFocus();
			txtSend.setFocusableInTouchMode(true);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Toggles the soft keyboard for the now-focused field. HIDE_NOT_ALWAYS applies only if
			// the toggle ends up hiding it.
			imm.toggleSoftInputFromWindow(txtSend.getWindowToken(),
					0,
					InputMethodManager.HIDE_NOT_ALWAYS);
			// 设置发送按钮
			btnSend.setText(getResources().getString(R.string.bz_btn_forward));
			// isSend false tells SendOnClickListener to forward. The last argument is null because
			// a forward never targets a reply.
			btnSend.setOnClickListener(new SendOnClickListener(id, index,false,null));
		}

		/**
		 * 回复
		 */
		@Override
		public void actionComment(String id,UserDynamicReplyDto userDynamicReplyDto, int index) {
			sendLatout.setVisibility(View.VISIBLE);
			txtSend.setFocusable(true);
			txtSend.requestFocus();
			txtSend.setFocusableInTouchMode(true);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInputFromWindow(txtSend.getWindowToken(),
					0,
					InputMethodManager.HIDE_NOT_ALWAYS);
			// 设置回复按钮
			btnSend.setText(getResources().getString(R.string.bz_btn_send));
			// A null userDynamicReplyDto means a reply to the post itself, and the hint is left as
			// it was. Otherwise the hint names the person being answered, and that reply is passed
			// on so the request can carry its user and parent id.
			if(userDynamicReplyDto == null)
			btnSend.setOnClickListener(new SendOnClickListener(id, index,true,null));
			else{
				txtSend.setHint("回复" + userDynamicReplyDto.getUserRealName()+":");
				btnSend.setOnClickListener(new SendOnClickListener(id, index,true,userDynamicReplyDto));
			}
			// Measures the row at index + 1 with no size limits, to get its full height.
			View view = businessZoneAdapter.getView(index + 1, null, mainList);
			view.measure(View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED));
			int height = view.getMeasuredHeight();
			int scHeight = frameLayout.getHeight();
			// nowScHeight is the frame height left above the keyboard plus a 50 pixel margin. For
			// example, a 1200 frame with keyboardHeight 430 leaves 720.
			int nowScHeight = scHeight - (keyboardHeight + 50);
			// Both branches set the row top to nowScHeight - height, placing the row's bottom just
			// above the keyboard. A 300 high row starts at 420, and a 900 high row starts at -180.
			if (nowScHeight >= height) {
				mainList.getRefreshableView().setSelectionFromTop(
						index + 2, nowScHeight - height);
			} else {
				mainList.getRefreshableView().setSelectionFromTop(
						index + 2, -(height - nowScHeight));
			}
		}

	}
	
	/**
	 * Captures the target post id, its list index, the mode (isSend true means reply, false means
	 * forward) and the optional reply being answered, when the bar is opened.
	 */
	class SendOnClickListener implements android.view.View.OnClickListener {
		private int index;
		private String id;
		private boolean isSend;
		private UserDynamicReplyDto userDynamicReplyDto;

		public SendOnClickListener(String id,int index,boolean isSend,UserDynamicReplyDto userDynamicReplyDto) {
			this.index = index;
			this.id = id;
			this.isSend=isSend;
			this.userDynamicReplyDto=userDynamicReplyDto;
		}

		@Override
		public void onClick(View v) {
			// Empty text shows bz_send_hint, and text rejected by ToolsUtil.isConentHasSpace shows
			// stringerror. In both cases nothing is sent.
			inputSend = txtSend.getText().toString();
			if (inputSend.length() > 0) {
				if (ToolsUtil.isConentHasSpace(inputSend)) {
					if(!isSend){
						// The network task is created before addForWardInfo or addReplyInfo runs,
						// so it captures the same client id that method then stores, before the
						// counter is advanced.
						new ForWardThread(id, inputSend, clientId)
						.execute();
						addForWardInfo(index);
					}else{
						new CommentThread(id, inputSend,index,userDynamicReplyDto,replyClientId)
						.execute();
						addReplyInfo(index,userDynamicReplyDto);
					}
					// After sending, the keyboard, bar, text and emoji popup are all cleared, so
					// the next forward or reply starts from an empty field.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(txtSend.getWindowToken(), 0);
					sendLatout.setVisibility(View.GONE);
					txtSend.setText(null);
					if (popupWindow.isShowing()) {
						popupWindow.dismiss();
					}

				} else {
					Toast.makeText(BusinessZoneActivity.this, R.string.stringerror,
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(BusinessZoneActivity.this, R.string.bz_send_hint,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 提交转发
	 */
	class ForWardThread extends AsyncTask<String, Void, String> {

		/**
		 * Holds the id of the post being forwarded, the entered text, and the clientId of the
		 * local entry to update.
		 */
		private String id;
		private String content;
		private long clientId;

		public ForWardThread(String id, String content, long clientId) {
			this.id = id;
			this.content = content;
			this.clientId = clientId;
		}

		/**
		 * POSTs userId, dynamicId, content and md5. An exception leaves an empty string, which is
		 * reported as a timeout.
		 */
		@Override
		protected String doInBackground(String... params) {
			String jsonString = "";
			try {
				String path = HttpUtil.Host + "forwardDynamic.json";
				Map<String, String> map = new HashMap<String, String>();
				map.put("userId", UserInfo.userId);
				map.put("dynamicId", id);
				map.put("content", content);
				map.put("md5", HttpUtil.md5);
				jsonString = HttpUtil.postRequest(path, map);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jsonString;
		}

		@Override
		protected void onPostExecute(String result) {
			// Only a status of successful updates the local entry and shows a toast. Any other
			// status is ignored without a message.
			if (result != null && result.trim().length() > 0) {
				try {
					JSONObject jo = new JSONObject(result);
					String status = jo.isNull("status") ? null : jo
							.getString("status");
					if (status != null) {
						if (status.equals("successful")) {
							String id = jo.isNull("id") ? null : jo
									.getString("id");
							// The server id replaces the local placeholder entry found through the
							// clientId captured at send time, unless a pull-down has cleared it.
							UserDynamicDto forward = addNews.get(String.valueOf(clientId));
							if (forward != null)
								forward.setId(Long.valueOf(id));
							Toast.makeText(BusinessZoneActivity.this,
									R.string.bz_send_successful,
									Toast.LENGTH_SHORT).show();

						}
					}
				} catch (JSONException e) {
					Toast.makeText(BusinessZoneActivity.this, R.string.timeout,
							Toast.LENGTH_SHORT).show();
				}
			} else
				Toast.makeText(BusinessZoneActivity.this, R.string.timeout,
						Toast.LENGTH_SHORT).show();

		}

	}
	
	/**
	 * Sends one reply and then writes the returned server id into the local reply stored under the
	 * replyClientId captured at send time.
	 */
	class CommentThread extends AsyncTask<String, Void, String> {
		private String id;
		private String content;
		private long replyClientId;
		private int index;
		private UserDynamicReplyDto userDynamicReplyDto;

		public CommentThread(String id, String content,int index,UserDynamicReplyDto userDynamicReplyDto,
				long replyClientId) {
			this.id = id;
			this.content = content;
			this.index=index;
			this.replyClientId = replyClientId;
			this.userDynamicReplyDto=userDynamicReplyDto;
		}

		@Override
		protected String doInBackground(String... params) {
			String jsonString = "";
			try {
				String path = HttpUtil.Host + "replyDynamic.json";
				Map<String, String> map = new HashMap<String, String>();
				map.put("userId", UserInfo.userId);
				map.put("dynamicId", id);
				map.put("content", content);
				// toUserId defaults to the author of the post at index, read from userDynamicDtos
				// when the task runs. For a reply to a reply it is overwritten with that reply's
				// user, and parentId is added.
				map.put("toUserId", userDynamicDtos.get(index).getUserId().toString());
				if(userDynamicReplyDto !=null){
					map.put("toUserId", userDynamicReplyDto.getUserId().toString());
					map.put("parentId",userDynamicReplyDto.getId().toString());
				}
				map.put("md5", HttpUtil.md5);
				jsonString = HttpUtil.postRequest(path, map);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jsonString;
		}

		@Override
		protected void onPostExecute(String result) {
			// Uses the same status handling as ForWardThread. Empty replies and JSON errors show
			// the timeout toast.
			if (result != null && result.trim().length() > 0) {
				try {
					JSONObject jo = new JSONObject(result);
					String status = jo.isNull("status") ? null : jo
							.getString("status");
					if (status != null) {
						if (status.equals("successful")) {
							String id = jo.isNull("id") ? null : jo
									.getString("id");
							// The server id is written into the reply created locally under the
							// captured replyClientId, unless a pull-down has cleared it.
							UserDynamicReplyDto reply = addNewReplys.get(String.valueOf(replyClientId));
							if (reply != null)
								reply.setId(Long.valueOf(id));
							Toast.makeText(BusinessZoneActivity.this,
									R.string.bz_send_successful,
									Toast.LENGTH_SHORT).show();

						}
					}
				} catch (JSONException e) {
					Toast.makeText(BusinessZoneActivity.this, R.string.timeout,
							Toast.LENGTH_SHORT).show();
				}
			} else
				Toast.makeText(BusinessZoneActivity.this, R.string.timeout,
						Toast.LENGTH_SHORT).show();

		}

	}

	/**
	 * Returns the flag that addReplyInfo sets after adding a local reply and that a pull-down
	 * clears.
	 */
	public boolean isNeedRefreshComment() {
		return isNeedRefreshComment;
	}

	/**
	 * Lets other code clear or set the flag directly.
	 */
	public void setNeedRefreshComment(boolean isNeedRefreshComment) {
		this.isNeedRefreshComment = isNeedRefreshComment;
	}

}
