/*
 * Builds the home screen: a swipeable, auto-advancing advert banner fed by a web service, and a
 * grid of product types read from the local database, each leading to its own screen. A background
 * thread fetches the advert JSON and posts it to MyHandler. MyHandler parses it in jsonDecode,
 * starts one image load per advert, then waits on another thread up to five seconds before
 * building the pager on the main thread. The pager, the dot indicator and the click listeners
 * share length, materialInfos and imgMap, so the pager must not be built before jsonDecode has
 * filled them. A Timer posts AUTOROLL every five seconds until onDestroy cancels it.
 */
package com.torviria.weishang.weibusiness;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.MaterialInfo;
import com.torviria.weishang.bean.ProductType;
import com.torviria.weishang.db.ToDoDatabaseHelper;
import com.torviria.weishang.myweishop.MaterialDetailActivity;
import com.torviria.weishang.net.HttpUtil;
import com.torviria.weishang.weibusiness.adapter.TypeGridViewAdapter;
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

public class WeiBusinessFragment extends Fragment {
	private View view = null;

	private ViewPager viewPager;
	private ImageView[] tips;
	/**
	 * Two rows of one view per advert; instantiateItem picks the row by position / length % 2 so
	 * neighbouring pages that show the same advert get different views.
	 */
	private ImageView[][] mImageViews;
	private int length = 0;
	private MaterialInfo materialInfo;
	private ArrayList<MaterialInfo> materialInfos = new ArrayList<MaterialInfo>();
	private ProgressDialog pd;

	/**
	 * Message codes for MyHandler: LOADIMAGEING carries the advert JSON, LOADIMAGEOVER builds the
	 * pager once the image wait ends, AUTOROLL advances the banner.
	 */
	private final int LOADIMAGEING = 2001;
	private final int LOADIMAGEOVER = 2002;
	private final int AUTOROLL = 2003;

	private Context context = null;

	private Handler myHandler;

	private ArrayList<ProductType> typeInfos;
	private ProductType typeInfo;
	private GridView typeGridView;

	/**
	 * Advert position, as a string, mapped to the URL of its image; an entry is written only when
	 * that image finishes loading, so a failed load leaves its key absent.
	 */
	private HashMap<String, String> imgMap;

	private ImageView imgSearch;
	private ImageView attentionImg;
    private ImageView hotImg;
	private boolean imageLoadFinish = false;
	private boolean typeLoadFinish = false;
	private int viewpageIndex = 0;
    Timer mTimer;

	/** Used by the system when it re-creates the fragment, e.g. after a rotation. */
	public WeiBusinessFragment() {
		this(null);
	}

