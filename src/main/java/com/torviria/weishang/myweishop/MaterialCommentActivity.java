/*
 * Shows the paged replies for one product, each with its nested sub-replies, and lets the user add
 * a new one. onCreate reads the product and store ids from the launching Intent and starts
 * GetCommentListThread to fetch the page numbered by index. The result comes back as a message to
 * MyHandler, which parses it into the shared replayInfos list and switches between the list and
 * the empty layout. Pulling up at the end of the list asks Page whether another page exists before
 * fetching it. A reply returned by AddMCommentActivity is put at the top of the list.
 */
package com.torviria.weishang.myweishop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.ReplayInfo;
import com.torviria.weishang.common.Constans;
import com.torviria.weishang.common.Page;
import com.torviria.weishang.myweishop.adapter.MaterialCommentAdapter;
import com.torviria.weishang.net.HttpUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MaterialCommentActivity extends Activity {
	private MaterialCommentAdapter materialCommentAdapter;
	private PullToRefreshListView commentList;
	/**
	 * Holds every reply loaded so far, across all pages. It is changed only from MyHandler and
	 * onActivityResult, both on the main thread, and the adapter shows this same list.
	 */
	private ArrayList<ReplayInfo> replayInfos;
	private MyHandler myHandler;
	// 获取评论请求
	private final int GETCOMMENTLIST_CODE = 1001;
	/**
	 * The 1-based page number sent as currPage. A pull-up moves it forward, and a timeout moves it
	 * back one.
	 */
	private int index = 1;
	private int pageSize = 7;
	/**
	 * The total reply count that the server reported in the last parsed page. Page uses it to
	 * decide whether a next page exists.
	 */
	private int count = 0;
	
	private TextView imgReturn;
	private ImageView imgAddNew;
	// 添加回复请求
	private final int TOADDCOMMENT_CODE = 1002;
	private RelativeLayout noCommentLayout;
	
	private String id;//产品id
	/**
	 * Not used in the request. It is only passed on to AddMCommentActivity.
	 */
	private String storeId;

	/**
	 * Posted when no further page exists, so the refresh spinner still stops.
	 */
	private final int REFRESHOVER = 2007;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_materialcomment);
		replayInfos = new ArrayList<ReplayInfo>();
		// The handler must exist before the first thread starts, because the thread posts its
		// result to it.
		myHandler = new MyHandler();
		init();
		// Loads the first page. No adapter is set until a non-empty result arrives.
		new Thread(new GetCommentListThread()).start();
	}

	private void init() {
		 Intent intent = getIntent();
		 id = intent.getStringExtra("id");
		 storeId = intent.getStringExtra("storeId");
		 
		imgReturn = (TextView) findViewById(R.id.imgReturn);
		imgReturn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.anim_infromleft, R.anim.anim_outtoright);
			}
			
		});
		
		imgAddNew = (ImageView) findViewById(R.id.imgAddNew);
		imgAddNew.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(MaterialCommentActivity.this, AddMCommentActivity.class);
				intent.putExtra("id", id);
				intent.putExtra("storeId",storeId);
				// The result comes back in onActivityResult under TOADDCOMMENT_CODE.
				startActivityForResult(intent, TOADDCOMMENT_CODE);
				overridePendingTransition(R.anim.anim_infromright, R.anim.anim_outtoleft);
			}
			
		});

		commentList = (PullToRefreshListView) findViewById(R.id.commentList);
		noCommentLayout = (RelativeLayout) findViewById(R.id.noCommentLayout);
	}

	/**
	 * Called after each page that leaves the list non-empty, and from onActivityResult when no
	 * adapter exists yet. Each call builds a fresh adapter over the same replayInfos list.
	 */
	private void initListData() {
		materialCommentAdapter = new MaterialCommentAdapter(
				MaterialCommentActivity.this, replayInfos);
		commentList.setAdapter(materialCommentAdapter);
		// Only the pull-up gesture at the list end is enabled, so the pull-down callback below is
		// left empty.
		commentList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		commentList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {

			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				// Whether a next page exists, and its number, come from Page's countPage,
				// isNextPage and nextPage, working from index, count and pageSize.
				Page<Object> page = new Page<Object>();
				page.setCurrPage(index);
				page.setCount(count);
				page.setPageSize(pageSize);
				page.countPage();
				if (page.isNextPage()) {
					// index is updated before the thread starts, so the request URL asks for the
					// new page.
					index = page.nextPage();
					new Thread(new GetCommentListThread()).start();
				} else {
					myHandler.sendMessage(myHandler
							.obtainMessage(REFRESHOVER));
				}
			}
		});

	}

	/**
	 * Does the network call off the main thread and never touches views. Every outcome is sent to
	 * myHandler as a message.
	 */
	class GetCommentListThread implements Runnable {

		@Override
		public void run() {
			try {
				String path = HttpUtil.Host
						+ "product/queryProductReplyForPage.json?md5="
						+ HttpUtil.md5 + "&productId=" + id 
						+ "&currPage=" + index + "&pageSize=" + pageSize;
				String jsonContent = HttpUtil.getRequest(path);
				// The literal reply "timeout", a null response and any thrown exception all end in
				// case TIMEOUT_CODE.
				if (null != jsonContent) {
					if(jsonContent.equals("timeout")){
						myHandler.sendMessage(myHandler.obtainMessage(
								Constans.TIMEOUT_CODE, jsonContent));
					}else{
						// The raw JSON text travels as msg.obj and is parsed on the main thread.
						myHandler.sendMessage(myHandler.obtainMessage(GETCOMMENTLIST_CODE,
								jsonContent));
					}

				}else{
					myHandler.sendMessage(myHandler.obtainMessage(Constans.TIMEOUT_CODE));
				}
			} catch (Exception e) {
				myHandler.sendMessage(myHandler.obtainMessage(Constans.TIMEOUT_CODE));
			}
		}

	}

	/**
	 * Created in onCreate with no looper argument, so it is bound to the main thread and may
	 * update views.
	 */
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String jsonContent;
			switch (msg.what) {
			case GETCOMMENTLIST_CODE:
				jsonContent = (String) msg.obj;
				jsonDecode(jsonContent, GETCOMMENTLIST_CODE);
				// Tests the whole accumulated list, not just this page, so an empty later page
				// still keeps the list shown.
				if(replayInfos.size() > 0){
					initListData();
					noCommentLayout.setVisibility(View.GONE);
					commentList.setVisibility(View.VISIBLE);
				}else{
					noCommentLayout.setVisibility(View.VISIBLE);
					commentList.setVisibility(View.GONE);
				}
				
				// Ends the pull-up spinner in both branches.
				commentList.onRefreshComplete();
				break;
			case Constans.TIMEOUT_CODE:
				Toast.makeText(MaterialCommentActivity.this, R.string.timeout, Toast.LENGTH_SHORT).show();
				// A failed next page keeps the comments already shown and steps the index back, so
				// the next pull asks for the same page again.
				if (index > 1) {
					index--;
				}
				// The empty layout appears only when nothing has been loaded at all.
				if (replayInfos.size() == 0) {
					noCommentLayout.setVisibility(View.VISIBLE);
					commentList.setVisibility(View.GONE);
				}
				commentList.onRefreshComplete();
				break;
			case REFRESHOVER:
				commentList.onRefreshComplete();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Only GETCOMMENTLIST_CODE is handled. The expected shape is an object whose "page" holds
	 * "count" and a "datas" array of replies, and each reply may hold a "productReplys" array with
	 * the same fields.
	 */
	private void jsonDecode(String jsonContent, int requestCode) {
		switch (requestCode) {
		case GETCOMMENTLIST_CODE:
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(jsonContent);
				// getString throws JSONException for a missing key, so an absent "page" or "datas"
				// ends in the catch below rather than failing this test.
				if (jsonObject.getString("page") != null) {
					JSONObject pageJsonObject = new JSONObject(
							jsonObject.getString("page"));
					count = Integer.valueOf((pageJsonObject.getString("count")));
					if (pageJsonObject.getString("datas") != null) {
						JSONArray replayInfosArray = new JSONArray(
								pageJsonObject.getString("datas"));
						// Entries are appended, so pages build up. For example, a first page of 7
						// and a second page of 3 leave 10 entries.
						for (int i = 0; i < replayInfosArray.length(); i++) {
							ReplayInfo replayInfo = new ReplayInfo();
							JSONObject replyJsonObject = (JSONObject) replayInfosArray
									.get(i);
							// isNull is true both for an absent key and for JSON null, and either
							// case stores a Java null.
							replayInfo
									.setId(replyJsonObject.isNull("id") ? null
											: replyJsonObject.getString("id"));
							replayInfo
									.setCreateUserName(replyJsonObject
											.isNull("createUserName") ? null
											: replyJsonObject
													.getString("createUserName"));
							replayInfo
									.setScore(replyJsonObject.isNull("score") ? null
											: replyJsonObject
													.getString("score"));
							replayInfo
									.setUserId(replyJsonObject.isNull("userId") ? null
											: replyJsonObject
													.getString("userId"));
							replayInfo
									.setCreateTime(replyJsonObject
											.isNull("createTime") ? null
											: replyJsonObject
													.getString("createTime"));
							replayInfo
									.setReplyContent(replyJsonObject
											.isNull("replyContent") ? null
											: replyJsonObject
													.getString("replyContent"));
							replayInfo
									.setReplyImages(replyJsonObject
											.isNull("replyImages") ? null
											: replyJsonObject
													.getString("replyImages"));
							// Nested replies are parsed only when the key is present, not JSON
							// null, and not the literal text "null". Otherwise setProductReplys is
							// not called.
							if (!replyJsonObject.isNull("productReplys")
									&& replyJsonObject
											.getString("productReplys") != null
									&& !replyJsonObject.getString(
											"productReplys").equals("null")) {
								JSONArray productRepliesArray = new JSONArray(
										replyJsonObject
												.getString("productReplys"));
								ArrayList<ReplayInfo> productReplies = new ArrayList<ReplayInfo>();
								for (int j = 0; j < productRepliesArray
										.length(); j++) {
									ReplayInfo productReplyInfo = new ReplayInfo();
									JSONObject productReplyJsonObject = (JSONObject) productRepliesArray
											.get(j);
									productReplyInfo
											.setId(productReplyJsonObject
													.isNull("id") ? null
													: productReplyJsonObject
															.getString("id"));
									productReplyInfo
											.setCreateUserName(productReplyJsonObject
													.isNull("createUserName") ? null
													: productReplyJsonObject
															.getString("createUserName"));
									productReplyInfo
											.setScore(productReplyJsonObject
													.isNull("score") ? null
													: productReplyJsonObject
															.getString("score"));
									productReplyInfo
											.setUserId(productReplyJsonObject
													.isNull("userId") ? null
													: productReplyJsonObject
															.getString("userId"));
									productReplyInfo
											.setCreateTime(productReplyJsonObject
													.isNull("createTime") ? null
													: productReplyJsonObject
															.getString("createTime"));
									productReplyInfo
											.setReplyContent(productReplyJsonObject
													.isNull("replyContent") ? null
													: productReplyJsonObject
															.getString("replyContent"));
									productReplyInfo
											.setReplyImages(productReplyJsonObject
													.isNull("replyImages") ? null
													: productReplyJsonObject
															.getString("replyImages"));
									productReplies.add(productReplyInfo);
								}
								replayInfo.setProductReplys(productReplies);
							}
							// Each reply is added as soon as it is parsed. If an exception occurs
							// partway through, the replies already added stay in the list.
							replayInfos.add(replayInfo);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Reports a parse failure. The caller still runs its size check on whatever is in
				// the list.
				Toast.makeText(MaterialCommentActivity.this, R.string.jsonerror, Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
		case TOADDCOMMENT_CODE:
			if(data != null){
				ReplayInfo replayInfo =  data.getSerializableExtra("replayInfo") == null ? null:(ReplayInfo)data.getSerializableExtra("replayInfo");
				noCommentLayout.setVisibility(View.GONE);
				commentList.setVisibility(View.VISIBLE);
				// Inserting at index 0 puts the new reply first. On an empty list both branches
				// give the same result.
				if(replayInfos.size()>0){
					replayInfos.add(0,replayInfo);
				}else{
					replayInfos.add(replayInfo);
				}
				// The adapter is still null if no non-empty page has arrived yet, for example
				// after an empty first result, so it is built here.
				if(materialCommentAdapter != null){
					materialCommentAdapter.notifyDataSetChanged();
				}else{
					initListData();
				}
				
			}
			break;
		}
		
	}
	
	
}
