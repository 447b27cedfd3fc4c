/*
 * Runs a search screen for either sellers (type 1) or products (type 2), taking the type and
 * keyword from the starting intent. Each query is an AsyncTask that builds a GET URL from the
 * activity's fields (keyword, page, page size, order and, for the filter endpoint, category and
 * city IDs). On the UI thread it parses the JSON into one of two shared lists, then initListView
 * shows or refreshes them. New keywords and filter results reset currPage to 1 and empty both
 * lists, sort clicks do so for the product list, and pulling up at the end appends the next page.
 * A non-empty category or city ID sends requests to the filter endpoint instead of the plain
 * search.
 */
package com.torviria.weishang.weibusiness;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.BaoBeiInfo;
import com.torviria.weishang.bean.WeiShangInfo;
import com.torviria.weishang.common.Page;
import com.torviria.weishang.myweishop.MaterialDetailActivity;
import com.torviria.weishang.myweishop.WeiShopActivity;
import com.torviria.weishang.net.HttpUtil;
import com.torviria.weishang.weibusiness.adapter.SearchListViewBaoBeiAdapter;
import com.torviria.weishang.weibusiness.adapter.SearchListViewWeiShangAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微商搜索
 *
 */
public class SearchActivity extends Activity implements OnClickListener {

	private TextView backBtn;//后退
	private ImageView orderImg;//排序图标
	private TextView filterBtn;//筛选
	private EditText searchEdit;//搜索输入框
	private LinearLayout searchOrder;//搜索排序
	private TextView defaultTxt;//默认
	private TextView priceOrderTxt;//价格排序
	private LinearLayout defaultLayout;//默认布局
	private LinearLayout priceLayout;//价格排序布局
	private PullToRefreshListView searchListView;//搜索出来的结果数据显示
	private ImageView inNotSearchImg;//列表中没有搜索时显示
	
	/**
	 * 1 parses the "users" array and opens WeiShopActivity on tap; 2 parses "products" and opens
	 * MaterialDetailActivity; initListView shows nothing for any other value.
	 */
	private int type = 1;//搜索类型，默认微商
	private String keyword = "";//关键字
	private int order=0;//排序类型 默认为0,1正序,升序,2倒序,降序
	/**
	 * Both lists are created once in onCreate and never reassigned, only cleared, so the adapters
	 * built on them keep seeing the same objects across pages.
	 */
	private ArrayList<BaoBeiInfo> baoBeiList = null;//保存宝贝数据信息
	private ArrayList<WeiShangInfo> weiShangList = null;//保存微商数据信息
	/**
	 * Sent as pageSize in every request and combined with totalCount to decide whether a further
	 * page exists.
	 */
	private int pageSize = 10;//当前分页数据量
	/**
	 * Pages start at 1, and 1 also tells initListView to build a fresh adapter instead of
	 * notifying the old one.
	 */
	private int currPage = 1;//当前分页
	private int totalCount = 0;//获取到的数据总量
	private SearchListViewBaoBeiAdapter baobeiAdapter = null;//搜索宝贝适配器
	private SearchListViewWeiShangAdapter weishangAdapter = null;//搜索微商适配器
	