	/**
	 * The context passed here is replaced by getActivity() in onCreateView, so what counts is
	 * imgMap's creation, which both constructors reach.
	 */
	public WeiBusinessFragment(Context context) {
		this.context = context;
		imgMap = new HashMap<String, String>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Refreshed on each view creation, as the dot and image views are built with it and
		// MyOnClickListener casts it to Activity.
		context = getActivity();
		view = inflater.inflate(R.layout.fragment_weibusiness, container, false);

        /**
         * 进入关注界面
         */
        attentionImg = (ImageView) view.findViewById(R.id.imgAttention);
        hotImg = (ImageView) view.findViewById(R.id.imgHot);

        attentionImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity().getApplicationContext(), AttentionListActivity.class);
                startActivity(intent);
            }
        });

        hotImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity().getApplicationContext(), PopularityActivity.class);
                startActivity(intent);
            }
        });

		// init starts the advert download, which fills the banner later; the grid is filled at
		// once from the database.
		init();

		initGridView();

		return view;
	}

	private void init() {
		// Created here on the main thread, so the download thread, the image-wait thread and the
		// timer all deliver their work to it there; it must exist before the thread below starts
		// posting to it.
		this.myHandler = new MyHandler();
		GetAdvertThread getAdvertThread = new GetAdvertThread();

		new Thread(getAdvertThread).start();

		imgSearch = (ImageView) view.findViewById(R.id.imgSearch);
		imgSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getActivity()
						.getApplicationContext(), SearchMianActivity.class);
				intent.putExtra("from", "index");
				startActivity(intent);

			}
		});
	}

	private void initViewPager() {
		viewPager = (ViewPager) view.findViewById(R.id.vwpImage);

		// length sets the page count, the dot count and the modulus used throughout the pager,
		// taken from the list jsonDecode last built.
		length = materialInfos.size();
		ViewGroup group = (ViewGroup) view.findViewById(R.id.imgPointLayout);
		tips = new ImageView[length];
		// One advert or none needs no indicator, and getCount then gives at most one page.
		if (length <= 1) {
			group.setVisibility(View.GONE);
		}

		for (int i = 0; i < tips.length; i++) {
			ImageView imageView = new ImageView(context);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
			LinearLayout linearLayout = new LinearLayout(context);
			LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
					10, 10, 1f);
			linearLayout.setPadding(10, 0, 10, 0);
			linearLayout.addView(imageView, linearLayoutParams);
			tips[i] = imageView;
			if (i == 0) {
				tips[i].setBackgroundResource(R.drawable.selected);
			} else {
				tips[i].setBackgroundResource(R.drawable.unselected);
			}

			group.addView(linearLayout);
		}

		mImageViews = new ImageView[2][];
		mImageViews[0] = new ImageView[length];
		mImageViews[1] = new ImageView[length];
		// With two adverts, pages 3, 4 and 5 map to [1][1], [0][0] and [0][1], so the three pages
		// ViewPager keeps attached never share one view.
		for (int i = 0; i < mImageViews.length; i++) {
			for (int j = 0; j < mImageViews[i].length; j++) {
				ImageView imageView = new ImageView(context);

				// Runs synchronously on the main thread, once per row; a position whose image had
				// not loaded within the wait has no imgMap entry and is looked up with a null key.
				Bitmap bitmap = ImageLoader.getInstance().loadImageSync(
						imgMap.get(String.valueOf(j)));

				imageView.setImageBitmap(bitmap);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				mImageViews[i][j] = imageView;
			}
		}

		MyAdapter myAdapter = new MyAdapter();

		viewPager.setAdapter(myAdapter);
		viewPager.setOnPageChangeListener(new ImagePageChangeListener());
		// Starts far from zero so the banner can also be swiped backwards; with three adverts this
		// is page 149, which maps to image 149 % 3 = 2.
		viewPager.setCurrentItem((length) * 50 - 1);

        // 自动切换
        mTimer = new Timer();
        // TimerTask runs on the timer's own thread, so it only posts AUTOROLL and the page change
        // happens in MyHandler on the main thread; first tick after 5000 ms, then every 5000 ms.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                myHandler.sendEmptyMessage(AUTOROLL);
            }
        }, 5000, 5000);

	}

    @Override
    public void onDestroy() {
	    // Stop the auto-scroll timer.
	    if (mTimer != null) { mTimer.cancel(); }
	    super.onDestroy();
	}

	private class ImagePageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int index) {
			// Maps the page position back to an advert: page 151 with three adverts gives 151 % 3
			// = 1, so dot 1 lights up. Pages exist only when length is at least one, so this never
			// divides by zero.
			viewpageIndex = index % length;
			setImageBackground(index % length);
		}

	}

	public class MyAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// The pager reports Integer.MAX_VALUE pages so it can be swiped without end. Every
			// position maps back to an image with position % length. No advert gives no page
			// (no modulus by 0), and a lone advert one page, as its one view can fill only one.
			return length <= 1 ? length : Integer.MAX_VALUE;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself as its key, so identity is the test.
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {

			// This removes the view that instantiateItem returned for this position (with several
			// images, the object itself, as the array may since hold a copy for another page).
			if (length == 1) {
				((ViewPager) container).removeView(mImageViews[position / length % 2][0]);
			} else {
				((ViewPager) container).removeView((View) object);
			}

		}

		@Override
		public Object instantiateItem(View container, int position) { // 这个方法用来实例化页卡

			// Placeholder only; both branches replace it with a stored image view.
			View view = new View(context);
			if (length == 1) {
				((ViewPager) container).addView(mImageViews[position / length % 2][0], 0);
				view = mImageViews[position / length % 2][0];
				view.setOnClickListener(new MyOnClickListener(0));
			} else {
				// The jump to the start page keeps pages 0 and 1 until it ends, and page length*50
				// needs page 0's view then: it gets a copy of that view.
				if (mImageViews[position / length % 2][position % length].getParent() != null) {
					ImageView copy = new ImageView(context);
					copy.setImageDrawable(mImageViews[position / length % 2][position % length].getDrawable());
					copy.setScaleType(ImageView.ScaleType.FIT_XY);
					mImageViews[position / length % 2][position % length] = copy;
				}
				((ViewPager) container)
						.addView(mImageViews[position / length % 2][position
								% length], 0);
				view = mImageViews[position / length % 2][position % length];
				// The listener keeps the advert index, not the page position, so it can index
				// materialInfos directly.
				view.setOnClickListener(new MyOnClickListener(position
						% length));
			}

			return view;
		}

	}

	/**
	 * Opens the detail screen for one advert; index comes from position % length and so stays
	 * within materialInfos.
	 */
	class MyOnClickListener implements View.OnClickListener {

		private int index;

		public MyOnClickListener(int index) {
			this.index = index;
		}

		@Override
		public void onClick(View arg0) {

			Intent intent = new Intent();
			intent.setClass(context, MaterialDetailActivity.class);
			// The advert's link travels as the id extra, together with its storeId, which may be
			// null.
			intent.putExtra("id", materialInfos.get(index).getLink());
			intent.putExtra("storeId", materialInfos.get(index).getStoreId());

			// The transition below is set right after startActivity, and its cast needs context to
			// be the Activity set in onCreateView.
			startActivity(intent);

			((Activity) context).overridePendingTransition(R.anim.anim_infromright,
					R.anim.anim_outtoleft);

		}
	}

	private void initGridView() {

		// The helper is opened only for this one query and closed straight after; typeInfos keeps
		// the result for the adapter.
		ToDoDatabaseHelper tddbh = new ToDoDatabaseHelper(context);
		tddbh.open();
		typeInfos = tddbh.queryLevelType(null);
		tddbh.close();

		typeGridView = (GridView) view.findViewById(R.id.typeGridView);
		typeGridView.setAdapter(new TypeGridViewAdapter(context, typeInfos));

		typeGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// MORE_POSITION is not read as a ProductType; it opens MoreProductTypeActivity
				// instead of a single type's list.
				if (arg2 != TypeGridViewAdapter.MORE_POSITION) {
					GridView gv = (GridView) arg0;
					ProductType productType = (ProductType) gv.getItemAtPosition(arg2);
					Intent intent = new Intent(getActivity()
							.getApplicationContext(),
							ProductTypeListActivity.class);
					intent.putExtra("typeId", productType.getId());
					intent.putExtra("typename", productType.getProductClassName());
					startActivity(intent);
				} else {
					Intent intent = new Intent(getActivity()
							.getApplicationContext(),
							MoreProductTypeActivity.class);
					startActivity(intent);
				}
			}
		});
	}

	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOADIMAGEING:
				// The raw response body posted by GetAdvertThread.
				final String jsonString = (String) msg.obj;
				// jsonDecode only starts the image loads, so their completion is awaited on the
				// thread below.
				jsonDecode(jsonString, LOADIMAGEING);

				// Wait up to 5 seconds for the images to finish loading
				new Thread(new Runnable() {
					@Override
					public void run() {
						int count = 0;
						// Ends when every advert has a loaded image or after five one-second
						// sleeps, then posts LOADIMAGEOVER either way, so a failed or slow image
						// holds the banner back by about five seconds at most.
						while (!(imgMap.size() == materialInfos.size())
								&& count != 5) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							count++;
						}
						myHandler.sendMessage(myHandler
								.obtainMessage(LOADIMAGEOVER));
					}
				}).start();
				break;
			case LOADIMAGEOVER:
				// A fragment gone before its images loaded starts no pager and no timer.
				if (!isAdded()) {
					break;
				}
				initViewPager();
				imageLoadFinish = true;
				if (imageLoadFinish && typeLoadFinish) {
					if (pd.isShowing()) {
						pd.dismiss();
					}
				}
				break;
            case AUTOROLL:
                // Always one page forward; with getCount at Integer.MAX_VALUE and the start near
                // length * 50 there is no wrap-around to handle.
                int index = viewPager.getCurrentItem();
                viewPager.setCurrentItem(index + 1, true);
                break;
			}
		}
	}

	class GetAdvertThread implements Runnable {
		@Override
		public void run() {
			try {
				// The request runs here, off the main thread, because Android does not allow
				// network access on it.
				String path = HttpUtil.Host + "queryHomeAdve.json?md5="
						+ HttpUtil.md5;
				String jsonString = HttpUtil.getRequest(path);
				// A null body or any exception posts nothing, so no banner is ever built for this
				// view.
				if (jsonString != null) {
					myHandler.sendMessage(myHandler.obtainMessage(LOADIMAGEING,
							jsonString));
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	private void jsonDecode(String jsonContent, int flag) {

		try {
			if (flag == LOADIMAGEING) {
				JSONObject json = new JSONObject(jsonContent);
				String storeId = null;
				JSONArray jsonArray = json.getJSONArray("datas");
				// A new list replaces the old one; the size compared in the wait loop and the
				// indexes used by MyOnClickListener refer to this list.
				materialInfos = new ArrayList<MaterialInfo>();
				for (int i = 0; i < jsonArray.length(); i++) {
					// Captured per iteration so each asynchronous completion records its URL under
					// its own position, whatever order the loads finish in.
					final String index = String.valueOf(i);
					JSONObject jsonObject2 = (JSONObject) jsonArray.opt(i);
					materialInfo = new MaterialInfo();
					materialInfo.setLink(jsonObject2.getString("link"));
					ImageLoader.getInstance().loadImage(
							HttpUtil.imgHost + jsonObject2.getString("image"),
							new ImageLoadingListener() {
								@Override
								public void onLoadingStarted(String arg0,
										View arg1) {
								}

								@Override
								public void onLoadingFailed(String arg0,
										View arg1, FailReason arg2) {
								}

								@Override
								public void onLoadingComplete(String arg0,
										View arg1, Bitmap arg2) {
									// arg0 is the image URI; initViewPager loads the bitmap again
									// from it.
									imgMap.put(index, arg0);

								}

								@Override
								public void onLoadingCancelled(String arg0,
										View arg1) {
								}
							});
					materialInfo.setTitle(jsonObject2.getString("title"));
					// A missing or JSON null storeId is stored as a Java null.
					storeId = jsonObject2.isNull("storeId") ? null : jsonObject2
							.getString("storeId");
					materialInfo.setStoreId(storeId);
					materialInfos.add(materialInfo);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 切换焦点
	 */
	private void setImageBackground(int selectItemsIndex) {
		// Only the dot at selectItemsIndex gets the selected drawable; an index outside 0 to
		// tips.length - 1 leaves every dot unselected.
		for (int i = 0; i < tips.length; i++) {
			if (i == selectItemsIndex) {
				tips[i].setBackgroundResource(R.drawable.selected);
			} else {
				tips[i].setBackgroundResource(R.drawable.unselected);
			}
		}
	}
}
