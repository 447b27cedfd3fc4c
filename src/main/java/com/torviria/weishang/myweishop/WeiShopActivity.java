/*
 * Shows one shop: the owner's header with rating stars and a follow button, an optional pinned
 * product, and a product grid that grows one page at a time when the user pulls up. Worker threads
 * send requests through HttpUtil and pass the replies to MyHandler, which runs on the main thread
 * and does all parsing and view updates. A product-list reply goes through jsonDecode into
 * weiShangInfo, topBaoBeiInfo, count and baoBeiInfos. Page 1 then builds the header and grid, and
 * later pages only append to the grid. Follow and unfollow switch the icon before the request is
 * sent and switch it back if the reply is not a success. The pull-up listener and the worker
 * threads share currPage.
 */
package com.torviria.weishang.myweishop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.BaoBeiInfo;
import com.torviria.weishang.bean.UserInfo;
import com.torviria.weishang.bean.WeiShangInfo;
import com.torviria.weishang.common.ImageUtil;
import com.torviria.weishang.common.Page;
import com.torviria.weishang.common.ShareView;
import com.torviria.weishang.common.ToolsUtil;
import com.torviria.weishang.myweishop.adapter.ShopGridAdapter;
import com.torviria.weishang.net.HttpUtil;
import com.torviria.weishang.overrideView.SandyGridView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeiShopActivity extends Activity {
	private ImageView imgSearch,imgHead,imgShare,imgAttention,imgLinkshoper,imgNoInfo;
	private ImageView imgHeadMaterial,imgStar1,imgStar2,imgStar3,imgStar4,imgStar5;
	/**
	 * The five star views in order, filled by ToolsUtil.initStar from the shop's score string.
	 */
	private ImageView imgStars[];
	private TextView imgReturn,txtName,txtWeixingNum,txtCommentNum,txtFirstMPrice,txtFirstMName;
	/**
	 * Grid items from every loaded page, appended in order. The adapter made on page 1 is given
	 * this same list, and onNewIntent replaces it with an empty one.
	 */
	private ArrayList<BaoBeiInfo> baoBeiInfos;
	private SandyGridView shopGridView;
	private ShopGridAdapter shopGridAdapter;
	private LinearLayout fristLayout;
	private PullToRefreshScrollView refreshScroll;
	/**
	 * Null until the first product-list reply, then replaced by a new object on each reply. Click
	 * handlers read it when they run.
	 */
	private WeiShangInfo weiShangInfo;
	/**
	 * Set only from a page-1 reply that has "topData"; later pages leave it untouched.
	 */
	private BaoBeiInfo topBaoBeiInfo;
	private MyHandler myHandler;
	/**
	 * currPage is the 1-based page last requested, set back by one when a next page fails; it is also
	 * read in the handler to tell the first page from later ones.
	 */
	private int currPage=1,pageSize=10;
	/**
	 * Message codes for MyHandler.what. TIMEOUT is also sent when there is no reply or a request
	 * throws.
	 */
	private final int TIMEOUT = 4001; //请求超时标志
	private final int GETPRODUCTLIST = 1001; //查询商铺宝贝信息
	private final int ATTENTIONUSER = 1002; //关注
	/**
	 * Total product count from the "page" object of the latest reply; the pull-up listener
	 * compares it with currPage and pageSize.
	 */
	private int count=0;
	/**
	 * The shop owner's id from the intent extra "userId", used in every request, the share URL and
	 * the search screen.
	 */
	private String toUserId="-1";
	private ShareView view_share;
	/**
	 * Sent when a pull-up finds no next page, so the pull spinner still gets closed.
	 */
	private final int REFRESHOVER=2007;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weishop);
		
		// The list and handler must exist before the first thread starts, because its reply is
		// appended to the list through the handler.
		baoBeiInfos = new ArrayList<BaoBeiInfo>();
		myHandler = new MyHandler() ;
		toUserId = getIntent().getStringExtra("userId");
		// toUserId is read before init, because init builds the share URL from it.
		init();
		// Started after init, because the reply handler writes to views that init looks up.
		new Thread(new GetProductListThread()).start();
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Reached again through CLEAR_TOP|SINGLE_TOP (ShoperInfoActivity, MaterialDetailActivity):
		// the screen is built afresh, as in onCreate, for the shop the new intent names.
		setIntent(intent);
		// Inflating the layout again replaces every view, so init has to look them all up and
		// attach the listeners again.
		setContentView(R.layout.activity_weishop);
		baoBeiInfos = new ArrayList<BaoBeiInfo>();
		topBaoBeiInfo = null;
		weiShangInfo = null;
		currPage = 1;
		toUserId = intent.getStringExtra("userId");
		init();
		new Thread(new GetProductListThread()).start();
	}
	/**
	 * Looks up the views and attaches their click handlers. The follow, dial and pinned-product
	 * handlers depend on data that only arrives later through MyHandler.
	 */
	private void init(){
		imgNoInfo = (ImageView) findViewById(R.id.imgNoInfo);
		imgReturn = (TextView) findViewById(R.id.imgReturn);
		imgReturn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.anim_infromleft, R.anim.anim_outtoright);
			}
		});
		imgHead = (ImageView) findViewById(R.id.imgHead);
		txtName = (TextView) findViewById(R.id.txtName);
		txtWeixingNum = (TextView) findViewById(R.id.txtWeixingNum);
		txtCommentNum = (TextView) findViewById(R.id.txtCommentNum);
		imgHeadMaterial = (ImageView) findViewById(R.id.imgHeadMaterial);
		txtFirstMName = (TextView) findViewById(R.id.txtFirstMName);
		txtFirstMPrice = (TextView) findViewById(R.id.txtFirstMPrice);
		fristLayout = (LinearLayout) findViewById(R.id.fristLayout);
		imgStar1 = (ImageView) findViewById(R.id.imgStar1);
		imgStar2 = (ImageView) findViewById(R.id.imgStar2);
		imgStar3 = (ImageView) findViewById(R.id.imgStar3);
		imgStar4 = (ImageView) findViewById(R.id.imgStar4);
		imgStar5 = (ImageView) findViewById(R.id.imgStar5);
		imgStars = new ImageView[]{imgStar1,imgStar2,imgStar3,imgStar4,imgStar5};
		refreshScroll = (PullToRefreshScrollView) findViewById(R.id.refreshScroll);
		// Only pull-up is enabled, and it loads the next page; onPullDownToRefresh does nothing.
		refreshScroll.setMode(Mode.PULL_FROM_END);
		imgShare = (ImageView) findViewById(R.id.imgShare);
		view_share = (ShareView) findViewById(R.id.view_share);
		view_share.setShareURL(HttpUtil.html5ShareHost+"/wshop.html?toUserId="+toUserId);
		imgShare.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(view_share.isVisibility()){
					view_share.setVisibility(View.GONE);	
				}else{
					view_share.setVisibility(View.VISIBLE);
				}
			}
		});
		imgSearch = (ImageView) findViewById(R.id.imgSearch);
		imgSearch.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The search screen gets the same owner id, so it searches within this shop.
				intent.putExtra("userId", toUserId);
				intent.setClass(WeiShopActivity.this, ShopSearchActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.anim_infromright, R.anim.anim_outtoleft);
			}
		});
		imgAttention = (ImageView) findViewById(R.id.imgAttention);
		imgAttention.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A null status counts as not followed. The icon and stored status switch before
				// the request is sent; a reply handled under ATTENTIONUSER that is not a success
				// puts them back.
				if(weiShangInfo.getAttentionStatus()==null||!weiShangInfo.getAttentionStatus().equals("true")){
					imgAttention.setImageResource(R.drawable.shop_attentioned);
					weiShangInfo.setAttentionStatus("true");
					new Thread(new AttentionUserThread()).start();
				}else{
					imgAttention.setImageResource(R.drawable.shop_attention);
					weiShangInfo.setAttentionStatus("false");
					new Thread(new CancelAttentionThread()).start();
				}
				
			}
		});
		imgHead.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WeiShopActivity.this,ShoperInfoActivity.class);
				intent.putExtra("userId", toUserId);
				// With CLEAR_TOP and SINGLE_TOP, an instance of ShoperInfoActivity already in the
				// task is brought back through onNewIntent instead of a new one being stacked.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				overridePendingTransition(R.anim.anim_infromright, R.anim.anim_outtoleft);
			}
		});
		imgLinkshoper = (ImageView) findViewById(R.id.imgLinkshoper);
		imgLinkshoper.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The owner's phone is known only once the shop has loaded.
				if(weiShangInfo==null){
					return;
				}
				// ACTION_DIAL only opens the dialer with the number filled in; it does not place
				// the call.
				Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:" + weiShangInfo.getUserPhone()));  			    
			    startActivity(intent);
			}
		});
	}
	/**
	 * Fills the header from weiShangInfo and topBaoBeiInfo. The handler calls it only after a
	 * page-1 reply and only when weiShangInfo is set.
	 */
	private void initHeadData(){
		if(weiShangInfo.getUserImage()!=null){
			ImageLoader.getInstance().displayImage(HttpUtil.imgHost+weiShangInfo.getUserImage(), imgHead);
		}else{
			imgHead.setImageResource(R.drawable.def_imghead);
		}
		txtName.setText(weiShangInfo.getUserRealName());
		view_share.setShareNameImage(weiShangInfo.getUserRealName(), HttpUtil.imgHost+weiShangInfo.getUserImage());
		txtWeixingNum.setText(getResources().getString(R.string.shop_weixingnum)+" "+weiShangInfo.getUserMic());
		// The reply count goes into the label as received; for example "12" shows as "(12人评价)".
		txtCommentNum.setText("("+weiShangInfo.getReplyCount()+"人评价)");
		ToolsUtil.initStar(imgStars, weiShangInfo.getScore());
		if(weiShangInfo.getAttentionStatus()!=null&&weiShangInfo.getAttentionStatus().equals("true")){
			imgAttention.setImageResource(R.drawable.shop_attentioned);
		}else{
			imgAttention.setImageResource(R.drawable.shop_attention);
		}
		if(topBaoBeiInfo!=null){
			// The pinned block shows only when isTop is exactly "T". A null isTop counts as "F".
			String isTop=topBaoBeiInfo.getIsTop()==null?"F":topBaoBeiInfo.getIsTop();
			if(isTop.equals("T")){
				fristLayout.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(HttpUtil.imgHost+ImageUtil.getThumbPath(topBaoBeiInfo.getFacadeImage()), imgHeadMaterial);
				// jsonDecode defaults isPreferential to "F", so a value is always present here.
				// "T" shows the promotion price, anything else the normal price.
				if(topBaoBeiInfo.getIsPreferential().equals("T")){
					txtFirstMPrice.setText(getResources().getString(R.string.md_rmb)+" "+topBaoBeiInfo.getPromotion());
				}else{
					txtFirstMPrice.setText(getResources().getString(R.string.md_rmb)+" "+topBaoBeiInfo.getProductPrice());
				}
				txtFirstMName.setText(topBaoBeiInfo.getProductName());
				// The listener keeps this product's id for the detail screen.
				fristLayout.setOnClickListener(new MyOnclickListener(topBaoBeiInfo.getId()));
			}else{
				fristLayout.setVisibility(View.GONE);
			}
		}else{
			fristLayout.setVisibility(View.GONE);
		}
	}
	/**
	 * Called once per page-1 reply. The pull-up paging listener is attached only when page 1
	 * returned items, so a shop with no items on page 1 never pages.
	 */
	private void initGridView(){
		shopGridView = (SandyGridView) findViewById(R.id.shopGridView);
		if(baoBeiInfos.size()>0){
			shopGridAdapter = new ShopGridAdapter(this, baoBeiInfos,weiShangInfo);
			shopGridView.setAdapter(shopGridAdapter);
			refreshScroll.setOnRefreshListener(new OnRefreshListener2<ScrollView>() {

				@Override
				public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				}

				@Override
				public void onPullUpToRefresh(PullToRefreshBase refreshView) {
					// Page gets the page last loaded, the total count and the page size. If it
					// reports a next page, currPage moves to it before the thread that reads it
					// starts.
					Page<?> p=new Page<Object>();
					p.setCurrPage(currPage);
					p.setCount(count);
					p.setPageSize(pageSize);
					p.countPage();
					if(p.isNextPage()){
						currPage=p.nextPage();
						new Thread(new GetProductListThread()).start();
					}else{
						// Going through the handler closes the spinner on the main thread after
						// this callback returns.
						myHandler.sendMessage(myHandler.obtainMessage(REFRESHOVER));
					}
				}
			});
			imgNoInfo.setVisibility(View.GONE);
		}else {
			// A pinned product alone is enough to hide the "no info" image.
			if(topBaoBeiInfo!=null){
				imgNoInfo.setVisibility(View.GONE);
			}else{
				imgNoInfo.setVisibility(View.VISIBLE);
			}
		}
		imgHead.setFocusable(true);
		imgHead.setFocusableInTouchMode(true);
		imgHead.requestFocus();
		// An owner viewing their own shop gets no follow button.
		if(!UserInfo.userId.equals(toUserId)){
			imgAttention.setVisibility(View.VISIBLE);
		}else{
			imgAttention.setVisibility(View.GONE);
		}
	}
	/**
	 * Parses a queryStore reply and ignores any other request type. It runs on the main thread
	 * from MyHandler and reads currPage to tell page 1 from later pages.
	 */
	private void jsonDecode(String jsonContent,int requestType){
		switch (requestType) {
		case GETPRODUCTLIST:
			try {
				JSONObject jsonObject = new JSONObject(jsonContent);
				// Only page 1 reads "topData", so paging never changes the pinned product.
				if(currPage==1&&!jsonObject.isNull("topData")){
					JSONObject topDataObject = (JSONObject) jsonObject.get("topData");
					topBaoBeiInfo = new BaoBeiInfo();
					topBaoBeiInfo.setId(topDataObject.isNull("id")?null:topDataObject.getString("id"));
					String productImages = topDataObject.isNull("productImages")?null:topDataObject.getString("productImages");
					topBaoBeiInfo.setProductImages(productImages);
					topBaoBeiInfo.setProductName(topDataObject.isNull("productName")?null:topDataObject.getString("productName"));
					topBaoBeiInfo.setProductPrice(topDataObject.isNull("productPrice")?null:topDataObject.getString("productPrice"));
					topBaoBeiInfo.setStartCount(topDataObject.isNull("startCount")?null:topDataObject.getString("startCount"));
					topBaoBeiInfo.setFacadeImage(topDataObject.isNull("facadeImage")?null:topDataObject.getString("facadeImage"));
					// Missing flags become "F", so initHeadData can call equals on them without a
					// null check.
					topBaoBeiInfo.setIsTop(topDataObject.isNull("isTop")?"F":topDataObject.getString("isTop"));
					topBaoBeiInfo.setIsRecommend(topDataObject.isNull("isRecommend")?"F":topDataObject.getString("isRecommend"));
					topBaoBeiInfo.setIsPreferential(topDataObject.isNull("isPreferential")?"F":topDataObject.getString("isPreferential"));
					topBaoBeiInfo.setPromotion(topDataObject.isNull("promotion")?null:topDataObject.getString("promotion"));
				}
				// A fresh object on every reply. Fields whose JSON object is absent stay unset.
				weiShangInfo = new WeiShangInfo();
				JSONObject storeInfoObject,userInfoObject,pageObject;
				if (!jsonObject.isNull("store")) {				
					storeInfoObject = new JSONObject(jsonObject.getString("store"));
					weiShangInfo.setReplyCount(storeInfoObject.isNull("replyCount")?null:storeInfoObject.getString("replyCount"));
					// A missing score becomes "0", so the stars always get a value.
					weiShangInfo.setScore(storeInfoObject.isNull("score")?"0":storeInfoObject.getString("score"));
					weiShangInfo.setId(storeInfoObject.isNull("id")?null:storeInfoObject.getString("id"));					
				}
				if(!jsonObject.isNull("user")){
					userInfoObject = new JSONObject(jsonObject.getString("user"));
					weiShangInfo.setUserId(userInfoObject.isNull("userId")?null:userInfoObject.getString("userId"));
					weiShangInfo.setUserImage(userInfoObject.isNull("userImage")?null:userInfoObject.getString("userImage"));
					weiShangInfo.setUserRealName(userInfoObject.isNull("userRealName")?null:userInfoObject.getString("userRealName"));
					weiShangInfo.setUserMic(userInfoObject.isNull("userMic")?null:userInfoObject.getString("userMic"));
					weiShangInfo.setAttentionStatus(userInfoObject.isNull("attentionStatus")?null:userInfoObject.getString("attentionStatus"));
					weiShangInfo.setUserPhone(userInfoObject.isNull("userPhone")?null:userInfoObject.getString("userPhone"));
				}
				if(!jsonObject.isNull("page")){
					pageObject = new JSONObject(jsonObject.getString("page"));
					// count is updated from every page, so the next-page check uses the latest
					// total.
					count = Integer.valueOf(pageObject.getString("count"));
					// Item parsing is skipped when "datas" is absent, JSON null, or the literal
					// text "null".
					if(!pageObject.isNull("datas")&&pageObject.getString("datas")!=null&&!pageObject.getString("datas").equals("null")){
						JSONArray array = new JSONArray(pageObject.getString("datas"));
						// Items are added, never replaced, so each page extends the grid the
						// adapter already shows.
						for (int i = 0; i < array.length(); i++) {
							BaoBeiInfo beiInfo=new BaoBeiInfo();
							JSONObject obj = (JSONObject)array.opt(i);
							beiInfo.setId(obj.isNull("id")?null:obj.getString("id"));
							beiInfo.setProductImages(obj.isNull("productImages")?null:obj.getString("productImages"));
							beiInfo.setProductName(obj.isNull("productName")?null:obj.getString("productName"));
							beiInfo.setProductPrice(obj.isNull("productPrice")?null:obj.getString("productPrice"));
							beiInfo.setStartCount(obj.isNull("startCount")?null:obj.getString("startCount"));
							beiInfo.setFacadeImage(obj.isNull("facadeImage")?null:obj.getString("facadeImage"));
							beiInfo.setPromotion(obj.isNull("promotion")?null:obj.getString("promotion"));
							beiInfo.setIsTop(obj.isNull("isTop")?"F":obj.getString("isTop"));
							beiInfo.setIsRecommend(obj.isNull("isRecommend")?"F":obj.getString("isRecommend"));
							beiInfo.setIsPreferential(obj.isNull("isPreferential")?"F":obj.getString("isPreferential"));
							baoBeiInfos.add(beiInfo);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Showing a toast here works because this method runs on the main thread.
				Toast.makeText(this, R.string.jsonerror, Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Created in onCreate on the main thread, so the no-argument Handler constructor binds it to
	 * the main looper. Every message from the workers is handled there.
	 */
	class MyHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case TIMEOUT:
				Toast.makeText(WeiShopActivity.this, R.string.timeout, Toast.LENGTH_SHORT).show();
				// The spinner is closed on failure as well, so a failed pull-up does not stay
				// stuck.
				refreshScroll.onRefreshComplete();
				break;
			case GETPRODUCTLIST:
				String jsonStr=(String) msg.obj;
				jsonDecode(jsonStr,GETPRODUCTLIST);
				// Page 1 builds the header and the grid; later pages only append to baoBeiInfos,
				// which the adapter built on page 1 already holds, so a notify is enough. A page 1
				// that could not be read leaves weiShangInfo unset, and only its toast shows.
				if(currPage==1){
					if(weiShangInfo!=null){
						initHeadData();
						initGridView();
					}
				}else{
					// shopGridAdapter exists here because a later page can only be asked for
					// through the listener that initGridView attaches together with the adapter.
					shopGridAdapter.notifyDataSetChanged();
				}
				refreshScroll.onRefreshComplete();
				break;
			case ATTENTIONUSER:
				String json = (String)msg.obj;
				boolean attended = false;
				try {
					JSONObject reply = new JSONObject(json);
					// Only a "status" of exactly "successful" counts; any other status shows the
					// reply's "message".
					attended = "successful".equals(reply.getString("status"));
					if (!attended) {
						Toast.makeText(WeiShopActivity.this, reply.getString("message"), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					// No reply (null), "timeout" or an unreadable one
					Toast.makeText(WeiShopActivity.this, R.string.timeout, Toast.LENGTH_SHORT).show();
				}
				if (!attended) {
					// Reverses the switch the click made before sending, whatever direction that
					// was, so follow and unfollow failures share this code.
					if ("true".equals(weiShangInfo.getAttentionStatus())) {
						weiShangInfo.setAttentionStatus("false");
						imgAttention.setImageResource(R.drawable.shop_attention);
					} else {
						weiShangInfo.setAttentionStatus("true");
						imgAttention.setImageResource(R.drawable.shop_attentioned);
					}
				}
				break;
			case REFRESHOVER:
				refreshScroll.onRefreshComplete();
				break;
			}
		}
		
	}
	//进行点击事件
	class MyOnclickListener implements OnClickListener{
		/**
		 * The product id given when the listener was made; the store id is read only when the user
		 * clicks.
		 */
		private String id;
		public MyOnclickListener(String id) {
			this.id=id;
		}
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(WeiShopActivity.this, MaterialDetailActivity.class);
			intent.putExtra("id", id);
			// Read at click time, so it comes from the latest reply.
			intent.putExtra("storeId", weiShangInfo.getId());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.anim_infromright, R.anim.anim_outtoleft);
		}
		
	}
	//微店宝贝信息
	class GetProductListThread implements Runnable{

		/**
		 * Asks for page currPage of the shop as seen by the logged-in user (formUserId). A body of
		 * "timeout" or no body maps to TIMEOUT, and any other body maps to GETPRODUCTLIST with the
		 * text as msg.obj.
		 */
		@Override
		public void run() {
			String  path;
			try {
				// currPage is read when the thread runs, after onPullUpToRefresh has advanced
				// currPage.
				path = HttpUtil.Host+"queryStore.json?md5="+HttpUtil.md5+"&toUserId="+toUserId+"&currPage="+currPage+"&pageSize="+pageSize+"&formUserId="+UserInfo.userId;
				// This request blocks, which is why it runs on a worker thread rather than the
				// main thread.
				String content = HttpUtil.getRequest(path);
				Message msg;
				if(content!=null){
					if(content.equals("timeout")){
						msg=myHandler.obtainMessage(TIMEOUT,content);
					}else{
						msg = myHandler.obtainMessage(GETPRODUCTLIST,content);
					}
				}else{
					msg=myHandler.obtainMessage(TIMEOUT);
				}
				// A next page that failed is asked for again on the next pull-up.
				if(msg.what==TIMEOUT&&currPage>1){
					currPage--;
				}
				myHandler.sendMessage(msg);
			} catch (Exception e) {
				// Any exception while building or sending the request is reported as TIMEOUT.
				myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT));
			}
		}
		
	}
	//进行关注
	class AttentionUserThread implements Runnable{
		/**
		 * Posts a follow request. md5 is HttpUtil.md5, formId is the logged-in user and toId is
		 * the shop owner.
		 */
		@Override
		public void run() {
			String  path;
			try {
				path = HttpUtil.Host+"attentionUser.json";
				Map<String, String> rawParams = new HashMap<String, String>();
				rawParams.put("md5", HttpUtil.md5);
				rawParams.put("formId", UserInfo.userId);
				rawParams.put("toId", toUserId);
				String result = HttpUtil.postRequest(path, rawParams);
				Message msg;
				// Every reply, also "timeout" or none, goes to ATTENTIONUSER, which puts the icon
				// back unless the follow succeeded.
				msg = myHandler.obtainMessage(ATTENTIONUSER,result);
				myHandler.sendMessage(msg);
			} catch (Exception e) {
				// Without a reply, msg.obj is null. The handler fails to parse it, shows the
				// timeout toast and switches the icon back.
				myHandler.sendMessage(myHandler.obtainMessage(ATTENTIONUSER));
			}
		}
		
	}
	//取消关注
	class CancelAttentionThread implements Runnable{
		/**
		 * Posts an unfollow request to cancelAttention.json with the same three fields as the
		 * follow request.
		 */
		@Override
		public void run() {
			String  path;
			try {
				path = HttpUtil.Host+"cancelAttention.json";
				Map<String, String> rawParams = new HashMap<String, String>();
				rawParams.put("md5", HttpUtil.md5);
				rawParams.put("formId", UserInfo.userId);
				rawParams.put("toId", toUserId);
				String result = HttpUtil.postRequest(path, rawParams);
				Message msg;
				// Cancel replies, also "timeout" or none, share the ATTENTIONUSER code with follow
				// replies.
				msg = myHandler.obtainMessage(ATTENTIONUSER,result);
				myHandler.sendMessage(msg);
			} catch (Exception e) {
				// As with a follow, a thrown request arrives with a null obj and the handler
				// restores the followed state.
				myHandler.sendMessage(myHandler.obtainMessage(ATTENTIONUSER));
			}
		}
		
	}
}
