/*
 * Shows one forum post passed in through the launching Intent, loads its replies page by page from
 * the server, and lets the user comment on the post or answer a single reply. onCreate reads the
 * stored keyboard height, builds the views in initView and starts GetReplyByPostIdAsyncTask. That
 * task's result is parsed into replayInfoList, and initListView then rebuilds the list adapter
 * from it. Pull-to-refresh, the page-jump dialog and both send tasks clear or extend
 * replayInfoList, set currPage and start the load again, so currPage, pageSize and replyCount
 * decide which replies are shown. replyType and replyInfos are shared between the reply-list
 * callback, onClick and ReplyOtherTask, and pick which send path runs; an emoticon PopupWindow
 * sized to keyboardHeight is laid over the soft keyboard area.
 */
package com.torviria.weishang.communion;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.Invitation;
import com.torviria.weishang.bean.ReplayInfo;
import com.torviria.weishang.bean.UserInfo;
import com.torviria.weishang.common.ImageUtil;
import com.torviria.weishang.common.Page;
import com.torviria.weishang.common.TimeUtils;
import com.torviria.weishang.common.ToolsUtil;
import com.torviria.weishang.common.facekeyboard.EmoticonsGridAdapter;
import com.torviria.weishang.common.facekeyboard.FaceKeyboard;
import com.torviria.weishang.common.photoview.ImagePagerActivity;
import com.torviria.weishang.common.photoview.NoScrollGridView;
import com.torviria.weishang.communion.adapter.PostedDetilsImageAdapter;
import com.torviria.weishang.communion.adapter.PostedReplyAdapter;
import com.torviria.weishang.myweishop.ShoperInfoActivity;
import com.torviria.weishang.net.HttpUtil;
import com.torviria.weishang.overrideView.CustomDialog;
import com.torviria.weishang.overrideView.MyDialog;
import com.torviria.weishang.overrideView.SandyListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 帖子详情
 */
