/*
 * Shows the users offering products of one product type, with a grid of its sub-types read from
 * the local database, a looping advert banner above the list, pull-to-refresh paging, and name
 * search or city filtering reached through a popup. Three AsyncTasks fetch list JSON for the type,
 * city and name queries. Each appends parsed rows to the shared proList through
 * getJsonProductList, then redraws through initListView, while currPage and totalCount carry the
 * paging state between requests. Adverts travel from GetAdvertThread to MyHandler, which parses
 * them, waits for their images and builds the ViewPager, and a Timer then drives auto-scrolling
 * through the same handler. Pull-down and pull-up pick the city filter first, then a non-empty
 * keyword, then the type query.
 */
package com.torviria.weishang.weibusiness;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.Advert;
import com.torviria.weishang.bean.CityInfo;
import com.torviria.weishang.bean.ProductInfo;
import com.torviria.weishang.bean.ProductType;
import com.torviria.weishang.bean.UserInfo;
import com.torviria.weishang.common.Page;
import com.torviria.weishang.db.ToDoDatabaseHelper;
import com.torviria.weishang.login.PlaceCityActivity;
import com.torviria.weishang.myweishop.MaterialDetailActivity;
import com.torviria.weishang.myweishop.WeiShopActivity;
import com.torviria.weishang.net.HttpUtil;
import com.torviria.weishang.overrideView.SandyGridView;
import com.torviria.weishang.overrideView.SandyListView;
import com.torviria.weishang.weibusiness.adapter.ProductListViewAdapter;
import com.torviria.weishang.weibusiness.adapter.SecondTypeGridViewAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductTypeListActivity extends Activity implements OnClickListener {
	private TextView backTxt,titleTxt,allType;
	private String typeId,typeName,id;
	private ImageView searchTxt,notProductImg;
	private SandyListView productListView;
	private SandyGridView typegridView;
	private ProductListViewAdapter adapter;
	private SecondTypeGridViewAdapter typeAdapter;
	private PopupWindow popupwindow;
	private TextView proSearch,proFilter;
	private CityInfo cityInfo;
	private String keyword;
	/**
	 * Shared result buffer: every query task appends to it, so each caller that starts again at
	 * page 1 clears it first.
	 */
	private ArrayList<ProductInfo> proList=null;
	private ArrayList<ProductType> proTypeList=null;
	private ToDoDatabaseHelper tddb=new ToDoDatabaseHelper(this);
	/**
	 * totalCount holds the row count from the last list response; currPage is the page sent with
	 * each request, starting at 1, and pagesize is its row limit.
	 */
	private int totalCount=0,currPage=1,pagesize=10,count=0,position;
	private PullToRefreshScrollView pullToRefreshScrolllView;
	/**
	 * Two rows of advert views, each with one view per advert, so instantiateItem can alternate
	 * rows between consecutive cycles of the banner.
	 */
	private ImageView[][] mImageViews;
	private ImageView[] tips;
	private ArrayList<Advert> advList=null;
	/**
	 * Maps an advert's index, as a string, to the image URI the loader reported for it, whether
	 * that load succeeded or failed.
	 */
	private HashMap<String, String> imgMap;
	private ViewPager productTitleImg;	// android-support-v4中的滑动组件
	private int length =0;	//初始化图片长度为0
	Timer mTimer;
	private Handler myhandler;
	private Advert advert;
	private final int AUTOROLL =2003;
	private final int LOADIMAGEING =2001;//消息：广告数据已获取，开始加载图片
	private final int LOADIMAGEOVER =2002;//消息：广告图片加载完成
	private boolean isFinish=false;
	/**
	 * Request codes for startActivityForResult; onActivityResult uses them to tell the city picker
	 * from the search screen.
	 */
	private final int CITY_RESULT_CODE=1004;
	private final int SEARCH_RESULT_CODE=1005;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_list);
		imgMap=new HashMap<String, String>();
		advList=new ArrayList<Advert>();
		proList=new ArrayList<ProductInfo>();
		proTypeList=new ArrayList<ProductType>();
		typeId=getIntent().getStringExtra("typeId");	
		typeName=getIntent().getStringExtra("typename");
		id=getIntent().getStringExtra("id");
		// -1 when the caller passes no position, the same value the all-types button uses to clear
		// the grid selection.
		position=getIntent().getIntExtra("position", -1);
		// A sub-type id from the caller takes precedence over the parent typeId for the first
		// page. The task's result is delivered only after onCreate returns, by which time initview
		// has found the views it uses.
		if(id!=null){
			new GetproListTask().execute(id);
		}else{
			new GetproListTask().execute(typeId);
		}
		// init must run before initGridView, because it replaces proTypeList with the database
		// rows that the grid adapter is built on.
		init();
		initview();
		initGridView(position);
	}
	private void initGridView(int position) {
		typegridView=(SandyGridView) findViewById(R.id.type_gridview);
		typeAdapter=new SecondTypeGridViewAdapter(ProductTypeListActivity.this, proTypeList);
		typegridView.setAdapter(typeAdapter);
		typeAdapter.setSelectedPosition(position);
		typeAdapter.notifyDataSetInvalidated();
		typegridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Picking a sub-type restarts at page 1 and stores its id, so later plain
				// refreshes query that sub-type instead of typeId.
				currPage=1;
				typeAdapter.setSelectedPosition(arg2);
				typeAdapter.notifyDataSetInvalidated();
				SandyGridView gridview=(SandyGridView)arg0;
				proList.clear();
				ProductType pro=(ProductType) gridview.getItemAtPosition(arg2);
				id=pro.getId();
				new GetproListTask().execute(pro.getId());
			}
		});		
	}
	/**
	 * 初始化listview
	 */
	private void initListView(){
		// A null or empty list hides the list view and shows the placeholder image instead.
		if(proList!=null && proList.size()!=0){
			productListView.setVisibility(View.VISIBLE);
			notProductImg.setVisibility(View.GONE);
			// Page 1 gets a fresh adapter and click listener. Later pages were appended to the
			// same proList, so the existing adapter, built from that list, only needs notifying.
			if(currPage==1){
				adapter=new ProductListViewAdapter(ProductTypeListActivity.this, proList);
				productListView.setAdapter(adapter);
				productListView.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						SandyListView listView=(SandyListView) arg0;
						// Each row opens the shop screen of the user behind it, identified by
						// userId.
						ProductInfo product=(ProductInfo) listView.getItemAtPosition(arg2);
						Intent intent=new Intent(ProductTypeListActivity.this,WeiShopActivity.class);
						intent.putExtra("userId", product.getUserId());
						startActivity(intent);
					}
				});
			}else{
				adapter.notifyDataSetChanged();
			}
		}else{
			productListView.setVisibility(View.GONE);
			notProductImg.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * 初始化popupwindow
	 */
	private void initPopUpWindow(){
		View inflate = getLayoutInflater().inflate(R.layout.activity_prolist_popwindow,null, false);
		popupwindow = new PopupWindow(inflate, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		popupwindow.setAnimationStyle(R.style.AnimationFade);
		// A touch that reaches the popup's root view closes it and drops the reference, so the
		// next tap on the search icon inflates a new popup; returning false leaves the touch
		// unconsumed.
		inflate.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				if (popupwindow != null && popupwindow.isShowing()) {
					popupwindow.dismiss();
					popupwindow = null;
				}
				return false;
			}
		});
		proSearch=(TextView) inflate.findViewById(R.id.pro_search);
		proFilter=(TextView) inflate.findViewById(R.id.pro_filter);
		proSearch.setOnClickListener(this);
		proFilter.setOnClickListener(this);

	}
	
	private void initview(){
		pullToRefreshScrolllView=(PullToRefreshScrollView) findViewById(R.id.product_lsit_scrollview);
		// Mode.BOTH enables both pull-down, which reloads page 1, and pull-up, which fetches the
		// next page.
		pullToRefreshScrolllView.setMode(Mode.BOTH);
		backTxt=(TextView) findViewById(R.id.title);
		titleTxt=(TextView) findViewById(R.id.head_title);
		searchTxt=(ImageView) findViewById(R.id.head_right);
		allType=(TextView) findViewById(R.id.type_all);
		backTxt.setText(typeName);
		productListView=(SandyListView) findViewById(R.id.product_listview);
		notProductImg=(ImageView) findViewById(R.id.is_not_product);
		titleTxt.setText("返回");
		allType.setOnClickListener(this);
		backTxt.setOnClickListener(this);
		titleTxt.setOnClickListener(this);
		searchTxt.setOnClickListener(this);
		pullToRefreshScrolllView.setOnRefreshListener(new OnRefreshListener2<ScrollView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
				// Reloads page 1 of whichever query is active: a chosen city wins over a keyword,
				// and a keyword over the plain type query. The city and name queries always use
				// the parent typeId.
				currPage=1;
				proList.clear();
				if(cityInfo!=null){
					new FilterUserByTypeAndUserNameTask().execute(typeId,cityInfo.getId());
				}else if(keyword!=null&&!("").equals(keyword)){
					new SearchUserByTypeAndUserNameTask().execute(typeId,keyword);
				}else{
					new GetproListTask().execute(id==null?typeId:id);
				}
				
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
				// Page is built from the current paging state. When it reports another page,
				// currPage advances to its nextPage() and the active query runs again without
				// clearing proList, so the new rows are appended.
				Page<Object> page=new Page<Object>();
				page.setCurrPage(currPage);
				page.setCount(totalCount);
				page.setPageSize(pagesize);
				page.countPage();
				if(page.isNextPage()){
					currPage=page.nextPage();
					if(cityInfo!=null){
						new FilterUserByTypeAndUserNameTask().execute(typeId,cityInfo.getId());
					}else if(keyword!=null&&!("").equals(keyword)){
						new SearchUserByTypeAndUserNameTask().execute(typeId,keyword);
					}else{
						new GetproListTask().execute(id==null?typeId:id);
					}
				}else{
					// With no further page, the refresh indicator closes after a two-second delay
					// and a short toast says there is no more data.
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							pullToRefreshScrolllView.onRefreshComplete();
							Toast toast=Toast.makeText(ProductTypeListActivity.this, "没有更多数据", Toast.LENGTH_SHORT);
							toast.show();
						}
					}, 2000);
					
					
				}
				
			}
		});
	}
	
	
	/**
	 * 获取顶部的广告
	 */
	private void init(){
		// The handler is created before the advert thread starts, since that thread posts its
		// result through myhandler.
		myhandler=new MyHandler();
		GetAdvertThread advert=new GetAdvertThread();
		(new Thread(advert)).start();
		tddb.open();
		// The sub-types come from the local database, looked up by the parent typeId.
		proTypeList=tddb.queryLevelType(typeId);
		tddb.close();
	}
	
	
	  /////////////////////////////////////////////顶部广告业务代码 ///////////////////////////////////////////////////
	private void initViewPager(){
		productTitleImg=(ViewPager) findViewById(R.id.pro_title_img);
		// length is fixed here from the parsed adverts; MyAdapter, the page listener and the click
		// listeners all index with it.
		length = advList.size(); //获取长度
		ViewGroup  ll = (ViewGroup) findViewById(R.id.pro_imgPointLayout);
		//将图片装载到数组中
		tips = new ImageView[length];
		// A single advert, or none, needs no position dots.
		if(length<=1)
		{
			ll.setVisibility(View.GONE);
		}
		for(int i=0; i<tips.length; i++){
			ImageView imageView = new ImageView(this);
			//当Imagview超出ViewPager就不现实了，这里需要Imageview的宽高为 w=10 h=10
			imageView.setLayoutParams(new LayoutParams(10, 10));
				
			//再给线性布局的布局参数赋值
			LinearLayout imgLayout = new LinearLayout(this); 	//新建立一个线性布局
			android.widget.LinearLayout.LayoutParams imgLayoutParams = new LinearLayout.LayoutParams(10, 10, 1);
			imgLayout.setPadding(10, 0, 10, 0);
			imgLayout.addView(imageView, imgLayoutParams);
				
			tips[i] = imageView;
			// The first dot starts selected; setImageBackground moves the highlight as pages
			// change.
			if(i==0){
				tips[i].setBackgroundResource(R.drawable.selected);	//图片滚动指示
			} else {
				tips[i].setBackgroundResource(R.drawable.unselected);
			}

			ll.addView(imgLayout);
		}	

		//将数组二维化
		mImageViews = new ImageView[2][];	//这个只要两个页面交换 一开始预先准备两个页面
		for(int i=0; i<mImageViews.length; i++){
			mImageViews[i] = new ImageView[length];
		}
		//给每一个Imageview赋一个图片，并且进行初始化
		for(int i=0; i<mImageViews.length; i++){
			for(int j=0; j<mImageViews[i].length; j++){
				ImageView imageView = new ImageView(this);
				// Each image is loaded synchronously on the main thread from the URI recorded in
				// imgMap for that advert index, and both rows call the loader for the same URI.
				Bitmap bit=ImageLoader.getInstance().loadImageSync(imgMap.get(String.valueOf(j)));
				imageView.setImageBitmap(bit);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				mImageViews[i][j] = imageView;
			}
		}
		//适配器
		MyAdapter myAdapter=new  MyAdapter();
		productTitleImg.setAdapter(myAdapter);
		//设置监听，主要是设置点点的背景
		productTitleImg.setOnPageChangeListener(new ImagePageChangeListener());
		//设置ViewPager的当前项，我们设置成某一个值，就可以向左滑动，也可以向右滑动了
		productTitleImg.setCurrentItem((length*50)-1);
				
		//设置定时器，让ViewPager自动滚动
		mTimer = new Timer();
		// After a five-second delay, and then every five seconds, the timer thread posts AUTOROLL,
		// so the page change itself happens on the main thread in MyHandler.
		mTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				myhandler.sendEmptyMessage(AUTOROLL);
			}
		}, 5000, 5000);
	}
	
	@Override
	protected void onDestroy() {
		// Adverts that finish loading after this start no pager and no timer.
		isFinish=true;
		// mTimer exists only once initViewPager has run.
		if(mTimer!=null){
			mTimer.cancel();
		}
		super.onDestroy();
	}
	
	
	/**
	 * 解析广告Json，并异步加载广告图片
	 */
	@SuppressWarnings("unused")
	private void jsonDecode(String jsonContent, int request){
		try {
			// Only the LOADIMAGEING request is parsed; any other code leaves advList untouched.
			if(request==LOADIMAGEING){
				JSONObject jsonObjectAll = new JSONObject(jsonContent);
				JSONArray jsonArray = jsonObjectAll.getJSONArray("datas");
				// advList is replaced rather than appended to, so the poll in MyHandler compares
				// imgMap against this response's adverts.
				advList=new ArrayList<Advert>();
				for(int i=0;i<jsonArray.length();i++){
					// The index is captured per advert so each asynchronous load callback files
					// its URI under the right key, whatever order the loads finish in.
					final String index=String.valueOf(i);
					JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
					
					advert=new Advert();
					advert.setLink(jsonObject.getString("link"));
					
					// Failure and success both record the URI, so a failed image still counts as
					// done for the wait in MyHandler.
					ImageLoader.getInstance().loadImage(HttpUtil.imgHost+jsonObject.getString("image"), new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String arg0, View arg1) {
							
						}
						@Override
						public void onLoadingFailed(String arg0, View arg1,
								FailReason arg2) {
							imgMap.put(index, arg0);
						}
						@Override
						public void onLoadingComplete(String arg0, View arg1,
								Bitmap arg2) {
							imgMap.put(index, arg0);
						}
						@Override
						public void onLoadingCancelled(String arg0, View arg1) {
							
						}
					});
					advert.setTitle(jsonObject.getString("title"));
					// isNull is true for a missing key as well as for a JSON null, and either
					// yields a null storeId. A missing link or title throws instead and ends the
					// loop, keeping the adverts added so far.
					advert.setStoreId(jsonObject.isNull("storeId")?null:jsonObject.getString("storeId"));
					advList.add(advert);
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 通过解析Json获取与显示产品列表
	 */
	private void getJsonProductList(String  JsonString){
		try {
			JSONObject jsonObject=new JSONObject(JsonString);
			JSONArray jsonArray=jsonObject.getJSONArray("datas");
			// totalCount is overwritten by every response and drives the next-page check in
			// onPullUpToRefresh.
			totalCount=jsonObject.getInt("count");
			// Rows are appended to proList, never replacing it. A row missing any of these fields
			// throws, which stops the loop and keeps the rows parsed before it.
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObjectproduct=(JSONObject) jsonArray.opt(i);
				ProductInfo proinfo=new ProductInfo();
				proinfo.setUserId(jsonObjectproduct.getString("userId"));
				proinfo.setUserRealName(jsonObjectproduct.getString("userRealName"));
				proinfo.setUserImage(jsonObjectproduct.getString("userImage"));
				proinfo.setAttentionStatus(jsonObjectproduct.getString("attentionStatus"));
				proinfo.setUserMic(jsonObjectproduct.getString("userMic"));
				proinfo.setProductClassTypesCH(jsonObjectproduct.getString("productClassTypesCH"));
				proinfo.setAreas(jsonObjectproduct.getString("areasCH"));
				proinfo.setUserPhone(jsonObjectproduct.getString("userPhone"));
				proList.add(proinfo);	
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 页面切换监听器，更新指示点
	 */
	private class ImagePageChangeListener implements OnPageChangeListener {// 页面
		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		//当前滑动item序号
		@Override
		public void onPageSelected(int index) {
			// Page positions run far past the advert count, so the remainder picks the dot; with
			// three adverts, page 151 selects dot 1.
			index = index % length;
			setImageBackground(index);
		}
	}

	/**
	 * 设置选中的tip的背景
	 */
	private void setImageBackground(int selectItemsIndex) {
		for (int i = 0; i < tips.length; i++) {
			if (i == selectItemsIndex) {
				tips[i].setBackgroundResource(R.drawable.selected);
			} else {
				tips[i].setBackgroundResource(R.drawable.unselected);
			}
		}
	}

	// 自定义Adapter
	public class MyAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			// 没有广告时不生成页面，避免按0取模；只有一个广告时只有一页，它的一个视图只能放在一页里
			return length <= 1 ? length : (Integer.MAX_VALUE);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Pages are identified by the view itself, which instantiateItem returns as the page
			// object.
			return (arg0 == arg1);
		}

		@Override
		public void destroyItem(View container, int position,Object object) {
			// With one advert there is only page 0, whose view is row 0/1%2 = 0, column 0.
			if (length==1)
			{
				((ViewPager) container).removeView(mImageViews[position / length % 2][0]);
			}else
			{
				// The object itself: the array may since hold a copy for another page
				((ViewPager) container).removeView((View) object);
			}
			
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// This placeholder is always replaced by one of the branches below.
			View imageView = new View(ProductTypeListActivity.this);
			if (length==1)
			{
				((ViewPager) container).addView(mImageViews[position / length % 2][0], 0);
				imageView = mImageViews[position / length % 2][0];
				//下面主要添加每一个图片的点击监听，其实就是让每一个图片去监听item中的子控件。
				imageView.setOnClickListener(new MyOnClickListener(0));
			} else
			{
				// The jump to the start page keeps pages 0 and 1 until it ends, and page length*50
				// needs page 0's view then: it gets a copy of that view.
				if (mImageViews[position / length % 2][position % length].getParent() != null) {
					ImageView copy = new ImageView(ProductTypeListActivity.this);
					copy.setImageDrawable(mImageViews[position / length % 2][position % length].getDrawable());
					copy.setScaleType(ImageView.ScaleType.FIT_XY);
					mImageViews[position / length % 2][position % length] = copy;
				}
				((ViewPager) container).addView(mImageViews[position / length % 2][position % length], 0);
				imageView = mImageViews[position / length % 2][position % length];
				// The click index is the advert index, the same remainder that picks the column.
				imageView.setOnClickListener(new MyOnClickListener(position % length));
			}
			
			return imageView;
		}
	}
	
	/**
	 * 每个广告图片的点击监听器
	 */
    class MyOnClickListener implements OnClickListener{
		private int index;
		public MyOnClickListener(int index) {
			this.index=index;
		}
		@Override
		public void onClick(View arg0) {
			Intent intent=new Intent();
			intent.setClass(ProductTypeListActivity.this, MaterialDetailActivity.class);
			// The advert's link goes out as the "id" extra together with its storeId.
			intent.putExtra("id", advList.get(index).getLink());
			intent.putExtra("storeId", advList.get(index).getStoreId());
			startActivity(intent);	
			overridePendingTransition(R.anim.anim_infromright,R.anim.anim_outtoleft);
		}
	}

	@Override
	public void onClick(View v) {
		if(v==backTxt){
			finish();
		}else if(v==titleTxt){
			finish();
		}else if(v==searchTxt){
			// Tapping the search icon toggles the popup, and each opening inflates a fresh popup.
			if (popupwindow != null && popupwindow.isShowing()) {
				popupwindow.dismiss();
			} else {
				initPopUpWindow();
				popupwindow.showAsDropDown(v, 1, 15);
			}
		}else if(v==allType){
			// Clears the grid selection and the sub-type id, then reloads page 1 of the parent
			// typeId.
			typeAdapter.setSelectedPosition(-1);
			typeAdapter.notifyDataSetInvalidated();
			currPage=1;
			proList.clear();
			id=null;
			new GetproListTask().execute(typeId);
		}else if(v==proSearch){
			// Paging restarts at 1 before the search screen opens; onActivityResult clears proList
			// and runs the name query once a keyword comes back.
			currPage=1;
			popupwindow.dismiss();
			Intent intent=new Intent(ProductTypeListActivity.this,SearchMianActivity.class);
			intent.putExtra("from", "proList");
			startActivityForResult(intent, SEARCH_RESULT_CODE);
			overridePendingTransition(R.anim.anim_infromright,R.anim.anim_outtoleft);
		}else if(v==proFilter){
			// The city picker follows the same pattern, and the returned CityInfo then makes the
			// city query the active one for later refreshes.
			currPage=1;
			popupwindow.dismiss();
			Intent intent=new Intent(ProductTypeListActivity.this,PlaceCityActivity.class);
			startActivityForResult(intent,CITY_RESULT_CODE);
			overridePendingTransition(R.anim.anim_infromright,R.anim.anim_outtoleft);
		}
	}
	
	/**
	 * 处理广告数据获取、广告图片加载完成和自动滚动的消息
	 */
	class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			// The advert JSON is parsed on the main thread, then a worker thread polls once a
			// second, at most five times, until every advert has an entry in imgMap. For example,
			// with three adverts and only two recorded, it sleeps five times, about five seconds,
			// and then posts LOADIMAGEOVER anyway.
			case LOADIMAGEING:{
				String jsonString = (String) msg.obj;
				jsonDecode(jsonString,LOADIMAGEING);
				(new Thread(new Runnable() {
					@Override
					public void run() {
						int count=0;
						while(true){
							if(imgMap.size()!=advList.size() &&count!=5){
								try {
									Thread.sleep(1000);
									count++;
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}else{
								break;
							}
						}
						myhandler.sendMessage(myhandler.obtainMessage(LOADIMAGEOVER));
					}
				})).start();
			}
				break;
			case LOADIMAGEOVER: {
				if(!isFinish){
					initViewPager();
				}
			}
				break;
			case AUTOROLL: {
				// Advances the banner one page with animation. With one advert, ViewPager clamps
				// the request to the only page.
				int currentitem=productTitleImg.getCurrentItem();
				productTitleImg.setCurrentItem(currentitem+1,true);
			}
				break;
			default:
				break;
			}
		}

	}


	/**
	 * 获取广告数据
	 */
	class GetAdvertThread implements Runnable {
		@Override
		public void run() {
			try {
				// Runs on a plain thread. A null response posts nothing, so the banner is never
				// built, and exceptions are only printed.
				String apiPath=HttpUtil.Host+"queryProductClassAdve.json?md5="+HttpUtil.md5;
				String jsonString=HttpUtil.getRequest(apiPath);
				if(jsonString!=null){
					myhandler.sendMessage(myhandler.obtainMessage(LOADIMAGEING, jsonString));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 按产品类型查询用户列表并显示
	 */
	private class GetproListTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		// 更新UI
		@Override
		protected void onPostExecute(String result) {
			// An empty or null result skips parsing; the list still shows what proList holds and
			// the refresh indicator closes.
			if(!TextUtils.isEmpty(result)){
				getJsonProductList(result);
			}
			initListView();
			pullToRefreshScrolllView.onRefreshComplete();
		}

		@Override
		protected String doInBackground(String... params) {
			long beginTime=System.currentTimeMillis();
			// The query parameter is the id passed to execute. currPage is read here, in the
			// background, so callers set it before execute.
			String httpUrl=HttpUtil.Host+"queryUserByProductType.json?md5="+HttpUtil.md5+"&userId="+UserInfo.userId+"&productClassId="
						+params[0]+"&currPage="+currPage+"&pageSize="+pagesize;
			// Starts empty, so a failed request returns "" and onPostExecute skips parsing.
			String jsonString="";
			try {
				jsonString = HttpUtil.getRequest(httpUrl);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.e("getJson", (System.currentTimeMillis()-beginTime)+"ms");
			return jsonString;
		}
	}
	
	private class FilterUserByTypeAndUserNameTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		// 更新UI
		@Override
		protected void onPostExecute(String result) {
			if(!TextUtils.isEmpty(result)){
				getJsonProductList(result);
			}
			initListView();
			pullToRefreshScrolllView.onRefreshComplete();
			super.onPostExecute(result);
		}

		@Override
		protected String doInBackground(String... params) {
			// Uses the same paging parameters as the type query, with the chosen city's id as
			// areaId.
			String apiPath=HttpUtil.Host+"searchUserByProductClassAndAreaId.json?md5="+HttpUtil.md5+"&userId="+UserInfo.userId+"&productClassId="
						+params[0]+"&areaId="+params[1]+"&currPage="+currPage+"&pageSize="+pagesize;
			String jsonString="";
			try {
				jsonString = HttpUtil.getRequest(apiPath);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jsonString;
		}
	}
	
	private class SearchUserByTypeAndUserNameTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		// 更新UI
		@Override
		protected void onPostExecute(String result) {
			if(!TextUtils.isEmpty(result)){
				getJsonProductList(result);
			}
			initListView();
			pullToRefreshScrolllView.onRefreshComplete();
			super.onPostExecute(result);
		}

		@Override
		protected String doInBackground(String... params) {
			// The keyword is URI-encoded because it can hold spaces or non-ASCII characters; the
			// other parameters are appended as given.
			String apiPath=HttpUtil.Host+"searchUserByProductClassAndUserRealName.json?md5="+HttpUtil.md5+"&userId="+UserInfo.userId+"&productClassId="
						+params[0]+"&userRealName="+Uri.encode(params[1])+"&currPage="+currPage+"&pageSize="+pagesize;
			String jsonString="";
			try {
				jsonString = HttpUtil.getRequest(apiPath);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jsonString;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case CITY_RESULT_CODE:
			// A result without data leaves the current list and query unchanged.
			if(data!=null){
				cityInfo=(CityInfo) data.getSerializableExtra("cityinfo");
				proList.clear();
				new FilterUserByTypeAndUserNameTask().execute(typeId,cityInfo.getId());
			}
			break;
		case SEARCH_RESULT_CODE:
			if(data!=null){
				keyword=data.getStringExtra("searchKeyword");
				proList.clear();
				new SearchUserByTypeAndUserNameTask().execute(typeId,keyword);
			}
			break;
		default:
			break;
		}
	}
}
