/*
 * Shows a merchant's profile screen for the "userId" passed in the launching Intent, with two
 * tabs: basic contact details and recommended products. Two AsyncTasks fetch the profile and the
 * recommended or promoted products. Each onPostExecute hands its JSON to jsonDecode on the main
 * thread, which fills weiShangInfo or baoBeiInfos and then writes the views found earlier by
 * init(). Up to two promoted products get a minute-by-minute countdown: a Timer posts to
 * MyHandler, which reruns calculation on the main thread. onNewIntent rebuilds the whole screen
 * for a new user, and it and onDestroy cancel the timers.
 */
package com.torviria.weishang.myweishop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.BaoBeiInfo;
import com.torviria.weishang.bean.WeiShangInfo;
import com.torviria.weishang.common.ImageUtil;
import com.torviria.weishang.common.ShareView;
import com.torviria.weishang.net.HttpUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoperInfoActivity extends Activity {

	/**
	 * Profile of the shown merchant; jsonDecode fills it and initData, initBaseData and the
	 * QR-code and shop click handlers read it.
	 */
	private WeiShangInfo weiShangInfo;
	/**
	 * Scratch object that jsonDecode replaces with a fresh instance for each array element before
	 * adding it to baoBeiInfos.
	 */
	private BaoBeiInfo baoBeiInfo;
	/**
	 * Products in server order; initRecommendData treats index 0 as the pinned item only when its
	 * isTop is "T".
	 */
	private ArrayList<BaoBeiInfo> baoBeiInfos;

	/**
	 * Created on the main thread in onCreate, so messages posted from Timer threads are handled on
	 * the main thread, where views may be touched.
	 */
	private MyHandler myHandler;

	private ImageView imgHead;
	private TextView txtName;
	private TextView txtPlace;

	private RelativeLayout baseInfoLayout;
	private RelativeLayout baseInfoLayout_con;
	private RelativeLayout recommendLayout;
	private LinearLayout recommendLayout_con;
	private View imgLeft;
	private View imgRight;

	private TextView txtFanWei;
	private TextView txtMic;
	private TextView txtQQ;
	private TextView txtPhone;
	private TextView txtIntroduction;
	private GridView busnissZone;
	private ImageView imgInshop;
	private TextView txtBusnissZone;

	/**
	 * Read by both request tasks in their background threads and by the share URL in initTitle.
	 */
	private String userId;

	/**
	 * Starts empty so the business-zone grid has zero cells until profile data with dynamicImages
	 * arrives.
	 */
	private String[] images = new String[] {};
	private ShareView view_share;
	private ImageView imgShare;

	/**
	 * Tags telling jsonDecode which response it holds; they share values with AUTOROLL_ONE/TWO,
	 * but the two sets go to separate switches and never meet.
	 */
	private final int GETUSERRECOMMEND = 1001;
	private final int GETUSERINFO = 1002;

	private TextView txtOneDay;
	private TextView txtOneHours;
	private TextView txtOneMin;
	/**
	 * One timer per promoted slot; each is null until that slot gets a positive leftover-seconds
	 * value.
	 */
	Timer mTimer1, mTimer2;
	/**
	 * Reference "now" for the first countdown; MyHandler overwrites it with the current time on
	 * every tick.
	 */
	private long nowDateLong = 0;
	/**
	 * End of the first promoted product, in epoch milliseconds, kept here so MyHandler can
	 * recompute without the product object.
	 */
	private long endTimeLong = 0;
	// 第二个优惠宝贝的结束时间
	private long endTimeLongTwo = 0;
	/**
	 * Message codes that MyHandler maps to the first or second countdown slot.
	 */
	private final int AUTOROLL_ONE = 1001;
	private final int AUTOROLL_TWO = 1002;
	private TextView txtTwoDay;
	private TextView txtTwoHours;
	private TextView txtTwoMin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shoperinfo);

		// A missing extra leaves userId null, which is then sent as the request parameter and put
		// into the share URL.
		userId = getIntent().getStringExtra("userId");
		myHandler = new MyHandler();
		weiShangInfo = new WeiShangInfo();
		baoBeiInfos = new ArrayList<BaoBeiInfo>();
		baoBeiInfo = new BaoBeiInfo();

		// 获取当前时间
		Date nowDate = new Date();
		// The first countdown is measured from this moment, not from when the recommend response
		// arrives.
		nowDateLong = nowDate.getTime();

		// Both tasks deliver their results through onPostExecute on the main thread, which cannot
		// run until onCreate returns, so init() below has already found every view that jsonDecode
		// writes.
		new GetUserInfoTask().execute();
		new GetUserRecommendTask().execute();
		init();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Reached again through CLEAR_TOP|SINGLE_TOP (WeiShopActivity and the forum's adapters): the
		// old countdowns stop and the screen is built afresh, as in onCreate, for the new "userId".
		setIntent(intent);
		if (mTimer1 != null) {
			mTimer1.cancel();
		}
		if (mTimer2 != null) {
			mTimer2.cancel();
		}
		setContentView(R.layout.activity_shoperinfo);
		userId = intent.getStringExtra("userId");
		weiShangInfo = new WeiShangInfo();
		baoBeiInfos = new ArrayList<BaoBeiInfo>();
		images = new String[] {};
		nowDateLong = new Date().getTime();
		new GetUserInfoTask().execute();
		new GetUserRecommendTask().execute();
		init();
	}

	/**
	 * Each time the layout is set, the view lookups must be redone, because onNewIntent calls
	 * setContentView again and the old references point into the replaced layout.
	 */
	private void init() {
		initTitle();
		initUser();

		txtFanWei = (TextView) findViewById(R.id.txtFanWei);
		txtMic = (TextView) findViewById(R.id.txtMic);
		txtQQ = (TextView) findViewById(R.id.txtQQ);
		txtPhone = (TextView) findViewById(R.id.txtPhone);
		txtIntroduction = (TextView) findViewById(R.id.txtIntroduction);
		busnissZone = (GridView) findViewById(R.id.busnissZone);
		imgInshop = (ImageView) findViewById(R.id.imgInshop);
		txtBusnissZone = (TextView) findViewById(R.id.txtBusnissZone);
	}

	/**
	 * Must run after userId is assigned, since the share URL is built from it once here and not
	 * updated later.
	 */
	private void initTitle() {

		TextView txtReturn = (TextView) findViewById(R.id.txtReturn);
		txtReturn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.anim_infromleft, R.anim.anim_outtoright);
			}
		});

		imgShare = (ImageView) findViewById(R.id.imgShare);
		view_share = (ShareView) findViewById(R.id.view_share);
		view_share.setShareURL(HttpUtil.html5ShareHost + "/userInfo.html?toUserId=" + userId);
		imgShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The share icon toggles the share panel open and shut.
				if (view_share.isVisibility()) {
					view_share.setVisibility(View.GONE);
				} else {
					view_share.setVisibility(View.VISIBLE);
				}

			}
		});

		// The two tab headers and their content areas; MyOnClickListener switches which pair is
		// visible.
		baseInfoLayout_con = (RelativeLayout) findViewById(R.id.baseInfoLayout_con);
		baseInfoLayout = (RelativeLayout) findViewById(R.id.baseInfoLayout);
		imgLeft = findViewById(R.id.imgLeft);
		recommendLayout = (RelativeLayout) findViewById(R.id.recommendLayout);
		recommendLayout_con = (LinearLayout) findViewById(R.id.recommendLayout_con);
		imgRight = findViewById(R.id.imgRight);

		// Two listener instances of the same class; onClick decides which tab to show from the
		// clicked view's id.
		baseInfoLayout.setOnClickListener(new MyOnClickListener());
		recommendLayout.setOnClickListener(new MyOnClickListener());
	}

	/**
	 * Wires the QR-code icon and looks up the header views filled later by initData.
	 */
	private void initUser() {

		ImageView imgTCode = (ImageView) findViewById(R.id.imgTCode);
		imgTCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ShoperInfoActivity.this, UserQRcodeActivity.class);
				// The values are read at click time, so before the profile arrives they are
				// whatever a new WeiShangInfo holds.
				intent.putExtra("qrCode", weiShangInfo.getQrCode());
				intent.putExtra("userImage", weiShangInfo.getUserImage());
				intent.putExtra("userRealName", weiShangInfo.getUserRealName());
				intent.putExtra("areasCH", weiShangInfo.getAreasCH());
				startActivity(intent);
				overridePendingTransition(R.anim.anim_infromright, R.anim.anim_outtoleft);
			}
		});
		imgHead = (ImageView) findViewById(R.id.imgHead);
		txtName = (TextView) findViewById(R.id.txtName);
		txtPlace = (TextView) findViewById(R.id.txtPlace);
	}

	/**
	 * Fills the basic-info tab from weiShangInfo, using "暂无" for any field that is null or empty.
	 */
	private void initBaseData() {
		txtFanWei.setText(TextUtils.isEmpty(weiShangInfo.getProductClassTypesCH()) ? "暂无" : weiShangInfo.getProductClassTypesCH());
		txtMic.setText(TextUtils.isEmpty(weiShangInfo.getUserMic()) ? "暂无" : weiShangInfo.getUserMic());
		txtQQ.setText(TextUtils.isEmpty(weiShangInfo.getUserQQ()) ? "暂无" : weiShangInfo.getUserQQ());
		txtPhone.setText(TextUtils.isEmpty(weiShangInfo.getUserPhone()) ? "暂无" : weiShangInfo.getUserPhone());
		txtIntroduction.setText(TextUtils.isEmpty(weiShangInfo.getUserContent()) ? "暂无" : weiShangInfo.getUserContent());

		// dynamicImages is a comma-separated list of image paths relative to HttpUtil.imgHost; for
		// example "a.jpg,b.jpg" gives two grid cells. When it is null the grid is hidden and
		// images keeps its earlier value.
		if (weiShangInfo.getDynamicImages() != null) {
			images = weiShangInfo.getDynamicImages().split(",");

			txtBusnissZone.setVisibility(View.GONE);
			busnissZone.setVisibility(View.VISIBLE);
		} else {
			txtBusnissZone.setVisibility(View.VISIBLE);
			busnissZone.setVisibility(View.GONE);
		}

		// The adapter is set in both branches; when the grid is hidden it simply draws nothing
		// visible.
		busnissZone.setAdapter(new MyAdapter());

		imgInshop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("userId", weiShangInfo.getUserId());
				intent.setClass(ShoperInfoActivity.this, WeiShopActivity.class);
				// With CLEAR_TOP plus SINGLE_TOP, an existing WeiShopActivity in the task keeps
				// its instance and gets onNewIntent, and the activities above it, including this
				// one, are finished.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				
				startActivity(intent);
				overridePendingTransition(R.anim.anim_infromright, R.anim.anim_outtoleft);
			}
		});
	}

	/**
	 * Fills the header (avatar, name with gender icon, area) and gives the share panel its title
	 * and image.
	 */
	private void initData() {
		ImageLoader.getInstance().displayImage(HttpUtil.imgHost + weiShangInfo.getUserImage(), imgHead);

		txtName.setText(weiShangInfo.getUserRealName());
		view_share.setShareNameImage(weiShangInfo.getUserRealName(), HttpUtil.imgHost + weiShangInfo.getUserImage());

		// Only "1" picks the male icon; jsonDecode stores "0" when userSex is missing, so that
		// case, like any other value, shows the female icon.
		if (weiShangInfo.getUserSex().equals("1")) {
			Drawable draHead = getResources().getDrawable(R.drawable.si_man);
			// setCompoundDrawables draws nothing without bounds, so they are set to the drawable's
			// minimum size first.
			draHead.setBounds(0, 0, draHead.getMinimumWidth(), draHead.getMinimumHeight());
			txtName.setCompoundDrawables(null, null, draHead, null);
			txtName.setCompoundDrawablePadding(10);
		} else {
			Drawable draHead = getResources().getDrawable(R.drawable.si_woman);
			draHead.setBounds(0, 0, draHead.getMinimumWidth(), draHead.getMinimumHeight());
			txtName.setCompoundDrawables(null, null, draHead, null);
			txtName.setCompoundDrawablePadding(10);
		}

		// A null areasCH ends up as the text "null" after the prefix, through string
		// concatenation.
		txtPlace.setText(getResources().getString(R.string.si_place) + weiShangInfo.getAreasCH());
	}

	/**
	 * Parses a response and updates the screen; a JSON error or a NumberFormatException thrown
	 * while the views are filled is caught here and shown as the same toast.
	 */
	private void jsonDecode(String result, int method) {
		try {
			switch (method) {
			case GETUSERINFO:

				// "data" may be absent, JSON null or the literal string "null"; each of these
				// skips the update, leaving the header and basic-info views unfilled.
				JSONObject jsObject = new JSONObject(result);
				if (!jsObject.isNull("data")) {
					if (jsObject.getString("data") != null && !jsObject.getString("data").equals("null")) {
						JSONObject data = new JSONObject(jsObject.getString("data"));
						weiShangInfo.setUserId(data.isNull("userId") ? null : data.getString("userId"));
						weiShangInfo.setUserPhone(data.isNull("userPhone") ? null : data.getString("userPhone"));
						weiShangInfo.setUserEmail(data.isNull("userEmail") ? null : data.getString("userEmail"));
						weiShangInfo.setUserMic(data.isNull("userMic") ? null : data.getString("userMic"));
						weiShangInfo.setUserRealName(data.isNull("userRealName") ? null : data.getString("userRealName"));
						weiShangInfo.setUserImage(data.isNull("userImage") ? null : data.getString("userImage"));
						// Any field that is JSON null becomes Java null, except userSex, which
						// gets "0" so initData can call equals on it.
						weiShangInfo.setUserSex(data.isNull("userSex") ? "0" : data.getString("userSex"));
						weiShangInfo.setUserQQ(data.isNull("userQQ") ? null : data.getString("userQQ"));
						weiShangInfo.setUserContent(data.isNull("userContent") ? null : data.getString("userContent"));
						weiShangInfo.setQrCode(data.isNull("qrCode") ? null : data.getString("qrCode"));
						weiShangInfo.setDynamicImages(data.isNull("dynamicImages") ? null : data.getString("dynamicImages"));
						weiShangInfo.setAreasCH(data.isNull("areasCH") ? null : data.getString("areasCH"));
						weiShangInfo.setProductClassTypesCH(data.isNull("productClassTypesCH") ? null : data.getString("productClassTypesCH"));
						initData();
						initBaseData();
					}
				}
				break;

			// Products are appended to baoBeiInfos, so the list must be emptied before a new
			// request, as onNewIntent does.
			case GETUSERRECOMMEND:
				JSONObject json = new JSONObject(result);
				if (!json.isNull("datas")) {
					if (json.getString("datas") != null && !json.getString("datas").equals("null")) {
						JSONArray datas = json.getJSONArray("datas");
						for (int i = 0; i < datas.length(); i++) {
							JSONObject data = (JSONObject) datas.opt(i);
							// A new object per element is needed; reusing one would add the same
							// reference several times.
							baoBeiInfo = new BaoBeiInfo();

							baoBeiInfo.setId(data.isNull("id") ? null : data.getString("id"));
							baoBeiInfo.setProductName(data.isNull("productName") ? null : data.getString("productName"));
							baoBeiInfo.setFacadeImage(data.isNull("facadeImage") ? null : data.getString("facadeImage"));
							baoBeiInfo.setProductPrice(data.isNull("productPrice") ? null : data.getString("productPrice"));
							// isTop defaults to "F" so initRecommendData can call equals on it
							// without a null check.
							baoBeiInfo.setIsTop(data.isNull("isTop") ? "F" : data.getString("isTop"));
							baoBeiInfo.setIsPreferential(data.isNull("isPreferential") ? null : data.getString("isPreferential"));
							baoBeiInfo.setPromotion(data.isNull("promotion") ? null : data.getString("promotion"));
							baoBeiInfo.setEndTime(data.isNull("endTime") ? null : data.getString("endTime"));
							baoBeiInfo.setStartCount(data.isNull("startCount") ? null : data.getString("startCount"));

							baoBeiInfos.add(baoBeiInfo);
						}
					}
				}
				// Runs even when "datas" is missing, so the empty-list branch hides the product
				// slots. If parsing throws partway through, it is skipped.
				initRecommendData();
				break;

			default:
				break;
			}

		} catch (JSONException | NumberFormatException e) {
			// The printed stack trace is the only record of which field failed; the user sees only
			// the generic toast.
			e.printStackTrace();
			Toast.makeText(this, R.string.jsonerror, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Lays out up to three products: an optional pinned item, then two promoted slots. Example:
	 * for [pinned T, A, B], the pinned item fills the top card, A slot one and B slot two. For [A
	 * with isTop F, B], index becomes 0, the price box is hidden, A goes to slot one and B to slot
	 * two.
	 */
	private void initRecommendData() {

		ImageView imgTop = (ImageView) findViewById(R.id.imgTop);
		TextView txtPriceTitle = (TextView) findViewById(R.id.txtPriceTitle);
		TextView txtNewPrice = (TextView) findViewById(R.id.txtNewPrice);
		LinearLayout topPriceLayout = (LinearLayout) findViewById(R.id.topPriceLayout);
		LinearLayout priceLayout = (LinearLayout) findViewById(R.id.priceLayout);
		RelativeLayout topImgLayout = (RelativeLayout) findViewById(R.id.topImgLayout);

		ImageView imgOne = (ImageView) findViewById(R.id.imgOne);
		TextView txtOneName = (TextView) findViewById(R.id.txtOneName);
		TextView txtOneEndTime = (TextView) findViewById(R.id.txtOneEndTime);
		TextView txtOnePPrice = (TextView) findViewById(R.id.txtOnePPrice);
		TextView txtOneOPrice = (TextView) findViewById(R.id.txtOneOPrice);
		TextView txtOneSNum = (TextView) findViewById(R.id.txtOneSNum);
		LinearLayout oneCDLayout = (LinearLayout) findViewById(R.id.oneCDLayout);
		RelativeLayout oneDownLayout = (RelativeLayout) findViewById(R.id.oneDownLayout);
		RelativeLayout oneLayout = (RelativeLayout) findViewById(R.id.oneLayout);

		ImageView imgTwo = (ImageView) findViewById(R.id.imgTwo);
		TextView txtTwoName = (TextView) findViewById(R.id.txtTwoName);
		TextView txtTwoEndTime = (TextView) findViewById(R.id.txtTwoEndTime);
		TextView txtTwoPPrice = (TextView) findViewById(R.id.txtTwoPPrice);
		TextView txtTwoOPrice = (TextView) findViewById(R.id.txtTwoOPrice);
		TextView txtTwoSNum = (TextView) findViewById(R.id.txtTwoSNum);
		LinearLayout twoCDLayout = (LinearLayout) findViewById(R.id.twoCDLayout);
		RelativeLayout twoDownLayout = (RelativeLayout) findViewById(R.id.twoDownLayout);
		RelativeLayout twoLayout = (RelativeLayout) findViewById(R.id.twoLayout);

		// Formats in the device's default time zone and locale.
		SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH点");
		// Position of the first promoted product: 1 when element 0 is the pinned item, else 0.
		int index = 1;
		if (baoBeiInfos.size() > 0) {
			BaoBeiInfo topBaobei = baoBeiInfos.get(0);
			if (topBaobei.getIsTop().equals("T")) {
				// 设置左上角消息推荐图片
				ImageLoader.getInstance().displayImage(HttpUtil.imgHost + topBaobei.getFacadeImage(), imgTop, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						ImageView imageView = (ImageView) view;
						// The downloaded bitmap is passed through ImageUtil.scaleBitMap with 20
						// before display; the same step is used for all three product images.
						loadedImage = ImageUtil.scaleBitMap(loadedImage, ShoperInfoActivity.this, 20);
						imageView.setImageBitmap(loadedImage);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}
				});
				// Shows the price shown for the pinned item, which is the promotion price when
				// isPreferential is "T".
				topPriceLayout.setVisibility(View.VISIBLE);

				// 设置推荐新价格
				String price = topBaobei.getProductPrice();
				// "T" shows the promotion price instead of the normal price; a missing
				// isPreferential shows the normal price.
				if ("T".equals(topBaobei.getIsPreferential())) {
					price = topBaobei.getPromotion();
				}
				SpannableString sizespan = new SpannableString(price);
				// 放大整数部分；没有小数点时放大整个价格
				int dotIndex = price.indexOf(".");
				// Only the integer part is enlarged to 21dp: "12.50" spans index 0 to 2, covering
				// "12", and "8" with no dot enlarges the whole string.
				sizespan.setSpan(new AbsoluteSizeSpan(21, true), 0, dotIndex >= 0 ? dotIndex : price.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				txtNewPrice.setText(sizespan);

				// 设置推荐价标识
				SpannableString title = new SpannableString(getString(R.string.si_pricetitle));
				// Only the second character of the title string is styled, enlarged and red.
				title.setSpan(new AbsoluteSizeSpan(21, true), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				title.setSpan(new ForegroundColorSpan(Color.RED), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				txtPriceTitle.setText(title);

				// 设置监听
				topImgLayout.setOnClickListener(new ToBaoBeiOnClickListener(topBaobei.getId()));
			} else {
				// Element 0 is then not a pinned item, so it becomes the first promoted product.
				index = 0;
				priceLayout.setVisibility(View.GONE);
			}

			// The size checks against index and index + 1 guard against a list of only one or two
			// products.
			if (baoBeiInfos.size() > index) {
				// Declared final so the image-loading callback class could capture it.
				final BaoBeiInfo youhuiBaobei = baoBeiInfos.get(index);

				// 设置宝贝图片
				ImageLoader.getInstance().displayImage(HttpUtil.imgHost + youhuiBaobei.getFacadeImage(), imgOne, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						ImageView imageView = (ImageView) view;
						loadedImage = ImageUtil.scaleBitMap(loadedImage, ShoperInfoActivity.this, 20);
						imageView.setImageBitmap(loadedImage);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}
				});

				// 设置宝贝名字
				txtOneName.setText(youhuiBaobei.getProductName());

				// 设置宝贝结束时间
				String endtime = youhuiBaobei.getEndTime();
				// endTime must be epoch milliseconds as a decimal string. Any other value makes
				// Long.valueOf throw NumberFormatException, which jsonDecode reports as a JSON error.
				endTimeLong = Long.valueOf(endtime);
				// Displayed as, for example, "03月15日 18点结束".
				endtime = sdf.format(new Date(Long.valueOf(endtime)));
				txtOneEndTime.setText(endtime + "结束");

				// 调用倒计时
				txtOneDay = (TextView) findViewById(R.id.txtOneDay);
				txtOneHours = (TextView) findViewById(R.id.txtOneHours);
				txtOneMin = (TextView) findViewById(R.id.txtOneMin);
				// calculation fills the countdown views right away and returns the seconds left
				// over past the last whole minute. The first tick waits exactly that long so later
				// ticks land on whole minutes of the remaining time. For example, 1 day 2 h 5 min
				// 30 s left shows 05 min rounded up to 06, and the first tick comes after 30 s.
				long s = calculation(nowDateLong, endTimeLong, 1);
				if (s > 0) {
					mTimer1 = new Timer();
					// TimerTask runs on the Timer's own thread, so it only posts a message;
					// MyHandler then updates the views on the main thread. A result of zero or
					// less schedules no timer.
					mTimer1.schedule(new TimerTask() {
						@Override
						public void run() {
							// 需要做的事:发送消息
							myHandler.sendEmptyMessage(AUTOROLL_ONE);
						}
					}, (1000 * s), 1 * 60 * 1000);
				}

				// 设置推荐新价
				txtOnePPrice.setText(getResources().getString(R.string.md_rmb) + youhuiBaobei.getPromotion() + "元");

				// 设置原价
				txtOneOPrice.setText(getResources().getString(R.string.md_rmb) + youhuiBaobei.getProductPrice() + "元");
				// setFlags replaces the paint's whole flag set, leaving strike-through as the only
				// flag.
				txtOneOPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

				// 设计起批量
				String starNum = "起批量：" + youhuiBaobei.getStartCount() + "份";
				SpannableString sb = new SpannableString(starNum);
				ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
				// The red span runs from index 4, past the four-character "起批量：", up to the final
				// "份": "起批量：10份" colours "10".
				sb.setSpan(redSpan, 4, starNum.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				txtOneSNum.setText(sb);

				// Tapping the card opens MaterialDetailActivity for this product's id.
				oneLayout.setOnClickListener(new ToBaoBeiOnClickListener(youhuiBaobei.getId()));
			} else {
				// With no first promoted product, only its text, countdown and lower area are
				// hidden; oneLayout itself stays visible.
				txtOneName.setVisibility(View.GONE);
				txtOneEndTime.setVisibility(View.GONE);
				oneCDLayout.setVisibility(View.GONE);
				oneDownLayout.setVisibility(View.GONE);
			}

			// The second slot mirrors the first, using endTimeLongTwo, mTimer2 and AUTOROLL_TWO.
			if (baoBeiInfos.size() > (index + 1)) {
				final BaoBeiInfo youhuiBaobei = baoBeiInfos.get(index + 1);
				// 设置优惠宝贝2
				ImageLoader.getInstance().displayImage(HttpUtil.imgHost + youhuiBaobei.getFacadeImage(), imgTwo, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						ImageView imageView = (ImageView) view;
						loadedImage = ImageUtil.scaleBitMap(loadedImage, ShoperInfoActivity.this, 20);
						imageView.setImageBitmap(loadedImage);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}
				});

				// 设置宝贝名字
				txtTwoName.setText(youhuiBaobei.getProductName());

				// 设置宝贝结束时间
				String endtime = youhuiBaobei.getEndTime();
				// The same epoch-millisecond rule holds here; a bad value is caught by jsonDecode.
				endTimeLongTwo = Long.valueOf(endtime);
				endtime = sdf.format(new Date(Long.valueOf(endtime)));
				txtTwoEndTime.setText(endtime + "结束");

				// 调用倒计时
				txtTwoDay = (TextView) findViewById(R.id.txtTwoDay);
				txtTwoHours = (TextView) findViewById(R.id.txtTwoHours);
				txtTwoMin = (TextView) findViewById(R.id.txtTwoMin);
				// The slot number 2 makes calculation write the txtTwo views found just above.
				long s = calculation(nowDateLong, endTimeLongTwo, 2);
				if (s > 0) {
					mTimer2 = new Timer();
					mTimer2.schedule(new TimerTask() {
						@Override
						public void run() {
							// 需要做的事:发送消息
							myHandler.sendEmptyMessage(AUTOROLL_TWO);
						}
					}, (1000 * s), 1 * 60 * 1000);
				}

				// 设置推荐新价
				txtTwoPPrice.setText(getResources().getString(R.string.md_rmb) + youhuiBaobei.getPromotion() + "元");

				// 设置原价
				txtTwoOPrice.setText(getResources().getString(R.string.md_rmb) + youhuiBaobei.getProductPrice() + "元");
				txtTwoOPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

				// 设计起批量
				String starNum = "起批量：" + youhuiBaobei.getStartCount() + "份";
				SpannableString sb = new SpannableString(starNum);
				ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
				sb.setSpan(redSpan, 4, starNum.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				txtTwoSNum.setText(sb);

				twoLayout.setOnClickListener(new ToBaoBeiOnClickListener(youhuiBaobei.getId()));
			} else {
				// Unlike slot one, the whole card is hidden when there is no second promoted
				// product.
				twoLayout.setVisibility(View.GONE);
			}

		} else {
			// No products at all: the pinned price box and both slots' text, countdown and lower
			// areas are hidden.
			priceLayout.setVisibility(View.GONE);

			txtOneName.setVisibility(View.GONE);
			txtOneEndTime.setVisibility(View.GONE);
			oneCDLayout.setVisibility(View.GONE);
			oneDownLayout.setVisibility(View.GONE);

			txtTwoName.setVisibility(View.GONE);
			txtTwoEndTime.setVisibility(View.GONE);
			twoCDLayout.setVisibility(View.GONE);
			twoDownLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Holds the product id captured when the listener is built; the id is not read again from the
	 * list.
	 */
	class ToBaoBeiOnClickListener implements View.OnClickListener {

		private String id;

		public ToBaoBeiOnClickListener(String id) {
			this.id = id;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(ShoperInfoActivity.this, MaterialDetailActivity.class);
			intent.putExtra("id", id);
			startActivity(intent);
			overridePendingTransition(R.anim.anim_infromright, R.anim.anim_outtoleft);
		}
	}

	/**
	 * Fetches the profile for userId; the result is handled by jsonDecode with GETUSERINFO.
	 */
	private class GetUserInfoTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			// Any request failure leaves this empty string, which onPostExecute ignores, so the
			// screen keeps its blank views without a message.
			String jsonString = "";
			String path = HttpUtil.Host + "queryUserById.json";
			Map<String, Object> map = new HashMap<String, Object>();

			map.put("md5", HttpUtil.md5);
			map.put("userId", userId);

			try {
				jsonString = HttpUtil.getRequest(path, map);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jsonString;
		}

		/**
		 * Runs on the main thread, which is why jsonDecode can touch views directly.
		 */
		protected void onPostExecute(String result) {
			if (result != null && result.length() > 0) {
				jsonDecode(result, GETUSERINFO);
			}
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * Fetches pinned and promoted products for userId; the result goes to jsonDecode with
	 * GETUSERRECOMMEND.
	 */
	private class GetUserRecommendTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String jsonString = "";
			String path = HttpUtil.Host + "product/topOrPreferentialProduct.json";
			Map<String, Object> map = new HashMap<String, Object>();

			map.put("md5", HttpUtil.md5);
			map.put("userId", userId);

			try {
				jsonString = HttpUtil.getRequest(path, map);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jsonString;
		}

		protected void onPostExecute(String result) {
			if (result != null && result.length() > 0) {
				jsonDecode(result, GETUSERRECOMMEND);
			}
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * Grid adapter for the images array; it reads the field on every call, so a new array shows
	 * after setAdapter runs again in initBaseData.
	 */
	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Caps the grid at three cells: five paths show three, two paths show two.
			return images.length <= 3 ? images.length : 3;
		}

		@Override
		public Object getItem(int position) {
			// getItem and getItemId return placeholders; nothing on this screen reads them.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// Inflated rows keep their ViewHolder in the tag so recycled rows skip the
			// findViewById lookup.
			if (convertView == null) {

				convertView = LayoutInflater.from(ShoperInfoActivity.this).inflate(R.layout.gridview_shoperinfo, null);
				holder = new ViewHolder();
				holder.imgPhoto = (ImageView) convertView.findViewById(R.id.imgPhoto);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();

			}
			holder.imgPhoto.setVisibility(View.VISIBLE);
			// Each path is joined onto HttpUtil.imgHost the same way as the other images on this
			// screen.
			ImageLoader.getInstance().displayImage(HttpUtil.imgHost + images[position], holder.imgPhoto);
			return convertView;
		}

		class ViewHolder {
			ImageView imgPhoto;
		}
	}

	/**
	 * Switches between the basic-info and recommend tabs by showing one content area and its
	 * marker and hiding the other pair.
	 */
	class MyOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Any view other than these two ids is ignored.
			if (v.getId() == R.id.baseInfoLayout) {
				baseInfoLayout_con.setVisibility(View.VISIBLE);
				imgLeft.setVisibility(View.VISIBLE);
				recommendLayout_con.setVisibility(View.GONE);
				imgRight.setVisibility(View.GONE);
			} else if (v.getId() == R.id.recommendLayout) {
				baseInfoLayout_con.setVisibility(View.GONE);
				imgLeft.setVisibility(View.GONE);
				recommendLayout_con.setVisibility(View.VISIBLE);
				imgRight.setVisibility(View.VISIBLE);
			}

		}

	}

	/**
	 * Receives the Timer ticks on the main thread and refreshes the matching countdown with the
	 * current time.
	 */
	class MyHandler extends Handler {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// The return value is ignored here; the Timer's fixed one-minute period drives the
			// later ticks.
			case AUTOROLL_ONE:
				nowDateLong = new Date().getTime();
				calculation(nowDateLong, endTimeLong, 1);
				break;
			case AUTOROLL_TWO:
				nowDateLong = new Date().getTime();
				calculation(nowDateLong, endTimeLongTwo, 2);
				break;
			}
		}
	}

	/**
	 * 计算剩余时间并显示倒计时
	 * 
	 * @param startime
	 *            开始时间
	 * @param endtime
	 *            结束时间
	 * @param num
	 *            1 为第一个优惠宝贝，其他为第二个
	 * @return 剩余时间中不足一分钟的秒数
	 */
	private long calculation(long startime, long endtime, int num) {

		// 计算时间差
		long surplusTime = (endtime - startime);
		// Worked example: 90,061,000 ms left gives day 1, hour 25 - 24 = 1, min 1501 - 1440 - 60 =
		// 1, s 90061 - 86400 - 3600 - 60 = 1.
		long day = surplusTime / (24 * 60 * 60 * 1000);
		long hour = (surplusTime / (60 * 60 * 1000) - day * 24);
		long min = ((surplusTime / (60 * 1000)) - day * 24 * 60 - hour * 60);
		// s is the seconds left beyond the whole minutes; it drives both the rounding below and
		// the first timer delay.
		long s = (surplusTime / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);
		// A partial minute counts as a full one, so in the example 1 min 1 s is shown as "02"; one
		// second later, with s at 0, it shows "01".
		if (s > 0) {
			min = min + 1;
		}
		// Slot 1 writes the txtOne views; every other value writes the txtTwo views, which must
		// already have been found in initRecommendData.
		if (num == 1) {
			// 给每个文本框赋值
			if (day >= 10) {
				// Values from 0 to 9 get a leading zero, so 1 day shows "01" and 12 shows "12".
				txtOneDay.setText(day + "");
			} else {
				txtOneDay.setText("0" + day);
			}
			if (hour >= 10) {
				txtOneHours.setText(hour + "");
			} else {
				txtOneHours.setText("0" + hour);
			}
			if (min >= 10) {
				txtOneMin.setText(min + "");
			} else {
				txtOneMin.setText("0" + min);
			}
		} else {
			// 给每个文本框赋值
			if (day >= 10) {
				txtTwoDay.setText(day + "");
			} else {
				txtTwoDay.setText("0" + day);
			}
			if (hour >= 10) {
				txtTwoHours.setText(hour + "");
			} else {
				txtTwoHours.setText("0" + hour);
			}
			if (min >= 10) {
				txtTwoMin.setText(min + "");
			} else {
				txtTwoMin.setText("0" + min);
			}
		}
		return s;
	}

	/**
	 * Cancelling both timers stops further ticks from posting to myHandler after the screen is
	 * gone.
	 */
	protected void onDestroy() {
		if (mTimer1 != null) {
			mTimer1.cancel();
		}
		if (mTimer2 != null) {
			mTimer2.cancel();
		}
		super.onDestroy();
	}

}
