/*
 * Lets the user pick a city or a product type as a search filter, and returns the choice to the
 * caller through setResult. Both lists are loaded from the local database in onCreate. The field
 * type (1 for cities, 2 for product types) decides which list initListview wires up, and the tab
 * clicks change it. Picking a city finishes with a cityId and an empty typeId. Picking a product
 * type opens SecondProductTypeActivity, and a RESULT_OK reply from it becomes a result with a
 * typeId and an empty cityId. Cities are grouped by the first of their sort letters, with a
 * floating letter header kept in step by a side bar and a scroll listener.
 */
package com.torviria.weishang.weibusiness;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.CityInfo;
import com.torviria.weishang.bean.ProductType;
import com.torviria.weishang.common.SideBar;
import com.torviria.weishang.common.ToolsUtil;
import com.torviria.weishang.db.ToDoDatabaseHelper;
import com.torviria.weishang.net.HttpUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class FilterActivity extends Activity implements View.OnClickListener{
	private TextView addressTxt,typeTxt;
	private TextView filterTitleTxt;
	private RelativeLayout cityTypeLayout;
	private FrameLayout addressLayout;
	private LinearLayout productTypeLayout;
	private ListView addressListView;
	private ListView productTypeListView;
	private TextView addressTitleCatalog;
	private SideBar addressSideBar;
	private LinearLayout addressTitleLayout;
	private EditText filterSearchEdit;
	private RelativeLayout searchEditlayout;
	private TextView all_city;
	private ArrayList<CityInfo> cityInfoList=null;
	private ArrayList<ProductType> typeList=null;
	/**
	 * 1 shows the city list and 2 the product type list. initListview reads this value, so it must
	 * be set before that call.
	 */
	private int type=1;
	private MyOnScrollListener myOnScrollListener;
	/**
	 * Passed unchanged to SecondProductTypeActivity.
	 */
	private String filterType="";
	/**
	 * Created during field initialization with the activity as context, then opened and closed
	 * around each use.
	 */
	ToDoDatabaseHelper tddbh = new ToDoDatabaseHelper(this);
	private  MyCityAdapter myCityAdapter;
	/**
	 * Read from the launching intent. "shopSearch" hides the city controls and starts on the
	 * product type list.
	 */
	private String where;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filter);
		cityInfoList=new ArrayList<CityInfo>();
		typeList=new ArrayList<ProductType>();
		// Both lists are loaded once, synchronously on the UI thread, before any view is set up.
		tddbh.open();//打开连接
		typeList = tddbh.queryFristType();
		cityInfoList=tddbh.queryCity();
		tddbh.close();//关闭连接
		// initView must run first, because it may set type to 2, which initListview then reads.
		initView();
		initListview();
	}
	private void initView(){
		filterType=getIntent().getStringExtra("filterType");
		where=getIntent().getStringExtra("where");
		addressTxt=(TextView) findViewById(R.id.address_tv);
		typeTxt=(TextView) findViewById(R.id.type_tv);
		filterSearchEdit=(EditText) findViewById(R.id.filter_search_edit);
		searchEditlayout=(RelativeLayout) findViewById(R.id.search_edit);

		cityTypeLayout=(RelativeLayout) findViewById(R.id.city_or_type_layout);

		filterTitleTxt=(TextView) findViewById(R.id.filter_title_txt);
		all_city=(TextView)findViewById(R.id.all_city);
		all_city.setOnClickListener(this);
		filterTitleTxt.setOnClickListener(this);
		addressTxt.setOnClickListener(this);
		typeTxt.setOnClickListener(this);
		addressLayout=(FrameLayout) findViewById(R.id.address_layout);
		addressListView =(ListView) findViewById(R.id.address_listView);
        addressTitleLayout=(LinearLayout) findViewById(R.id.address_title_layout);
		addressTitleCatalog=(TextView) findViewById(R.id.address_title_catalog);
		addressSideBar=(SideBar) findViewById(R.id.address_sidrbar);

		filterSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
										  KeyEvent event) {
				// Only the keyboard's search action triggers search. Other actions return false so
				// the default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search();
					return true;
				}
				return false;
			}
		});
		
		productTypeLayout=(LinearLayout) findViewById(R.id.product_type_layout);
		productTypeListView =(ListView) findViewById(R.id.product_type_listview);
		
		addressSideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String letter) {
				// Turns the touched letter's character into the first city whose uppercased sort
				// letter matches it. A result of -1 means that group is empty, so the list is not
				// moved.
				int position=myCityAdapter.getPositionForSection(letter.charAt(0));
				if(position!=-1){
					addressListView.setSelection(position);
				}
			}
		});

		// In this mode only the product type list is visible, and type becomes 2 before
		// initListview runs.
		if(where !=null && where.equals("shopSearch"))
		{
			cityTypeLayout.setVisibility(View.GONE);
			filterSearchEdit.setVisibility(View.GONE);
			addressLayout.setVisibility(View.GONE);
			this.searchEditlayout.setVisibility(View.GONE);
			this.productTypeLayout.setVisibility(View.VISIBLE);
			type=2;
		}
		
	}

	private void search()
	{
		// Does nothing for an empty keyword. Otherwise it replaces cityInfoList with the matching
		// cities. The adapter reads the outer field on every call, so notifying it is enough to
		// show the new list without building a new adapter.
		if(filterSearchEdit.getText()!=null && filterSearchEdit.getText().length()>0){
			String keyword = filterSearchEdit.getText().toString();
			ToDoDatabaseHelper tddbh = new ToDoDatabaseHelper(this);
			tddbh.open();//打开连接
			cityInfoList = tddbh.queryCity(keyword);
			tddbh.close();//关闭连接
			myCityAdapter.notifyDataSetChanged();
			if(cityInfoList !=null && cityInfoList.size()>0){
				// Sets the floating header to the first result's letter, since the scroll listener
				// only changes it when the top row changes.
				addressTitleCatalog.setText(cityInfoList.get(0).getSortLetters());
			}
		}
		
	}

	/**
	 * Each call builds a new adapter and new listeners for the list that type selects, so
	 * switching tabs rebinds the list instead of reusing the old adapter.
	 */
	private void initListview() {
		if(type==1){
			myCityAdapter=new MyCityAdapter();
			addressListView.setAdapter(myCityAdapter);
			myOnScrollListener=new MyOnScrollListener();
			addressListView.setOnScrollListener(myOnScrollListener);
			addressListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
					
					// The city id comes from the row's tag, which MyCityAdapter.getView sets to
					// that city's id.
					TextView txtCityName = (TextView) v.findViewById(R.id.txtCityName);
					
					// An empty typeId means no type filter, so the caller receives only the city
					// choice.
					String typeId="";
					String cityId = txtCityName.getTag().toString();
					Intent intent=new Intent();
					intent.setClass(FilterActivity.this,SearchActivity.class);
					Bundle b1=new Bundle();
					b1.putString("cityId",cityId);
					b1.putString("typeId", typeId);
					intent.putExtras(b1);
					// setResult only hands these extras back to the caller. The class set on the
					// intent is not launched.
					FilterActivity.this.setResult(RESULT_OK, intent);
					FilterActivity.this.finish();
				}
			});

		}else if(type==2){
			productTypeListView.setAdapter(new MyAdapter());
			productTypeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					// Rows map one to one to typeList, so position indexes it directly. This local
					// variable hides the type field.
					ProductType type=typeList.get(position);
					Intent intent=new Intent(FilterActivity.this,SecondProductTypeActivity.class);
					intent.putExtra("id", type.getId());
					intent.putExtra("filterType", filterType);
					intent.putExtra("where", where);
					// Request code 0. onActivityResult looks only at the result code.
					FilterActivity.this.startActivityForResult(intent, 0);
				}
			});
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK from the second level is forwarded, with an empty cityId and the chosen
		// typeId. This activity does not finish here, so the stored result reaches the caller when
		// it later finishes.
		switch (resultCode) {
		case RESULT_OK:
			String cityId="";
			String typeId=data.getExtras().getString("typeId");
			Intent intent=new Intent();
			intent.setClass(FilterActivity.this,SearchActivity.class);
			Bundle b1=new Bundle();
			b1.putString("cityId",cityId);
			b1.putString("typeId", typeId);
			intent.putExtras(b1);
			FilterActivity.this.setResult(RESULT_OK, intent);
			break;
		default:
			break;
		}
		
	}
	@Override
	public void onClick(View arg0) {
		// Each tab click sets type, swaps the tab backgrounds and the layout visibility, then
		// rebinds the matching list through initListview.
		if(arg0==addressTxt){
			type=1;
			this.searchEditlayout.setVisibility(View.VISIBLE);
			typeTxt.setBackgroundResource(R.drawable.type_tv1);
			addressTxt.setBackgroundResource(R.drawable.address_tv);
			addressLayout.setVisibility(View.VISIBLE);
			productTypeLayout.setVisibility(View.GONE);
			initListview();
		}else if(arg0==typeTxt){
			type=2;
			cityTypeLayout.setBackgroundColor(getResources().getColor(R.color.BGColor));
			this.searchEditlayout.setVisibility(View.GONE);
			addressTxt.setBackgroundResource(R.drawable.address_tv1);
			typeTxt.setBackgroundResource(R.drawable.type_tv);
			addressLayout.setVisibility(View.GONE);
			productTypeLayout.setVisibility(View.VISIBLE);
			initListview();
		}else if(arg0==filterTitleTxt){
			FilterActivity.this.finish();
		}else if(arg0==all_city){
			
			// All cities returns both ids empty, which means no filter at all.
			Intent intent=new Intent();
			intent.setClass(FilterActivity.this,SearchActivity.class);
			String cityId="";
			String typeId="";
			Bundle b1=new Bundle();
			b1.putString("cityId",cityId);
			b1.putString("typeId", typeId);
			intent.putExtras(b1);
			FilterActivity.this.setResult(RESULT_OK, intent);
			FilterActivity.this.finish();
		}
	}
	
	/**
	 * Returns the character code of the entry's first sort letter, or 0 when position is past the
	 * end. For example, "B" gives 66. No uppercasing is done here, so it agrees with
	 * getPositionForSection only when sort letters are stored in upper case.
	 */
	private int getSectionForPosition(int position) {
		  return  cityInfoList.size()>position? cityInfoList.get(position).getSortLetters().charAt(0):0;
	}
	/**
	 * A linear scan that returns the first index whose uppercased sort letter equals the section
	 * code, or -1. A section of 0 matches no letter, so it yields -1.
	 */
	private int getPositionForSection(int section) {
		 for (int i = 0; i < cityInfoList.size(); i++) {
			String sortStr =cityInfoList.get(i).getSortLetters();
			     char firstChar = sortStr.toUpperCase().charAt(0);
			     if (firstChar == section) {
			    	 return i;
			     }
		     }
		     return -1;
	}

	@Override  
    public boolean dispatchTouchEvent(MotionEvent ev) {  
        // On a touch down, hides the soft keyboard if ToolsUtil reports that this touch should
        // hide it for the focused view. The event is then dispatched normally.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {  
            View v = getCurrentFocus();  
            if (ToolsUtil.isShouldHideInput(v, ev)) {  
                  
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
                if (imm != null) {  
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);  
                }  
            }  
            return super.dispatchTouchEvent(ev);  
        }  
        // 必不可少，否则所有的组件都不会有TouchEvent了  
        if (getWindow().superDispatchTouchEvent(ev)) {  
            return true;  
        }  
        return onTouchEvent(ev);  
    }  
	/**
	 * Adapter for the product type list. getItem and getItemId return fixed values, so the click
	 * handler reads typeList by position instead.
	 */
	class MyAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return typeList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder1 holder =null;
			if(convertView == null){
				// Rows are inflated once and reused. The holder stored in the view's tag saves
				// repeated findViewById calls.
				convertView = LayoutInflater.from(FilterActivity.this)
						.inflate(R.layout.activity_listview_type_item1, null);
				holder= new ViewHolder1();  
                holder.txtTypeName = (TextView) convertView.findViewById(R.id.txtTypeName);   
                holder.txtDetial = (TextView) convertView.findViewById(R.id.txtDetial);   
                holder.imgLogo = (ImageView) convertView.findViewById(R.id.imgLogo);  
                convertView.setTag(holder);   
			}else{
				holder = (ViewHolder1) convertView.getTag();
			}
			ProductType productType=typeList.get(position);
			holder.txtTypeName.setText(productType.getProductClassName());
			holder.txtDetial.setText(productType.getDetial());
			// The logo path is appended to HttpUtil.imgHost to form the image URL, which the
			// shared ImageLoader then displays.
			ImageLoader.getInstance().displayImage(HttpUtil.imgHost+productType.getLogo(), holder.imgLogo);
			return convertView;
		}
	}
	/**
	 * Adapter for the city list. It reads the outer cityInfoList on every call, so replacing that
	 * field and calling notifyDataSetChanged refreshes it.
	 */
	class MyCityAdapter extends BaseAdapter implements SectionIndexer{
		private LayoutInflater listContainer;
		public MyCityAdapter(){
			listContainer=LayoutInflater.from(FilterActivity.this);
		}
		@Override
		public int getCount() {
			return cityInfoList.size();
		}
		@Override
		public Object getItem(int position) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder =null;
			if(convertView == null){
				convertView = listContainer.inflate(R.layout.activity_listview_city, null);
				holder= new ViewHolder();  
                holder.txtCityName = (TextView) convertView.findViewById(R.id.txtCityName);   
                holder.tvLetter=(TextView) convertView.findViewById(R.id.catalog);
                convertView.setTag(holder);   
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			CityInfo cityInfo=cityInfoList.get(position);
			// A letter header is shown only on the first row of each group. With rows A, A, B,
			// position 1 maps to 'A', whose first position is 0, so its header is hidden. Position
			// 2 maps to 'B', whose first position is 2, so its header is shown.
			int section =getSectionForPosition(position);
			if(position ==getPositionForSection(section)){
			    holder.tvLetter.setVisibility(View.VISIBLE);  
			    holder.tvLetter.setText(cityInfo.getSortLetters());  
			  }else{  
			    holder.tvLetter.setVisibility(View.GONE);  
			  }  
			holder.txtCityName.setText(cityInfo.getAreaName());
			// The tag carries the city id for the item click handler.
			holder.txtCityName.setTag(cityInfo.getId());
		  return convertView;
	  }
		
		 /**
		  * Returns null, so the side bar finds groups through getPositionForSection by letter code
		  * only.
		  */
		 @Override
		  public Object[] getSections() {
		   return null;
		  }
		 
		  /**
		   * The same scan as the activity's method, bounded by getCount. The side bar uses this
		   * one.
		   */
		  @Override
		  public int getPositionForSection(int section) {
		   for (int i = 0; i < getCount(); i++) {
			String sortStr = cityInfoList.get(i).getSortLetters();
		    char firstChar = sortStr.toUpperCase().charAt(0);
		    if (firstChar == section) {
		     return i;
		    }
		   }		 
		   return -1;
		  }

		  /**
		   * There is no bounds check here, so position must be below the list size.
		   */
		  @Override
		  public int getSectionForPosition(int position) {
		   return cityInfoList.get(position).getSortLetters().charAt(0);
		  }
	}
	static class ViewHolder{
		TextView txtCityName;
		TextView tvLetter;
	}
	
	static class ViewHolder1{
		ImageView imgLogo;
		TextView txtTypeName;
		TextView txtDetial;
	}
    /**
     * The first visible row seen by the previous onScroll call. The starting value of -1 forces a
     * header update on the first call.
     */
    private int lastFirstVisibleItem = -1;
	/**
	 * Keeps the floating letter header over the list. It shows the group of the top row and is
	 * pushed up as the next group's first row scrolls beneath it.
	 */
	class MyOnScrollListener implements AbsListView.OnScrollListener{  
        @Override  
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }  
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
			// When firstVisibleItem + 1 is past the end, nextSection is 0 and nextSecPosition is
			// -1, so the push step below is skipped.
			int section =getSectionForPosition(firstVisibleItem);
			int nextSection =getSectionForPosition(firstVisibleItem+1);
			int nextSecPosition =getPositionForSection(nextSection);
			// The margin and header text are reset only when the top row changes, not on every
			// scroll callback.
			if (firstVisibleItem != lastFirstVisibleItem) {
				//首个可见条目变化时，垂直位移置为0并更新标题字母
				ViewGroup.MarginLayoutParams params =(ViewGroup.MarginLayoutParams) addressTitleLayout.getLayoutParams();
		        params.topMargin = 0;
				addressTitleLayout.setLayoutParams(params);
				int sectionPosition = getPositionForSection(section);
				if (sectionPosition != -1) {
					addressTitleCatalog.setText(cityInfoList.get(sectionPosition).getSortLetters());
				}
			}
			// True when the row just below the top one starts a new group, so the header may need
			// pushing.
			if (nextSecPosition == firstVisibleItem + 1) {
				//获得当前条目，默认为view的顶部
				View childView =view.getChildAt(0);
				if (childView != null) {
					int titleHeight = addressTitleLayout.getHeight();
					//获得子项底部距离ListView顶部的距离
					int bottom = childView.getBottom();
					ViewGroup.MarginLayoutParams params =(ViewGroup.MarginLayoutParams) addressTitleLayout.getLayoutParams();
				    // Example: with a 40 px header and the top row's bottom at 25 px, the margin
				    // becomes -15, so the header slides up with that row's bottom edge.
				    if (bottom < titleHeight) {				    	
				        //计算标题的垂直位移
					    float pushedDistance =bottom - titleHeight;
					    //改变位移量
					    params.topMargin = (int) pushedDistance;
					    addressTitleLayout.setLayoutParams(params);
				    } else {
				    	// Layout params are set only when the margin is not already 0, which
				    	// avoids an extra layout request.
				    	if (params.topMargin != 0) {
						    params.topMargin = 0;
						    addressTitleLayout.setLayoutParams(params);
					    }
				    }
			    }
			}
			// Stored after both steps so the next call can tell whether the top row changed.
			lastFirstVisibleItem = firstVisibleItem;
        }  
	}
}
