/*
 * Searches products by keyword against a remote endpoint and lists them with pull-up paging.
 * Keyboard search, the search button, sort taps on a non-empty list, a FilterActivity result and a
 * new intent each clear baoBeiList, reset currPage to 1 and start GetUserOrProductTask. That task
 * sends the keyword, page, sort order and filter ids, then parseBaobeiJson appends the parsed
 * products to the same list the adapter shows. A page-1 result rebuilds the adapter and list
 * listeners, while later pages only notify it. Pull-up asks Page, fed with the server's count,
 * whether another page exists before fetching it.
 */
package com.torviria.weishang.myweishop;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.BaoBeiInfo;
import com.torviria.weishang.common.Page;
import com.torviria.weishang.common.ToolsUtil;
import com.torviria.weishang.net.HttpUtil;
import com.torviria.weishang.weibusiness.FilterActivity;
import com.torviria.weishang.weibusiness.adapter.SearchListViewBaoBeiAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopSearchActivity extends Activity{

	private TextView back_tv;
	private EditText searchEdit;
	private PullToRefreshListView searchListView;
	private RelativeLayout filter_tv;
	private LinearLayout defaultLayout;
	private LinearLayout priceLayout;
	private ImageView orderImg;
	private ArrayList<BaoBeiInfo> baoBeiList = null;
	private SearchListViewBaoBeiAdapter baobeiAdapter;
	private ImageView imgNoSearch;	
	private TextView txtSearch;

	private String keyword = "";
	
	/**
	 * Sort code sent as "order": 0 for the default tab, 1 or 2 set by the price tab (1 shows the
	 * up icon, 2 the down icon).
	 */
	private int order = 0;
	/**
	 * 1-based; pull-up advances it, while every fresh search (either search action, a sort, a
	 * filter result and a new intent) resets it to 1.
	 */
	private int currPage = 1;
	private int pageSize = 10;
	/**
	 * Total reported by the server's "count", used only by the pull-up handler to decide whether
	 * another page can be fetched.
	 */
	private int count = 0;
	/**
	 * Counts price-tab taps; its parity picks the sort, so the first tap gives 2 and the second
	 * gives 1.
	 */
	private int pricecount = 0;
	/**
	 * Filter ids sent as productClassId and areaId; set from a FilterActivity result (typeId also
	 * from a new intent) and nulled by the search button.
	 */
	private String typeId = "";
	private String cityId = "";
	private String userId;

	private ProgressDialog pd;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shopsearch);
		userId = getIntent().getStringExtra("userId");
		baoBeiList = new ArrayList<BaoBeiInfo>();
		initView();
	}

	private void initView() {
		
		back_tv = (TextView) findViewById(R.id.back_tv);
		back_tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				ShopSearchActivity.this.finish();
				overridePendingTransition(R.anim.anim_infromleft, R.anim.anim_outtoright);
			}
		});
		
		searchEdit = (EditText) findViewById(R.id.search_keyword_edit);
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean flag = false;
				// Only the IME search action is consumed; a keyword failing the space check
				// returns false before flag is set.
				if(actionId==EditorInfo.IME_ACTION_SEARCH){
					//先隐藏键盘
					InputMethodManager imm = (InputMethodManager) ShopSearchActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);  
				      if(imm != null) {  
				          imm.hideSoftInputFromWindow(v.getWindowToken(), 0);  
				      }
					keyword = searchEdit.getText().toString();
					// A blank or whitespace-only keyword only shows a toast, but the action is
					// still consumed.
					if(keyword!=null && keyword.trim().length()>0){
						//校验keyword是否有空格
						if (!ToolsUtil.isConentHasNoSpace(keyword)) {
							Toast.makeText(ShopSearchActivity.this, R.string.stringerror, Toast.LENGTH_SHORT).show();
							return flag;
						}
						pd = ProgressDialog.show(ShopSearchActivity.this, null, "正在搜索...");
						
						// The list must be emptied before a page-1 fetch because parsing appends
						// to it.
						baoBeiList.clear();
						currPage = 1;
						new GetUserOrProductTask().execute();
					}else{
						Toast.makeText(ShopSearchActivity.this, "请输入关键字", Toast.LENGTH_SHORT).show();
					}
					flag = true;
				}
				return flag;
			}
		});
		
		searchListView = (PullToRefreshListView) findViewById(R.id.weishang_or_baobei_listview);
		
		defaultLayout = (LinearLayout) findViewById(R.id.default_layout);
		priceLayout = (LinearLayout) findViewById(R.id.price_order_layout);
		defaultLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				order = 0;
				// With no results on screen only order changes, and it takes effect on the next
				// search.
				if (baoBeiList.size()>0) {
					baoBeiList.clear();
					currPage = 1;
					new GetUserOrProductTask().execute();
				}
			}
		});
		orderImg = (ImageView) findViewById(R.id.order_img);
		priceLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (baoBeiList.size()>0) {
					baoBeiList.clear();
					currPage = 1;
					pricecount++;
					// Worked example: first tap makes pricecount 1, which is odd, so order 2 with
					// the down icon; a second tap makes it 2, giving order 1 with the up icon.
					if(pricecount%2==0){
						order = 1;
						orderImg.setImageResource(R.drawable.shop_up);
						new GetUserOrProductTask().execute();
					}else{
						order = 2;
						orderImg.setImageResource(R.drawable.shop_down);
						new GetUserOrProductTask().execute();
					}
				}
			}
		});
		
		txtSearch = (TextView) findViewById(R.id.txtSearch);
		txtSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				baoBeiList.clear();
				currPage = 1;
				// Unlike the keyboard search, this button also clears both filters to null before
				// fetching.
				typeId = null;
				cityId =null;
				//先隐藏键盘
				InputMethodManager imm = (InputMethodManager) ShopSearchActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);  
			      if(imm != null) {  
			          imm.hideSoftInputFromWindow(v.getWindowToken(), 0);  
			      }
				keyword = searchEdit.getText().toString();
				if(keyword!=null && keyword.trim().length()>0){
					pd = ProgressDialog.show(ShopSearchActivity.this, null, "正在搜索...");
					new GetUserOrProductTask().execute();
				}else{
					Toast.makeText(ShopSearchActivity.this, "请输入关键字", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		filter_tv = (RelativeLayout) findViewById(R.id.filter_tv);
		filter_tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Filtering needs a keyword already entered; the choice comes back through
				// onActivityResult with request code 0.
				if (keyword!=null && keyword.trim().length()>0) {
					Intent intent = new Intent();
					intent.putExtra("filterType", "2");
					intent.putExtra("where", "shopSearch");
					intent.setClass(ShopSearchActivity.this, FilterActivity.class);
					startActivityForResult(intent, 0);
					overridePendingTransition(R.anim.anim_infromright, R.anim.anim_outtoleft);
				}else {
					Toast.makeText(ShopSearchActivity.this, "请先搜索关键字", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		imgNoSearch = (ImageView) findViewById(R.id.imgNoSearch);
	}

	

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(intent != null){
			// Replaces typeId with the extra, which is null when absent, while keyword and cityId
			// stay as they were.
			typeId = intent.getStringExtra("proTypeId");
			currPage = 1;
			baoBeiList.clear();
			new GetUserOrProductTask().execute();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK triggers a refetch; it expects data with extras holding cityId and
		// typeId.
		switch (resultCode) {
		case RESULT_OK:
			Bundle b = data.getExtras();
			cityId = b.getString("cityId");
			typeId = b.getString("typeId");
			currPage = 1;
			baoBeiList.clear();
			new GetUserOrProductTask().execute();
			break;

		default:
			break;
		}
	}


	/**
	 * 宝贝Json解析
	 * @param jsonString
	 */
	private void parseBaobeiJson(String jsonString) {
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			
			// The count arrives as a string and is parsed; a missing key throws JSONException,
			// handled below.
			count = Integer.valueOf(jsonObject.getString("count"));
			
			// A missing array or a literal "null" string adds nothing, so the list keeps whatever
			// it had.
			if (jsonObject.getString("products") != null
					&& !jsonObject.getString("products").equals("null")) {
				JSONArray productsArray = jsonObject.getJSONArray("products");
				for (int i = 0; i < productsArray.length(); i++) {
					JSONObject productObject = (JSONObject) productsArray.opt(i);
					BaoBeiInfo baobei = new BaoBeiInfo();
					// Every field is copied as a string, with JSON null mapped to Java null.
					baobei.setAreasCH(productObject.isNull("areasCH")?null:productObject.getString("areasCH"));
					baobei.setCreateTime(productObject.isNull("createTime")?null:productObject.getString("createTime"));
					baobei.setCreateUserMic(productObject.isNull("createUserMic")?null:productObject.getString("createUserMic"));
					baobei.setCreateUserPhone(productObject.isNull("createUserPhone")?null:productObject.getString("createUserPhone"));
					baobei.setCreateUserRealName(productObject.isNull("createUserRealName")?null:productObject.getString("createUserRealName"));
					baobei.setCreateUserImage(productObject.isNull("createUserImage")?null:productObject.getString("createUserImage"));
					baobei.setId(productObject.isNull("id")?null:productObject.getString("id"));
					baobei.setImages(productObject.isNull("images")?null:productObject.getString("images"));
					baobei.setIsDel(productObject.isNull("isDel")?null:productObject.getString("isDel"));
					baobei.setModifyTime(productObject.isNull("modifyTime")?null:productObject.getString("modifyTime"));
					baobei.setProductClassId(productObject.isNull("productClassId")?null:productObject.getString("productClassId"));
					baobei.setProductClassTypeNames(productObject.isNull("productClassTypeNames")?null:productObject.getString("productClassTypeNames"));
					baobei.setProductDesc(productObject.isNull("productDesc")?null:productObject.getString("productDesc"));
					baobei.setProductImages(productObject.isNull("productImages")?null:productObject.getString("productImages"));
					baobei.setProductName(productObject.isNull("productName")?null:productObject.getString("productName"));
					baobei.setProductPrice(productObject.isNull("productPrice")?null:productObject.getString("productPrice"));
					baobei.setPromotion(productObject.isNull("promotion")?null:productObject.getString("promotion"));
					baobei.setProductSpe(productObject.isNull("productSpe")?null:productObject.getString("productSpe"));
					baobei.setProductUPrice(productObject.isNull("productUPrice")?null:productObject.getString("productUPrice"));
					baobei.setScore(productObject.isNull("score")?null:productObject.getString("score"));
					baobei.setStartCount(productObject.isNull("startCount")?null:productObject.getString("startCount"));
					baobei.setUserId(productObject.isNull("userId")?null:productObject.getString("userId"));
					baobei.setStoreId(productObject.isNull("storeId")?null:productObject.getString("storeId"));
					baobei.setFacadeImage(productObject.isNull("facadeImage")?null:productObject.getString("facadeImage"));
					
					baoBeiList.add(baobei);
				}
			}
			
			// The dialog is closed here on both success and parse failure; onPostExecute checks
			// again, so a double dismiss is avoided by isShowing.
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
		} catch (JSONException e) {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			Toast.makeText(this, R.string.jsonerror, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 初始化listView
	 */
	private void initListView() {

			// Runs on each page-1 result, so a new adapter wraps the same baoBeiList and the
			// listeners are registered again.
			baobeiAdapter = new SearchListViewBaoBeiAdapter(this,
					baoBeiList);
			searchListView.setAdapter(baobeiAdapter);
			// Only pull-up from the end is enabled, which is why onPullDownToRefresh is empty.
			searchListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
			searchListView
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

						@Override
						public void onPullDownToRefresh(PullToRefreshBase refreshView) {
							
						}

						@Override
						public void onPullUpToRefresh(PullToRefreshBase refreshView) {
							// Page derives from currPage, count and pageSize whether a next page
							// exists; currPage advances before the fetch, so onPostExecute steps
							// it back if the fetch fails.
							Page<Object> page = new Page<Object>();
							page.setCurrPage(currPage);
							page.setCount(count);
							page.setPageSize(pageSize);
							page.countPage();
							if (page.isNextPage()) {
								currPage = page.nextPage();
								new GetUserOrProductTask().execute();
							} else {
								// With no further page the indicator is still ended, after the
								// one-second delay of RefreshCompleteTask.
								new RefreshCompleteTask().execute();
							}
						}
					});

			searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent intent = new Intent();
					intent.setClass(ShopSearchActivity.this, MaterialDetailActivity.class);
					// The position is offset by one for the header row the pull-to-refresh list
					// places before the items.
					intent.putExtra("id", baoBeiList.get(position-1).getId());
					startActivity(intent);
					overridePendingTransition(R.anim.anim_infromright, R.anim.anim_outtoleft);
				}
			});
		
	}
	
	class GetUserOrProductTask extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... params) {

			// Every paging, sort and filter field is read on the background thread at execution
			// time; a network exception leaves result empty, which onPostExecute treats as a
			// timeout.
			String path = HttpUtil.Host + "dressingUserOrProduct.json";
			
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("md5", HttpUtil.md5);
			map.put("type", 2);
			map.put("condition", keyword);
			map.put("currPage", currPage);
			map.put("pageSize", pageSize);
			map.put("order", order);
			map.put("productClassId", typeId);
			map.put("areaId", cityId);
			map.put("userId", userId);
			String result="";
			try {
				result = HttpUtil.getRequest(path, map);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null && result.length() > 0) {
				parseBaobeiJson(result);
				// Page 1 builds the adapter, while later pages only refresh the existing one.
				if (currPage==1) {
					initListView();
				} else {
					baobeiAdapter.notifyDataSetChanged();
				}
			// An empty list swaps the list out for the no-results image.
			if(baoBeiList.size() == 0){
				imgNoSearch.setVisibility(View.VISIBLE);
				searchListView.setVisibility(View.GONE);
			}else{
				imgNoSearch.setVisibility(View.GONE);
				searchListView.setVisibility(View.VISIBLE);
			}
			} else {
				// A pull-up has already advanced currPage; step back so the next pull-up asks for
				// the failed page again.
				if (currPage > 1) {
					currPage--;
				}
				Toast.makeText(ShopSearchActivity.this, R.string.timeout, Toast.LENGTH_SHORT)
						.show();
			}
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			// The pull-up indicator is ended whatever the outcome.
			searchListView.onRefreshComplete();
		}

	}
	

	private class RefreshCompleteTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			try {
				// The one-second pause runs off the main thread so the indicator stays visible
				// briefly before onPostExecute ends it.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			searchListView.onRefreshComplete();
		}
	}
	
	/**
	 * On ACTION_DOWN it hides the soft keyboard when ToolsUtil judges the touch to fall outside
	 * the focused view, then dispatches normally.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {  
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {  
            View v = getCurrentFocus();  
            if (ToolsUtil.isShouldHideInput(v, ev)) {  
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
                if(imm != null) {  
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);  
                }  
            }
            return super.dispatchTouchEvent(ev);  
        }  
        // 其余事件直接交给窗口分发，未消费时由Activity处理
        if (getWindow().superDispatchTouchEvent(ev)) {  
            return true;  
        }
        return onTouchEvent(ev);  
    }
}