public class PostedDeatilsActivity extends Activity implements View.OnClickListener,MyDialog.Reply,MyDialog.Cancle,CustomDialog.CancleBack,CustomDialog.Submit,PostedReplyAdapter.CallBack{
	/**
	 * Root layout; it anchors the emoticon popup at the bottom and is observed for layout changes
	 * to tell whether the soft keyboard is up.
	 */
	private LinearLayout parentLayout;
	/**
	 * Inflated face keyboard layout; it becomes the content of popupWindow in enablePopUpView.
	 */
	private View popUpView;
	/*表情键盘弹窗*/
	private PopupWindow popupWindow;
	/**
	 * Built anew on each share tap by initmPopupWindowView; its own touch listener dismisses it
	 * and sets this field back to null.
	 */
	private PopupWindow actionPopupWindow;
	public static final int ActivityId = 1;
	/**
	 * Never changed in the shown code, so the load task prints every request path.
	 */
	private int isOnline = 0;
	// 返回按钮
	private TextView backReturnTxt;
	// 分享按钮
	private ImageView rightShareTxt;
	private ImageView postedDetilsImg;
	// 邀约帖子名称
	private TextView postedDetilsTitle;
	// 邀约帖子实体对象
	private Invitation invitaion;
	// 发帖人名称
	private TextView postedCreateUsernameTxt;
	// 创建邀约时间
	private TextView postedCreateTimeTxt;
	// 创建邀约内容
	private TextView postedDetilsContentTxt;
	// 主题顶部的分割线
	private View detilsCenterLine;
	private View detilsBottomLine;
	// 创建邀约图片资源
	private NoScrollGridView postedDetilsPhotoImg;
	private ImageView emujImgBtn;
	private EditText replyContentEdt;
	private Button replySendBtn;
	// 刷新控件
	private PullToRefreshScrollView postedDetilsScrollview;
	// 回复列表
	private SandyListView replyListView;
	// 没有回帖显示的图片
	private TextView isNotReplyImg;
	/**
	 * Holds every reply loaded so far. Pull-up appends the next page, while pull-down, a page jump
	 * and a successful send clear it before reloading.
	 */
	private ArrayList<ReplayInfo> replayInfoList = null;
	private PostedReplyAdapter adapter;
	private PostedDetilsImageAdapter imageAdapter;
	// 页码
	private int currPage = 1;
	// 每页显示大小
	private int pageSize = 5;
	// 评论内容
	private String replyContentStr = "";
	ArrayList<ArrayList<HashMap<String, Object>>> listGrid = null;
	ArrayList<ImageView> pointList = null;
	// 回贴对象
	private ReplayInfo replyInfos;
	// 回贴类型
	private int replyType = 1;
	// 图片字符串数组
	String[] images = new String[] {};
	// 收集回复的总数
	private int replyCount = 0;
	// 弹出键盘高度
	private int keyboardHeight = 430;
	/**
	 * Starts at 1 and grows on each emoticon button tap; an even count shows the emuj icon and an
	 * odd count shows the keyboard icon.
	 */
	private int clickCount = 1;
	private CustomDialog alertDialog;
	TextView action;
	/**
	 * Avatar display options: RGB_565 bitmaps, memory and disc caching, corners rounded with
	 * radius 10, and def_imghead while loading, on an empty URI or on failure.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
	.bitmapConfig(Bitmap.Config.RGB_565) 
	.cacheInMemory(true).cacheOnDisc(true)
	.displayer(new RoundedBitmapDisplayer(10))
	.resetViewBeforeLoading(true).
	showImageForEmptyUri(R.drawable.def_imghead)
	.showImageOnFail(R.drawable.def_imghead)
	.showImageOnLoading(R.drawable.def_imghead)
	.build();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_posted_detials_info);
		// Read from the "weishang" preferences with 430 as the fallback; it sizes the emoticon
		// popup and is the exact height the layout listener treats as a visible keyboard.
		keyboardHeight = getSharedPreferences("weishang", MODE_PRIVATE).getInt("keyboardHeight", 430);
		initView();
		// The list must exist before the load task finishes, because onPostExecute parses straight
		// into it.
		replayInfoList = new ArrayList<ReplayInfo>();
		new GetReplyByPostIdAsyncTask().execute();
	}
	/**
	 * 初始化界面
	 */
	@SuppressWarnings("deprecation")
	private void initView() {
		parentLayout = (LinearLayout) findViewById(R.id.parentLayout);
		// The rest of initView reads invitaion with no null check, so the caller must put an
		// Invitation under "invitaion" in the Intent.
		if (getIntent().getSerializableExtra("invitaion") != null) {
			invitaion = (Invitation) getIntent().getSerializableExtra(
					"invitaion");
		}
		backReturnTxt = (TextView) findViewById(R.id.back_return);
		rightShareTxt = (ImageView) findViewById(R.id.right_share_tv);
		postedDetilsImg = (ImageView) findViewById(R.id.posted_detils_img);
		postedCreateUsernameTxt = (TextView) findViewById(R.id.posted_detils_user_name);
		postedCreateTimeTxt = (TextView) findViewById(R.id.posted_create_time);
		postedDetilsTitle = (TextView) findViewById(R.id.posted_detils_title);
		postedDetilsContentTxt = (TextView) findViewById(R.id.posted_detils_content);
		postedDetilsPhotoImg = (NoScrollGridView) findViewById(R.id.posted_detils_photo);
		postedDetilsScrollview = (PullToRefreshScrollView) findViewById(R.id.posted_detils_scrollview);
		// 设置上下拉刷新
		postedDetilsScrollview.setMode(PullToRefreshBase.Mode.BOTH);
		// 回复引用
		emujImgBtn = (ImageView) findViewById(R.id.emoj_btn);
		replyContentEdt = (EditText) findViewById(R.id.reply_content_edt);
		replySendBtn = (Button) findViewById(R.id.reply_send_btn);
		detilsCenterLine = findViewById(R.id.detils_center_line);
		detilsBottomLine = findViewById(R.id.detils_bottom_line);
		// All of these clicks go to onClick, which tells the views apart by comparing v with each
		// field.
		postedDetilsImg.setOnClickListener(this);
		emujImgBtn.setOnClickListener(this);
		rightShareTxt.setOnClickListener(this);
		backReturnTxt.setOnClickListener(this);
		replySendBtn.setOnClickListener(this);
		// 设置名称
		postedCreateUsernameTxt.setText(invitaion.getCreateUserName() != ""
				&& invitaion.getCreateUserName() != null ? invitaion
				.getCreateUserName() : "");
		// 设置发布的时间
		postedCreateTimeTxt.setText(TimeUtils.getStrTime(invitaion
				.getCreateTime()));
		// 设置头像
		ImageLoader.getInstance().displayImage(
				HttpUtil.imgHost + invitaion.getUserImage(), postedDetilsImg,options);
		postedDetilsTitle
				.setText(invitaion.getPostsTitle() != ""
						&& invitaion.getPostsTitle() != null ? invitaion
						.getPostsTitle() : "");
		// 帖子的内容
		String content = "";
		// 设置显示的内容
		if (invitaion.getPostsContent() != null
				&& invitaion.getPostsContent().length() > 0) {
			// Splits the post body into text and image list. For "Nice day$images{a.jpg,b.jpg}"
			// the text is "Nice day"; the list starts 8 characters after the marker (the marker's
			// length) and drops the last character, giving "a.jpg,b.jpg", which splits into two
			// names.
			if (invitaion.getPostsContent().indexOf("$images{") != -1) {
				content = invitaion.getPostsContent().substring(0,
						invitaion.getPostsContent().indexOf("$images{"));
				images = invitaion.getPostsContent().substring(
						invitaion.getPostsContent().indexOf("$images{") + 8,
						invitaion.getPostsContent().length() - 1).split(",");
			} else {
				// With no marker, the whole body is text and images stays the empty array it was
				// given at declaration.
				content = invitaion.getPostsContent();
			}
		}
		// 设置帖子内容
		postedDetilsContentTxt.setText(ImageUtil.replaceString(
				content != "" ? content : "", this));
		// The grid adapter and the click handler below use the same images array, so a tapped
		// position indexes directly into it.
		imageAdapter = new PostedDetilsImageAdapter(images, this);
		postedDetilsPhotoImg.setAdapter(imageAdapter);
		postedDetilsPhotoImg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				imageBrower(position, images);
			}
		});
		postedDetilsScrollview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
				// 上拉刷新和下拉刷新事件
					@Override
					public void onRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						// Pull-down starts over: the list is emptied and the adapter told at once,
						// so old rows vanish before page 1 is fetched again.
						if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
							// 下拉刷新清空数据
							replayInfoList.clear();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
							currPage = 1;
							new GetReplyByPostIdAsyncTask().execute();
						} else if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
							// Pull-up asks Page, built from currPage, the total replyCount from
							// the last response and pageSize, whether a further page exists; if
							// one does, its rows are appended to what is already shown.
							Page<Object> page = new Page<Object>();
							page.setCurrPage(currPage);
							page.setCount(replyCount);
							page.setPageSize(pageSize);
							page.countPage();
							if (page.isNextPage()) {
								currPage = page.nextPage();
								new GetReplyByPostIdAsyncTask().execute();
							} else {
								// No task runs in this branch, so the refresh indicator has to be
								// ended here or it would keep spinning.
								postedDetilsScrollview.onRefreshComplete();
								Toast.makeText(PostedDeatilsActivity.this, "没有更多数据",Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
		// Must be inflated before enablePopUpView, which builds popupWindow from this view and
		// looks up the FaceKeyboard inside it.
		popUpView = getLayoutInflater().inflate(R.layout.facekeybroad_layout,
				null);
		enablePopUpView();
	}

	/**
	 * 查看帖子的图片
	 * @param position
	 * @param images
	 */
	private void imageBrower(int position, String[] images) {
		// Hands the viewer the full image array and the tapped index, so it opens on that picture
		// and can page through the others.
		Intent intent = new Intent(PostedDeatilsActivity.this,
				ImagePagerActivity.class);
		intent.putExtra("image_urls", images);
		intent.putExtra("image_index", position);
		startActivity(intent);
	}

	/**
	 * 初始化回复列表
	 */
	private void initListView() {
		// The divider above the replies is shown only when at least one reply was loaded.
		if (replayInfoList.size() != 0 && replayInfoList != null) {
			detilsCenterLine.setVisibility(View.VISIBLE);
		} else {
			detilsCenterLine.setVisibility(View.GONE);
		}
		// The adapter is rebuilt on every load from the whole replayInfoList, so appended pages
		// appear together with the earlier ones.
		replyListView = (SandyListView) findViewById(R.id.reply_list_view);
		isNotReplyImg = (TextView) findViewById(R.id.is_not_reply);
		// 判断是否有回复
		if (replayInfoList != null && replayInfoList.size() != 0) {
			isNotReplyImg.setVisibility(View.GONE);
			replyListView.setVisibility(View.VISIBLE);
			// The poster's user id is passed to the adapter. Its callback switches the input to
			// reply mode: it stores the target reply, sets the hint to "回复" plus that user's name,
			// and toggles the soft keyboard open.
			adapter = new PostedReplyAdapter(this, invitaion.getUserId(),
					replayInfoList, new PostedReplyAdapter.CallBack() {
						@Override
						public void Reply(ReplayInfo replayInfo) {
							// ReplyOtherTask sets replyType back to 1 once this reply is sent,
							// so later sends are comments on the post again.
							replyType = 2;
							replyInfos = replayInfo;
							replyContentEdt.setHint("回复"+replyInfos.getCreateUserName()+":");
							// Puts the cursor after any text already typed.
							replyContentEdt.setSelection(replyContentEdt.getText().length());//设置光标位置
							replyContentEdt.setFocusable(true);
							((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
						}
					});
			replyListView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		} else {
			// With no replies, the empty-state text replaces the list.
			isNotReplyImg.setVisibility(View.VISIBLE);
			replyListView.setVisibility(View.GONE);
		}
	}

	/**
	 * 回复列表
	 * 
	 * @param result
	 */
	private void parseJsonReplys(final String result) {
		// Top-level "count" is the total number of replies and drives paging; the rows come from
		// "data.replys". A JSON null in any field becomes a Java null. If parsing fails part way,
		// rows added before the failure stay in the list; a missing "data" object leaves
		// replyCount at its old value.
		try {
			JSONObject jsonObject = new JSONObject(result);
			JSONObject dataObject = jsonObject.getJSONObject("data");
			replyCount = jsonObject.getInt("count");
			// 回复的集合
			JSONArray replyArray = dataObject.getJSONArray("replys");
			for (int i = 0; i < replyArray.length(); i++) {
				// Each array element is cast to JSONObject, so every entry must be an object.
				JSONObject obj = (JSONObject) replyArray.opt(i);
				ReplayInfo reply = new ReplayInfo();
				// 创建时间
				reply.setCreateTime(obj.isNull("createTime") ? null
						: obj.getString("createTime"));
				// 创建人头像
				reply.setCreateUserImage(obj.isNull("createUserImage") ? null
						: obj.getString("createUserImage"));
				// 创建人昵称
				reply.setCreateUserName(obj.isNull("createUserName") ? null
						: obj.getString("createUserName"));
				// 是否删除
				reply.setIsDel(obj.isNull("isDel") ? null
						: obj.getString("isDel"));
				// 回复的id
				reply.setId(obj.isNull("id") ? null : obj
						.getString("id"));
				// 修改的时间
				reply.setModifyTime(obj.isNull("modifyTime") ? null
						: obj.getString("modifyTime"));
				// 父类类别
				reply.setParentClass(obj.isNull("parentClass") ? null
						: obj.getString("parentClass"));
				// 父类id
				reply.setParentId(obj.isNull("parentId") ? null
						: obj.getString("parentId"));
				// 贴子id
				reply.setPostsId(obj.isNull("postsId") ? null
						: obj.getString("postsId"));
				// 回复的内容
				reply.setReplyContent(obj.isNull("replyContent") ? null
						: obj.getString("replyContent"));
				// Nested replies are stored as the text form of that JSON value and are not parsed
				// further here.
				reply.setReplys(obj.isNull("replys") ? null
						: obj.getString("replys"));
				// 目标内容
				reply.setTargetContent(obj.isNull("targetContent") ? null
						: obj.getString("targetContent"));
				// 目标用户的id
				reply.setTargetUserId(obj.isNull("targetUserId") ? null
						: obj.getString("targetUserId"));
				// 用户的id
				reply.setUserId(obj.isNull("userId") ? null
						: obj.getString("userId"));
				// Appending rather than replacing is what lets pull-up pages accumulate.
				replayInfoList.add(reply);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 加载帖子的回复列表
	 */
	private class GetReplyByPostIdAsyncTask extends
			AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String jsonString = "";
			try {
				// 回帖列表的接口
				String path = HttpUtil.Host + "forum/queryByPostsId.json"
								+ "?md5=" + HttpUtil.md5 + "&postsId="
								+ invitaion.getId() + "&currPage=" + currPage
								+ "&pageSize=" + pageSize;
				// GET to queryByPostsId.json with md5, the post id, currPage and pageSize as query
				// parameters. Any exception is printed and swallowed, leaving the empty string as
				// the result.
				jsonString = HttpUtil.getRequest(path);
				if (isOnline != 1) {
					System.out.println(path);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jsonString;
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty response makes the JSON parse fail inside parseJsonReplys, leaving the list
			// unchanged. The list view is still rebuilt from it. A failed request (null) changes
			// nothing.
			if (result != null) {
				parseJsonReplys(result);
				initListView();
				// This also ends a refresh started by pull-down or pull-up, since both of them run
				// this task.
				postedDetilsScrollview.onRefreshComplete();
				super.onPostExecute(result);
			}
		}
	}

	/**
	 * Builds a 200 by 100 popup holding the action entry. Touching its content dismisses it and
	 * clears the field; returning false leaves the touch unconsumed.
	 */
	public void initmPopupWindowView(){
		View customView=getLayoutInflater().inflate(R.layout.activity_action_popupwindow, null,false);
		/*建立PopUpwindow实例对象*/
		actionPopupWindow=new PopupWindow(customView,200,100);
		actionPopupWindow.setAnimationStyle(R.style.AnimationFade);
		customView.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(actionPopupWindow != null && actionPopupWindow.isShowing()){
					actionPopupWindow.dismiss();
					actionPopupWindow=null;
				}
				return false;
			}
		});
		// Clicks on this view reach onClick through the v == action branch.
		action=(TextView) customView.findViewById(R.id.action_name);
		action.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		if (v == backReturnTxt) {
			this.finish();
		} else if (v == replySendBtn) {
			// Trimming first means input made only of whitespace counts as empty.
			replyContentStr = replyContentEdt.getText().toString().trim();
			// Taps that isFastDoubleClick reports as too quick are ignored, so one tap cannot
			// start two sends.
			if (!TimeUtils.isFastDoubleClick()) {
				// replyType 1 comments on the post itself; 2 answers the reply stored in
				// replyInfos.
				if (replyType == 1) {
					if ("".equals(replyContentStr)
							|| replyContentStr.length() == 0) {
						Toast.makeText(this, "请输入评论内容！！", Toast.LENGTH_SHORT)
								.show();
					} else {
						// The 800-character limit applies only to comments on the post; the
						// replyType 2 path has no length check.
						if(replyContentStr.length()>800){
							Toast.makeText(this, "评论的内容大于800个字符！！", Toast.LENGTH_SHORT).show();
						}else{							
							// If ToolsUtil rejects the text, the stringerror message is shown and
							// nothing is sent.
							if (!ToolsUtil.isConentHasSpace(replyContentStr)) {
								Toast.makeText(this, R.string.stringerror,
										Toast.LENGTH_SHORT).show();
								return;
							}
							new ReplyPostedTask().execute(replyContentStr);
						}
					}
				} else if (replyType == 2) {
					if ("".equals(replyContentStr)
							|| replyContentStr.length() == 0) {
						Toast.makeText(this, "请输入评论内容！！", Toast.LENGTH_SHORT)
								.show();
					} else {
						if (!ToolsUtil.isConentHasSpace(replyContentStr)) {
							Toast.makeText(this, R.string.stringerror,
									Toast.LENGTH_SHORT).show();
							return;
						}
						// The target's name is prefixed so the sent text matches the hint:
						// answering user A with "ok" sends "回复A:ok".
						String content = "回复"
								+ replyInfos.getCreateUserName() + ":"
								+ replyContentStr;
						new ReplyOtherTask().execute(content);
					}
				}
			}
		} else if (v == postedDetilsImg) {
			// The avatar opens the poster's profile; CLEAR_TOP together with SINGLE_TOP reuses an
			// existing ShoperInfoActivity instead of stacking another one.
			Intent intent = new Intent(this, ShoperInfoActivity.class);
			intent.putExtra("userId", invitaion.getUserId());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}else if(v == rightShareTxt){
			// The share icon toggles the action popup, creating a fresh one each time it opens and
			// dropping it 50 pixels left of and 10 pixels below the icon.
			if(actionPopupWindow!=null&&actionPopupWindow.isShowing()){
				actionPopupWindow.dismiss();
			}else{
				initmPopupWindowView();
				actionPopupWindow.showAsDropDown(rightShareTxt,-50,10);  
			}
		}else if(v==action){
			//初始化跳转页面	
			actionPopupWindow.dismiss();
			// The dialog title is current page over total pages, with zero replies treated as one
			// so it reads "1/1". With replyCount 12 and pageSize 5, 12 % 5 is 2, so the total is
			// 12 / 5 + 1 = 3, and page 2 shows "2/3".
			int count = replyCount == 0 ? 1: replyCount;
			alertDialog = new CustomDialog(this, currPage + "/" + ((count % pageSize == 0) ? (count / pageSize) :(count / pageSize + 1)),R.style.customDialog, new CustomDialog.CancleBack() {
				@Override
				public void cancle() {
					alertDialog.dismiss();
				}
			}, new CustomDialog.Submit() {
				@Override
				public void submit() {
					EditText pageNumEdt = (EditText) alertDialog.findViewById(R.id.pageNumber);
					String pageNum = pageNumEdt.getText().toString();
					// The total is worked out here from replyCount with no zero substitution, so
					// with no replies it is 0 and any page number of 1 or more is refused as too
					// large.
					int totlePage = 0;
					if (replyCount % pageSize == 0) {
						totlePage = replyCount / pageSize;
					} else {
						totlePage = replyCount / pageSize + 1;
					}
					if ("".equals(pageNum) || pageNum == null) {
						Toast.makeText(PostedDeatilsActivity.this, "输入跳转页码！", Toast.LENGTH_SHORT).show();
					} else {
						int jumpPage = Integer.parseInt(pageNum);
						if (jumpPage < 1) {
							Toast.makeText(PostedDeatilsActivity.this, "跳转页码为1-9数字！",Toast.LENGTH_SHORT).show();
						} else if (jumpPage > totlePage) {
							Toast.makeText(PostedDeatilsActivity.this, "当前页码大于总页码！",Toast.LENGTH_SHORT).show();
						} else if (jumpPage <= totlePage) {
							// A valid jump fetches only that page: the list is emptied first, so
							// earlier pages are not kept.
							currPage = jumpPage;
							InputMethodManager imm = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
							imm.hideSoftInputFromWindow(pageNumEdt.getWindowToken(), 0);
							if (alertDialog != null && alertDialog.isShowing()) {
								alertDialog.dismiss();
							}
							replayInfoList.clear();
							new GetReplyByPostIdAsyncTask().execute();
						} else {
							InputMethodManager imm = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
							imm.hideSoftInputFromWindow(pageNumEdt.getWindowToken(), 0);
							alertDialog.dismiss();
						}
					}
				}
			});
			alertDialog.show();
			
		} else if (v == emujImgBtn) {
			// Focuses the input and flips the icon by clickCount parity. It asks for the soft
			// keyboard and then toggles the emoticon popup at the bottom of the screen at
			// keyboardHeight, so it covers the keyboard area.
			replyContentEdt.setFocusable(true);   
			replyContentEdt.setFocusableInTouchMode(true);   
			replyContentEdt.requestFocus();
			clickCount++;
			if(clickCount%2==0){
				emujImgBtn.setImageResource(R.drawable.emuj); 
			}else{					
				emujImgBtn.setImageResource(R.drawable.keyborad); 
			}
			/*弹出软键盘*/
			InputMethodManager inputManager = (InputMethodManager) replyContentEdt.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.showSoftInput(replyContentEdt, 0);
			if (!popupWindow.isShowing()) {
				popupWindow.setHeight(keyboardHeight);
				popupWindow.showAtLocation(parentLayout, Gravity.BOTTOM, 0, 0);
			    ((ImageView) v).setImageResource(R.drawable.keyborad); 
			} else {
				popupWindow.dismiss();
			}  
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the emoticon popup is up, Back only closes it; returning false without calling
		// super keeps the activity open.
		if (keyCode == KeyEvent.KEYCODE_BACK && popupWindow.isShowing()) {
			popupWindow.dismiss();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	/**
	 * 发表评论
	 */
	private class ReplyPostedTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
			// 回帖的接口名称
			String path = HttpUtil.Host + "forum/reply.json";
			// 提交的参数
			Map<String, String> map = new HashMap<String, String>();
			// Comments on the post carry parentClass "posts" and address the poster as
			// targetUserId.
			map.put("userId", UserInfo.userId);
			map.put("md5", HttpUtil.md5);
			map.put("postsId", invitaion.getId());
			map.put("parentClass", "posts");
			map.put("replyContent", params[0]);
			map.put("targetUserId", invitaion.getUserId());
			String jsonString = "";
			try {
				jsonString = HttpUtil.postRequest(path, map);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jsonString;
		}
		@Override
		protected void onPostExecute(String result) { // 回复
			// An empty, null or "timeout" result counts as failure. The input is cleared either way,
			// but only success reloads the list.
			if ("".equals(result) || result == null || "timeout".equals(result)) {
				replyContentEdt.setText("");
				Toast.makeText(PostedDeatilsActivity.this, "评论失败！",Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(PostedDeatilsActivity.this, "评论成功！",Toast.LENGTH_SHORT).show();
				replyContentEdt.setText("");
				InputMethodManager imm = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
				imm.hideSoftInputFromWindow(replyContentEdt.getWindowToken(), 0);
				// Closes the emoticon popup so the list can be seen after sending.
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				// currPage is left unchanged, so the current page is fetched again and now
				// includes the new comment if it falls on that page.
				replayInfoList.clear();
				new GetReplyByPostIdAsyncTask().execute();
				super.onPostExecute(result);
			}
		}
	}

	/**
	 * 回复其他人的评论
	 */
	private class ReplyOtherTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
			String path = HttpUtil.Host + "forum/reply.json";
			Map<String, String> map = new HashMap<String, String>();
			map.put("userId", UserInfo.userId);
			map.put("md5", HttpUtil.md5);
			// Replying to a reply sends that reply's post id, its id as joinId and its author as
			// targetUserId, and uses the key replyClass where the post comment uses parentClass.
			map.put("postsId", replyInfos.getPostsId());
			map.put("joinId", replyInfos.getId());
			System.out.println("关联ID："+replyInfos.getId());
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
			// A failed request keeps the input and the reply target, so the reply can be sent
			// again; a sent reply clears them and reloads the list.
			if (!"".equals(result) && result != null && !"timeout".equals(result)) {
				Toast.makeText(PostedDeatilsActivity.this, "回复评论成功！",Toast.LENGTH_SHORT).show();
				replyType = 1;
			} else {
				Toast.makeText(PostedDeatilsActivity.this, "回复评论失败！",Toast.LENGTH_SHORT).show();
				return;
			}
			replyContentEdt.setText("");
			// Clearing the hint removes the "回复name:" prompt now that replyType is back to 1.
			replyContentEdt.setHint("");
			InputMethodManager imm = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
			imm.hideSoftInputFromWindow(replyContentEdt.getWindowToken(), 0);
			replayInfoList.clear();
			new GetReplyByPostIdAsyncTask().execute();
			super.onPostExecute(result);
		}
	}
	/**
	 * 激活表情输入框
	 */
	private void enablePopUpView() {
		// On each layout pass the keyboard height is taken as root height minus the bottom of the
		// visible frame: a 1920 root with the visible bottom at 1490 gives 430. Only a difference
		// above 100 that exactly equals keyboardHeight keeps the emoticon popup; any other value
		// closes it and resets the icon.
		parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {	
				// 获取View可见区域的bottom
				Rect r = new Rect(); 
				parentLayout.getWindowVisibleDisplayFrame(r);
				int screenHeight = parentLayout.getRootView().getHeight();
				int heightDifference = screenHeight - r.bottom;
				/**
				 * 阀值设置为100；
				 *  如果高度差超过100，
				 *  同时heightDifference等于记录的键盘高度，
				 *  说明输入法处于弹出状态；否则如果PopupWindow弹出状态立即隐藏PopupWindow.
				 */            
				if ((heightDifference > 100 && (heightDifference == keyboardHeight))) {                 // keyboard probably just became visible
				}  else {
					if (popupWindow.isShowing()) {
						emujImgBtn.setImageResource(R.drawable.emuj); 
						popupWindow.dismiss();
					}             // keyboard probably just became hidden
				}
			}
		});
		// Created not focusable (last argument false), so the EditText keeps input focus while the
		// popup is shown.
		popupWindow =new PopupWindow(popUpView, ViewGroup.LayoutParams.MATCH_PARENT, keyboardHeight, false);
		FaceKeyboard fk  = (FaceKeyboard) popUpView.findViewById(R.id.faceKeyboard);
		fk.setDeleteClickListener(new FaceKeyboard.DeleteClickListener() {
			@Override
			public void deleteClickListener() { 
                // Removes the one character just before the cursor; at position 0 there is nothing
                // to delete.
                final int index = replyContentEdt.getSelectionStart();
                if (index > 0) {
                    final Editable editable = replyContentEdt.getEditableText();
                    editable.delete(index - 1, index);
                }			
			}
		});

		fk.setKeyClickListener(new EmoticonsGridAdapter.KeyClickListener() {	
			@Override
			public void keyClickedIndex(String index) {
                // Characters 4 to 7 of the key string are read as a 1-based number into
                // R.array.faces; if they read "0003", faces[2] is used.
                String s = index.substring(4, 8);
                String item = PostedDeatilsActivity.this.getResources().getStringArray(R.array.faces)[Integer.valueOf(s) - 1];
				final int selectionIndex = replyContentEdt.getSelectionStart();
				final Editable editable = replyContentEdt.getEditableText();
				// The face string is inserted at the cursor, not appended to the end.
				editable.insert(selectionIndex, item);
			}
		});
		
	}

	/**
	 * The interface callbacks implemented by the activity are empty; the list callback and the
	 * dialog buttons that do act are anonymous instances created in initListView and onClick.
	 */
	@Override
	public void Reply(ReplayInfo replayInfo) {
	}

	@Override
	public void method() {
	}

	@Override
	public void cancle() {
	}

	@Override
	public void submit() {
		
	}


}