	/**
	 * An empty typeId and cityId mean no filter; a non-empty value in either routes requests to
	 * the filter endpoint.
	 */
	private String typeId = "";//分类ID
	private String cityId = "";//城市ID
	/**
	 * Only its parity is used: odd selects descending price order, even ascending.
	 */
	private int count = 0;//点击次数计数器

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		
		// The lists must exist before initView installs listeners and before any task's parser
		// appends to them.
		weiShangList = new ArrayList<WeiShangInfo>();
		baoBeiList = new ArrayList<BaoBeiInfo>();
		// initView first: the task reads type and keyword, which initView takes from the intent
		initView();
		//获取数据
		new GetUserOrProductTask().execute();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only the category changes here; keyword, cityId and order keep their current values for
		// the filter request. A missing extra leaves typeId null, which the "".equals checks treat
		// as a set filter.
		if(intent!=null){
			typeId = intent.getStringExtra("proTypeId");
			currPage = 1;
			baoBeiList.clear();
			weiShangList.clear();
			new GetFilterResultTask().execute();//根据分类ID获取数据
		}
	}
	
	
	private void initView(){
		type = getIntent().getIntExtra("type",1);//搜索内容类型
		keyword = getIntent().getStringExtra("keyword");
		
		backBtn = (TextView)findViewById(R.id.back_tv);//返回
		orderImg = (ImageView)findViewById(R.id.order_img);//升序与降序图标
		filterBtn = (TextView)findViewById(R.id.filter_tv);//筛选
		searchEdit = (EditText)findViewById(R.id.search_keyword_edit);//关键字编辑框
		searchOrder = (LinearLayout)findViewById(R.id.search_order_layout);//排序布局
		defaultTxt = (TextView)findViewById(R.id.default_tv);//默认
		priceOrderTxt = (TextView)findViewById(R.id.price_order_tv);//价格
		defaultLayout = (LinearLayout)findViewById(R.id.default_layout);//默认排序布局
		priceLayout = (LinearLayout)findViewById(R.id.price_order_layout);//价格排序布局
		searchListView = (PullToRefreshListView)findViewById(R.id.weishang_or_baobei_listview);//搜索列表
		searchListView.setMode(Mode.PULL_FROM_END);//只能上拉
		inNotSearchImg = (ImageView)findViewById(R.id.is_not_search);//列表中没有搜索时显示，布局
		
		//事件监听
		defaultLayout.setOnClickListener(this);
		filterBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		priceLayout.setOnClickListener(this);
		
		//搜索微商时隐藏排序布局
		if(type==1){
			searchOrder.setVisibility(LinearLayout.GONE);
		}
		
		//设置编辑框的输入法动作监听
		searchEdit.setOnEditorActionListener(new OnEditorActionListener(){

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean isHandled = false;
				// Both the IME send action and a hardware Enter key start a search. The event can
				// be null for IME actions, so it is checked first. An Enter press arrives as key-down
				// and then key-up; only the key-down searches, the key-up is just consumed.
				if(event!=null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() != KeyEvent.ACTION_DOWN){
					isHandled = true;
				}else if(actionId == EditorInfo.IME_ACTION_SEND || (event!=null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)){
					keyword = searchEdit.getText().toString();//获取搜索文字
					//新的搜索从第一页开始
					currPage = 1;
					// Both lists are emptied so results for the new keyword replace the old ones
					// instead of being appended after them.
					weiShangList.clear();
					baoBeiList.clear();
					//执行搜索，有筛选条件时与后面的分页一样按筛选条件查找
					executeSearch();
					
					isHandled = true;
				}
				return isHandled;
			}
		});
		searchListView.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (refreshView.getCurrentMode() == Mode.PULL_FROM_START) {// 下拉时，执行的行为
					currPage=1;
					new GetUserOrProductTask().execute();
				} else if (refreshView.getCurrentMode() == Mode.PULL_FROM_END) {// 上滑时，执行的行为
					
					// Uses the total from the latest response (totalCount) and the current page to
					// decide whether another page exists.
					Page<Object> page = new Page<Object>();
					page.setCurrPage(currPage);
					page.setCount(totalCount);
					page.setPageSize(pageSize);
					page.countPage();
					
					// Page works out from count, page size and current page whether another page
					// remains; if so currPage takes the value nextPage returns before the request
					// reads it.
					if(page.isNextPage()){
						currPage = page.nextPage();
						// Either filter ID selects the filter endpoint, so later pages stay within
						// the same filtered result set as page 1.
						if(!"".equals(typeId)){
							new GetFilterResultTask().execute();
						}else if(!"".equals(cityId)){
							new GetFilterResultTask().execute();
						}else{
							new GetUserOrProductTask().execute();
						}
					}else{
						// No request is made on this path, so onRefreshComplete must still be
						// called here, or the pull-up footer keeps showing as loading; the 2
						// second delay keeps it visible before the toast.
						new Handler().postDelayed(new Runnable() {  
							@Override  
							public void run() {
								Toast.makeText(SearchActivity.this, "没有更多数据", Toast.LENGTH_SHORT).show();
								searchListView.onRefreshComplete();
							}
						},2000);  
					}
				}
			}

		});        
		
		//点击事件
		searchListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if(type==1){
					Intent intent = new Intent(SearchActivity.this,WeiShopActivity.class);
					// The clicked position is one ahead of the list index, so position 1 maps to
					// index 0 of weiShangList; the same offset applies to baoBeiList below.
					intent.putExtra("userId",weiShangList.get(position-1).getUserId());
					startActivity(intent);
				}else{
					BaoBeiInfo baobei = baoBeiList.get(position-1);
					Intent intent = new Intent(SearchActivity.this,MaterialDetailActivity.class);
					intent.putExtra("id", baobei.getId());
					intent.putExtra("storeId",baobei.getStoreId());
					startActivity(intent);
				}
			}

		});
	}
	
	/**
	 * 初始化列表
	 */
	private void initListView(){
		// Picks the list for the current type, then either shows it or, when it is empty, hides
		// the list and shows the placeholder image.
		if(type==1){
			if(weiShangList!=null && weiShangList.size()!=0){
				searchListView.setVisibility(ListView.VISIBLE);
				inNotSearchImg.setVisibility(ImageView.GONE);
				// Page 1 binds a new adapter to the list; later pages only notify the adapter made
				// for page 1, which shares the same list object that the parser has appended to.
				if(currPage==1){
					weishangAdapter = new SearchListViewWeiShangAdapter(this,weiShangList);
					searchListView.setAdapter(weishangAdapter);
				}else{
					weishangAdapter.notifyDataSetChanged();
				}
			}else{
				// Also reached after a failed first-page request, since the list was cleared
				// beforehand and nothing was added.
				searchListView.setVisibility(ListView.GONE);
				inNotSearchImg.setVisibility(ImageView.VISIBLE);
			}
		}else if(type==2){	
			if(baoBeiList!=null && baoBeiList.size()!=0){
				searchListView.setVisibility(ListView.VISIBLE);
				inNotSearchImg.setVisibility(ImageView.GONE);
				
				if(currPage==1){
					baobeiAdapter = new SearchListViewBaoBeiAdapter(this,baoBeiList);
					searchListView.setAdapter(baobeiAdapter);
				}else{
					baobeiAdapter.notifyDataSetChanged();
				}
			}else{
				searchListView.setVisibility(ListView.GONE);
				inNotSearchImg.setVisibility(ImageView.VISIBLE);
			}
		}
	}
	
	/**
	 * 访问微商或者宝贝数据线程
	 *
	 */
	class GetUserOrProductTask extends AsyncTask<String, Void, String>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// keyword, currPage, pageSize and order are read from the activity fields at request
			// time, so changes made before execute() decide the query. The keyword is URL-encoded,
			// so characters such as & and + reach the server as typed.
			String path = HttpUtil.Host + "searchUserOrProduct.json?md5=" + HttpUtil.md5
					+ "&type=" + type
					+ "&condition=" + Uri.encode(keyword)
					+ "&currPage=" + currPage
					+ "&pageSize=" + pageSize
					+ "&order=" + order;
			// If getRequest throws, "" is returned; new JSONObject("") then throws JSONException
			// in the parser, so the lists stay unchanged.
			String jsonString = "";
			try {
				jsonString = HttpUtil.getRequest(path);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jsonString;
		}

		@Override
		protected void onPostExecute(String result) {
			// A failed request returns null and a timed-out one "timeout", which reaches the parser,
			// whose JSONException is caught. Either way nothing is added, the view is refreshed with
			// the existing lists and the loading ends.
			if(result!=null){
				// Only types 1 and 2 are parsed here; any other type leaves the lists as they are.
				if(type==1){
					parseWeiShangJson(result);
				}else if(type==2){
					parseBaobeiJson(result);
				}
			}
			// Runs on every outcome so the list and placeholder match the current lists, and
			// onRefreshComplete always ends a pull-up that started this task.
			initListView();
			searchListView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}
	
	/**
	 * 根据筛选条件（分类ID、城市ID），获取微商或者宝贝列表数据线程
	 *
	 */
	class GetFilterResultTask extends AsyncTask<String, Void, String>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// Empty typeId or cityId are sent as empty parameters, and the keyword is sent too, so
			// the filter narrows the current search rather than replacing it.
			String path = HttpUtil.Host + "dressingUserOrProduct.json?md5=" + HttpUtil.md5
					+ "&condition=" + Uri.encode(keyword)
					+ "&currPage=" + currPage
					+ "&pageSize=" + pageSize
					+ "&productClassId=" + typeId
					+ "&areaId=" + cityId
					+ "&type=" + type
					+ "&order=" + order;
			String jsonString = "";
			try {
				jsonString = HttpUtil.getRequest(path);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jsonString;
		}

		@Override
		protected void onPostExecute(String result) {
			if(result!=null){
				if(type==1){
					parseWeiShangJson(result);
					
				}else{
					parseBaobeiJson(result);
				}
			}
			initListView();
			searchListView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Views are matched by identity against the fields saved in initView.
		if(v==filterBtn){
			Intent intent = new Intent();
			intent.putExtra("filterType",""+type);
			intent.setClass(this,FilterActivity.class);
			// Request code 0 is not checked on return; onActivityResult acts on resultCode alone.
			startActivityForResult(intent, 0);
		}else if(v==backBtn){
			finish();
		}else if(v==priceLayout){//价格排序
			
			// count starts at 0, so the first click makes it 1 (odd): order 2, descending, down
			// arrow. The second makes it 2 (even): order 1, ascending, up arrow. Clicks then keep
			// alternating.
			count++;
			currPage=1;
			if(count%2==0){
				order=1;//升序
				orderImg.setImageResource(R.drawable.jiaotou_top);
				//重新获取数据
				baoBeiList.clear();
				executeSearch();
			}else{
				order=2;//降序
				baoBeiList.clear();
				orderImg.setImageResource(R.drawable.jiantou_bottom);
				//重新获取数据
				executeSearch();
			}
		}else if(v==defaultLayout){//默认排序
			// 0 requests the server's default order. An active filter (category or city) stays,
			// as it does for the later pages.
			order=0;
			currPage=1;
			baoBeiList.clear();
			executeSearch();
		}
	}
	
	/**
	 * Starts the request for currPage: the filter request when a category or city is set, as the
	 * later pages do, otherwise the plain search.
	 */
	private void executeSearch() {
		if(!"".equals(typeId) || !"".equals(cityId)){
			new GetFilterResultTask().execute();
		}else{
			new GetUserOrProductTask().execute();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only RESULT_OK reads the returned extras; any other result, including a cancelled filter
		// screen, leaves the current results and filters unchanged.
		switch (resultCode) {
		case RESULT_OK://当从筛选界面带着数据返回时
			currPage=1;
			weiShangList.clear();
			baoBeiList.clear();
			// With RESULT_OK the filter screen is expected to supply extras; both IDs may come
			// back null, which the check below treats the same as empty.
			Bundle bundle = data.getExtras();//得到传过来的bundle
            cityId = bundle.getString("cityId");//读出bundle中的数据
            typeId = bundle.getString("typeId");
            // A non-empty cityId or typeId selects the filter endpoint, which sends both, as the
            // later page loads do. Otherwise the plain search runs.
            if((cityId!=null && !"".equals(cityId)) || (typeId!=null && !"".equals(typeId))){
            	weiShangList.clear();
    			baoBeiList.clear();
            	//根据筛选条件查找数据
            	new GetFilterResultTask().execute();
            }else{
            	weiShangList.clear();
            	baoBeiList.clear();
            	//获取指定的数据
            	new GetUserOrProductTask().execute();
            }
            break;
		default:
			break;
		}
	}
	
	/**
	 * 解析返回的微商列表数据
	 * @param jsonString
	 */
	private void parseWeiShangJson(String jsonString){
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			// The array is read before count, so a response without "users" throws here and leaves
			// both totalCount and the list unchanged.
			JSONArray jsonArray = jsonObject.getJSONArray("users");
			// totalCount is overwritten by every response and drives the next-page check in
			// onRefresh.
			totalCount = jsonObject.getInt("count");//记录列表中数据总量,用来分页

			// Rows are appended, not replaced, so later pages accumulate after earlier ones. If a
			// row fails to parse, the rows before it stay in the list.
			for(int i=0;i<jsonArray.length();i++){
				JSONObject jsonObject2 = (JSONObject)jsonArray.opt(i);
				WeiShangInfo weishang = new WeiShangInfo();
				// isNull is true both for a missing key and for a JSON null, so either gives a
				// null field; getString turns other values into text, such as 12 into "12".
				weishang.setAreas(jsonObject2.isNull("areas")?null:jsonObject2.getString("areas"));
				weishang.setAreasCH(jsonObject2.isNull("areasCH")?null:jsonObject2.getString("areasCH"));
				weishang.setAttentionCount(jsonObject2.isNull("attentionCount")?null:jsonObject2.getString("attentionCount"));
				weishang.setAttentionIds(jsonObject2.isNull("attentionIds")?null:jsonObject2.getString("attentionIds"));
				weishang.setAttentionStatus(jsonObject2.isNull("attentionStatus")?null:jsonObject2.getString("attentionStatus"));
				weishang.setCreateTime(jsonObject2.isNull("createTime")?null:jsonObject2.getString("createTime"));
				weishang.setIsDel(jsonObject2.isNull("isDel")?null:jsonObject2.getString("isDel"));
				weishang.setModifyTime(jsonObject2.isNull("modifyTime")?null:jsonObject2.getString("modifyTime"));
				weishang.setProductClassTypes(jsonObject2.isNull("productClassTypes")?null:jsonObject2.getString("productClassTypes"));
				weishang.setProductClassTypesCH(jsonObject2.isNull("productClassTypesCH")?null:jsonObject2.getString("productClassTypesCH"));
				weishang.setProductCount(jsonObject2.isNull("productCount")?null:jsonObject2.getString("productCount"));
				weishang.setStatus(jsonObject2.isNull("status")?null:jsonObject2.getString("status"));
				weishang.setUserAlias(jsonObject2.isNull("userAlias")?null:jsonObject2.getString("userAlias"));
				weishang.setUserContent(jsonObject2.isNull("userContent")?null:jsonObject2.getString("userContent"));
				weishang.setUserEmail(jsonObject2.isNull("userEmail")?null:jsonObject2.getString("userEmail"));
				weishang.setUserId(jsonObject2.isNull("userId")?null:jsonObject2.getString("userId"));
				weishang.setUserImage(jsonObject2.isNull("userImage")?null:jsonObject2.getString("userImage"));
				weishang.setUserMic(jsonObject2.isNull("userMic")?null:jsonObject2.getString("userMic"));
				weishang.setUserName(jsonObject2.isNull("userName")?null:jsonObject2.getString("userName"));
				weishang.setUserPassword(jsonObject2.isNull("userPassword")?null:jsonObject2.getString("userPassword"));
				weishang.setUserPhone(jsonObject2.isNull("userPhone")?null:jsonObject2.getString("userPhone"));
				weishang.setUserQQ(jsonObject2.isNull("userQQ")?null:jsonObject2.getString("userQQ"));
				weishang.setUserRealName(jsonObject2.isNull("userRealName")?null:jsonObject2.getString("userRealName"));
				weishang.setUserSex(jsonObject2.isNull("userSex")?null:jsonObject2.getString("userSex"));
				weishang.setUserSexCH(jsonObject2.isNull("userSexCH")?null:jsonObject2.getString("userSexCH"));
				weishang.setUserType(jsonObject2.isNull("userType")?null:jsonObject2.getString("userType"));
				weishang.setUserTypeCH(jsonObject2.isNull("userTypeCH")?null:jsonObject2.getString("userTypeCH"));
				// The adapter sees the new rows only after initListView runs in onPostExecute.
				weiShangList.add(weishang);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 解析返回的宝贝列表数据
	 * @param jsonString
	 */
	private void parseBaobeiJson(String jsonString){
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			// A response without "products" throws here before count is read, so totalCount keeps
			// the value from the previous response.
			JSONArray jsonArray = jsonObject.getJSONArray("products");
			// Read before the loop, so a missing count also means no rows from this response are
			// added.
			totalCount = jsonObject.getInt("count");//记录列表中数据总量,用来分页

			for(int i=0;i<jsonArray.length();i++){
				JSONObject jsonObject2 = (JSONObject)jsonArray.opt(i);
				BaoBeiInfo baobei = new BaoBeiInfo();
				baobei.setAreasCH(jsonObject2.isNull("areasCH")?null:jsonObject2.getString("areasCH"));
				baobei.setCreateTime(jsonObject2.isNull("createTime")?null:jsonObject2.getString("createTime"));
				baobei.setCreateUserMic(jsonObject2.isNull("createUserMic")?null:jsonObject2.getString("createUserMic"));
				baobei.setCreateUserPhone(jsonObject2.isNull("createUserPhone")?null:jsonObject2.getString("createUserPhone"));
				baobei.setCreateUserRealName(jsonObject2.isNull("createUserRealName")?null:jsonObject2.getString("createUserRealName"));
				baobei.setCreateUserImage(jsonObject2.isNull("createUserImage")?null:jsonObject2.getString("createUserImage"));
				// The id and storeId parsed here are what the item click passes to
				// MaterialDetailActivity.
				baobei.setId(jsonObject2.isNull("id")?null:jsonObject2.getString("id"));
				baobei.setImages(jsonObject2.isNull("images")?null:jsonObject2.getString("images"));
				baobei.setIsDel(jsonObject2.isNull("isDel")?null:jsonObject2.getString("isDel"));
				baobei.setModifyTime(jsonObject2.isNull("modifyTime")?null:jsonObject2.getString("modifyTime"));
				baobei.setProductClassId(jsonObject2.isNull("productClassId")?null:jsonObject2.getString("productClassId"));
				baobei.setProductClassTypeNames(jsonObject2.isNull("productClassTypeNames")?null:jsonObject2.getString("productClassTypeNames"));
				baobei.setProductDesc(jsonObject2.isNull("productDesc")?null:jsonObject2.getString("productDesc"));
				baobei.setProductImages(jsonObject2.isNull("productImages")?null:jsonObject2.getString("productImages"));
				baobei.setProductName(jsonObject2.isNull("productName")?null:jsonObject2.getString("productName"));
				baobei.setProductPrice(jsonObject2.isNull("productPrice")?null:jsonObject2.getString("productPrice"));
				baobei.setProductSpe(jsonObject2.isNull("productSpe")?null:jsonObject2.getString("productSpe"));
				baobei.setProductUPrice(jsonObject2.isNull("productUPrice")?null:jsonObject2.getString("productUPrice"));
				baobei.setScore(jsonObject2.isNull("score")?null:jsonObject2.getString("score"));
				baobei.setStartCount(jsonObject2.isNull("startCount")?null:jsonObject2.getString("startCount"));
				baobei.setUserId(jsonObject2.isNull("userId")?null:jsonObject2.getString("userId"));
				baobei.setStoreId(jsonObject2.isNull("storeId")?null:jsonObject2.getString("storeId"));
				baobei.setFacadeImage(jsonObject2.isNull("facadeImage")?null:jsonObject2.getString("facadeImage"));
				baobei.setPromotion(jsonObject2.isNull("promotion")?null:jsonObject2.getString("promotion"));
				// Appended after any rows from earlier pages; only a new search, sort click or
				// filter result clears the list.
				baoBeiList.add(baobei);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
