/*
 * Fetches one product's details on a background thread for the id in the launching intent, then
 * passes the JSON reply to the main thread through a Handler. The Handler parses the reply into a
 * product bean and a first-reply bean, then fills the screen. initData sets up the share layer,
 * the head image, the price, seller and comment fields, and a photo list whose rows are resized as
 * each image loads. During a running promotion it also shows a promotion block and a countdown,
 * driven by a Timer that posts to the same Handler. onNewIntent repeats the onCreate setup for a
 * new id, and onDestroy stops the timer.
 */
package com.torviria.weishang.myweishop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.BaoBeiInfo;
import com.torviria.weishang.bean.ReplayInfo;
import com.torviria.weishang.common.ImageUtil;
import com.torviria.weishang.common.ShareView;
import com.torviria.weishang.net.HttpUtil;
import com.torviria.weishang.overrideView.SandyListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品详情Activity
 */
public class MaterialDetailActivity extends Activity {
	private ImageView imgFirst, imgHead, imgShare, imgLinkshoper,imgInShop;
	private TextView imgReturn, txtPrice, txtWholesaleNum, txtProductName, txtShoperName,
			txtWeixingNum, txtContent, txtCommentCount, txtScore,
			txtFirstComment, txtCommentTime, txtPromotionPrice, txtoldPrice,
			txtStarNum, txtDay, txtHours, txtMinute;
	private LinearLayout viewMoreLayout, viewMoreBtnLayout, promotionLayout;

	private SandyListView photoList;

	private RelativeLayout transparentLayout;
	private ShareView view_share;// 分享层

	private DisplayImageOptions options;

	/**
	 * Filled by jsonDecode and read by initData and by the click listeners at click time.
	 * onNewIntent replaces it with an empty bean.
	 */
	private BaoBeiInfo baoBeiInfo;
	private ReplayInfo replayInfo;
	private MyHandler myHandler;// 消息处理
	private String id;
	private MyAdapter myAdapter;

	/**
	 * These values double as Message.what codes for MyHandler and as the selector passed to
	 * jsonDecode.
	 */
	private final int GETPRODUCTINFO = 1001;// 载入所有资料
	private final int TIMEOUT = 4001;// 请求超时
	private final int AUTOROLL = 1002;// 更新倒计时
	/**
	 * Request code passed to startActivityForResult when the comment list opens.
	 */
	private final int TOCOMMENT_CODE = 1003;// 跳转去全部评论

	/**
	 * Created only in initPromotion, and cancelled both on a new intent and in onDestroy.
	 */
	Timer mTimer;
	/**
	 * Screen width in pixels, read once. Loaded images are scaled to this width minus a margin.
	 */
	private int scWidth;

	/**
	 * Times in epoch milliseconds. starTimeLong and endTimeLong come from the server's startTime
	 * and endTime, and nowDateLong is refreshed on each countdown tick.
	 */
	long starTimeLong = 0;
	long endTimeLong = 0;
	long nowDateLong = 0;

	/**
	 * Counts photo-list images that have finished loading. The head image is passed length -1 and
	 * is never counted on success.
	 */
	private int loaderImageNum = 0;// 完成导入的图片数量

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_materialdetail);
		myHandler = new MyHandler();
		baoBeiInfo = new BaoBeiInfo();
		replayInfo = new ReplayInfo();
		// Used only for the seller avatar. RGB_565 halves bitmap memory compared with ARGB_8888,
		// and the displayer rounds the corners with radius 5.
		options = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
				.cacheOnDisc(true).resetViewBeforeLoading(true)
				.displayer(new RoundedBitmapDisplayer(5)).build();

		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		scWidth = wm.getDefaultDisplay().getWidth();

		// init must run before the request thread starts, because it reads the id that the request
		// URL carries.
		init();
		// 去请求数据
		new Thread(new GetProductInfoThread()).start();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Reached again through CLEAR_TOP|SINGLE_TOP (WeiShopActivity, ShopGridAdapter): the screen
		// is built afresh, as in onCreate, for the product the new intent names.
		setIntent(intent);
		// Stops the previous product's countdown so it no longer posts AUTOROLL messages.
		if (mTimer != null) {
			mTimer.cancel();
		}
		// Replacing the content view discards the old view tree, so init has to look up every view
		// again.
		setContentView(R.layout.activity_materialdetail);
		baoBeiInfo = new BaoBeiInfo();
		replayInfo = new ReplayInfo();
		// Photos of the new product are counted from zero.
		loaderImageNum = 0;
		init();
		new Thread(new GetProductInfoThread()).start();
	}

	private void init() {
		Intent intent = getIntent();
		// If the extra is absent, id is null, and string concatenation puts the text "null" in the
		// request URL.
		id = intent.getStringExtra("id");

		imgInShop = (ImageView) findViewById(R.id.imgInShop);
		imgReturn = (TextView) findViewById(R.id.imgReturn);
		imgReturn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.anim_infromleft,
						R.anim.anim_outtoright); // 对应进入和退出的动画

			}
		});
		
		imgInShop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MaterialDetailActivity.this, WeiShopActivity.class);
				// The seller id is read when the user taps, so it is null until the product has
				// loaded.
				intent.putExtra("userId", baoBeiInfo.getUserId());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//将要跳到的界面之上的界面都关闭
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);//只有当栈顶是要跳转的界面的时候，才会不重新开启一个新的activity实例。
				startActivity(intent);
				overridePendingTransition(R.anim.anim_infromright,
						R.anim.anim_outtoleft); // 对应进入和退出的动画
			}
		});


		imgFirst = (ImageView) findViewById(R.id.imgFirst);

		txtPrice = (TextView) findViewById(R.id.txtPrice);
		txtWholesaleNum = (TextView) findViewById(R.id.txtWholesaleNum);
		txtProductName = (TextView) findViewById(R.id.txtProductName);

		imgHead = (ImageView) findViewById(R.id.imgHead);
		txtShoperName = (TextView) findViewById(R.id.txtShoperName);
		txtWeixingNum = (TextView) findViewById(R.id.txtWeixingNum);

		txtContent = (TextView) findViewById(R.id.txtContent);

		txtCommentCount = (TextView) findViewById(R.id.txtCommentCount);
		txtScore = (TextView) findViewById(R.id.txtScore);
		txtFirstComment = (TextView) findViewById(R.id.txtFirstComment);
		txtCommentTime = (TextView) findViewById(R.id.txtCommentTime);

		viewMoreLayout = (LinearLayout) findViewById(R.id.viewMoreLayout);
		viewMoreBtnLayout = (LinearLayout) findViewById(R.id.viewMoreBtnLayout);

		imgShare = (ImageView) findViewById(R.id.imgShare);
		view_share = (ShareView) findViewById(R.id.view_share);

		imgShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap toggles the share layer between shown and gone.
				if (view_share.isVisibility()) {// 如果分享层正在显示
					view_share.setVisibility(View.GONE);
				} else {
					view_share.setVisibility(View.VISIBLE);
				}
			}
		});

		imgLinkshoper = (ImageView) findViewById(R.id.imgLinkshoper);
		imgLinkshoper.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// ACTION_DIAL only opens the dialer with the number filled in; the user still
				// places the call.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri
						.parse("tel:" + baoBeiInfo.getCreateUserPhone()));
				startActivity(intent);
			}
		});

		photoList = (SandyListView) findViewById(R.id.photoList);

	}

	/**
	 * 导入数据
	 */
	private void initData() {

		// The share layer gets the thumbnail of the facade image, while the page itself shows the
		// full-size image.
		String shareNameImage = HttpUtil.imgHost
				+ ImageUtil.getThumbPath(baoBeiInfo.getFacadeImage());
		String shareURL = HttpUtil.html5ShareHost
				+ "/shopDetails.html?id=" + baoBeiInfo.getId() + "&toUserId="
				+ baoBeiInfo.getUserId();

		
		view_share.setShareURL(shareURL);
		// The share price is the promotion price when the flag is "T", otherwise the regular
		// price. "T".equals also handles a null flag.
		view_share.setSharePrice( "T".equals(
				baoBeiInfo.getIsPreferential()) ? baoBeiInfo.getPromotion() : baoBeiInfo.getProductPrice());
		view_share.setShareNameImage(baoBeiInfo.getProductName(), shareNameImage);// 设置分享信息

		// 预先载入分享用的缩略图
		ImageLoader.getInstance().loadImage(
				HttpUtil.imgHost
						+ ImageUtil
								.getThumbPath(baoBeiInfo.getFacadeImage()),
				null);

		String imgs = baoBeiInfo.getProductImages();
		String[] imagespath;
		// Splitting an empty string gives one empty element, so the list still has one row. A
		// product without productImages has no rows.
		imagespath = imgs == null ? new String[0] : imgs.split(",");

		// Size 0 makes the head image span the full screen width. Length -1 keeps it out of the
		// photo count.
		ImageLoader.getInstance().loadImage(
				HttpUtil.imgHost + baoBeiInfo.getFacadeImage(),
				new MyImageLoadingListener(imgFirst, 0, -1));

		txtPrice.setText(getResources().getString(R.string.md_rmb)
				+ baoBeiInfo.getProductPrice());
		txtWholesaleNum.setText(getResources().getString(R.string.md_num)
				+ "  " + baoBeiInfo.getStartCount());
		txtProductName.setText(baoBeiInfo.getProductName());

		ImageLoader.getInstance().displayImage(
				HttpUtil.imgHost + baoBeiInfo.getCreateUserImage(), imgHead,
				options);
		txtShoperName.setText(baoBeiInfo.getCreateUserRealName());

		txtWeixingNum.setText(getResources().getString(R.string.md_weixingnum)
				+ "  " + baoBeiInfo.getCreateUserMic());

		SpannableStringBuilder builder = new SpannableStringBuilder(
				baoBeiInfo.getReplyCount() + "人评价");
		ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
		// The red span covers just the count. replyCount defaults to "0" in jsonDecode, so
		// length() has a string to measure.
		builder.setSpan(redSpan, 0, baoBeiInfo.getReplyCount().length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		txtCommentCount.setText(builder);

		SpannableStringBuilder scoreBuilder = new SpannableStringBuilder("综合得分"
				+ baoBeiInfo.getComprehensive());
		// The prefix "综合得分" is four characters long, so the span starts at 4. For a score of
		// "4.5", the span covers indexes 4 to 7.
		scoreBuilder.setSpan(redSpan, 4, baoBeiInfo.getComprehensive().length() + 4,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		txtScore.setText(scoreBuilder);
		if (replayInfo.getReplyContent() != null) {
			// The server can send the literal string "null". It is treated the same as no comment,
			// and the "view more" button is hidden.
			if(!replayInfo.getReplyContent().equals("null")){
				txtFirstComment
				.setText(ImageUtil.replaceString(
						replayInfo.getReplyContent(),
						MaterialDetailActivity.this));
				viewMoreBtnLayout.setVisibility(View.VISIBLE);
			}else {
				txtFirstComment
				.setText("暂无评论");
				viewMoreBtnLayout.setVisibility(View.GONE);
			}
		} else {//如果为null
			txtFirstComment.setText("暂无评论");
			viewMoreBtnLayout.setVisibility(View.GONE);
		}
		SimpleDateFormat sdf = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm");

		if (replayInfo.getCreateTime() != null) {
			if(!replayInfo.getCreateTime().equals("0")){
				// createTime is epoch milliseconds, formatted as year-month-day hour:minute. With
				// the "0" default the field keeps its layout text.
				long commentTime = Long.valueOf(replayInfo.getCreateTime());

			txtCommentTime.setText(sdf.format(new Date(commentTime)));
			}
		}
		txtContent.setText(baoBeiInfo.getProductDesc());


		String isPreferential;
		String starTime = null;
		String endTime = null;
		// A missing promotion flag counts as "F", so the equals call below never runs on null.
		if (baoBeiInfo.getIsPreferential() == null) {
			isPreferential = "F";
		} else {
			isPreferential = baoBeiInfo.getIsPreferential();
		}
		if (baoBeiInfo.getStartTime() == null) {
			starTime = null;
		} else {
			starTime = baoBeiInfo.getStartTime();
		}
		if (baoBeiInfo.getEndTime() == null) {
			endTime = null;
		} else {
			endTime = baoBeiInfo.getEndTime();
		}
		Date date = new Date();

		nowDateLong = date.getTime();
		// The countdown starts only when the flag is "T", both times are present, and now falls
		// within start and end inclusive.
		if (isPreferential.equals("T")) {
			if (starTime != null && endTime != null) {
				starTimeLong = Long.valueOf(starTime);
				endTimeLong = Long.valueOf(endTime);
				if (nowDateLong >= starTimeLong && nowDateLong <= endTimeLong)// 当前时间大于促销开始时间&&当前时间小于促销结束时间
				{
					// 启动倒计时
					initPromotion();
				}
			}
		}
		viewMoreLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MaterialDetailActivity.this,
						MaterialCommentActivity.class);
				intent.putExtra("id", baoBeiInfo.getId());
				intent.putExtra("storeId", baoBeiInfo.getStoreId());
				startActivityForResult(intent, TOCOMMENT_CODE);

				overridePendingTransition(R.anim.anim_infromright,
						R.anim.anim_outtoleft); // 对应进入和退出的动画
			}
		});
		// A one-element array, so tapping the head image opens a browser holding only that image,
		// at index 0.
		String[] path = new String[1];
		path[0] = baoBeiInfo.getFacadeImage();
		imgFirst.setOnClickListener(new MyOnClickListener(path, 0));

		// The adapter is built last, after the head-image load has started, which is why the load
		// listener checks for a null adapter.
		myAdapter = new MyAdapter(imagespath);
		photoList.setAdapter(myAdapter);
	}

	/*
	 * 导入促销区域数据
	 */
	private void initPromotion() {
		// The promotion views are looked up only here, so txtDay, txtHours and txtMinute are set
		// before calculation first runs.
		transparentLayout = (RelativeLayout) findViewById(R.id.transparentLayout);
		transparentLayout.setVisibility(View.GONE);
		promotionLayout = (LinearLayout) findViewById(R.id.promotionLayout);
		promotionLayout.setVisibility(View.VISIBLE);
		ImageView imgIsPromotion = (ImageView) findViewById(R.id.isPromotion);
		imgIsPromotion.setVisibility(View.VISIBLE);

		txtPromotionPrice = (TextView) findViewById(R.id.txtPromotionPrice);
		txtoldPrice = (TextView) findViewById(R.id.txtoldPrice);
		txtStarNum = (TextView) findViewById(R.id.txtStarNum);

		txtoldPrice.setText(getResources().getString(R.string.md_rmb)
				+ baoBeiInfo.getProductPrice());
		txtoldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		txtStarNum.setText(getResources().getString(R.string.md_num) + "  "
				+ baoBeiInfo.getStartCount());
		txtPromotionPrice.setText(getResources().getString(R.string.md_rmb)
				+ baoBeiInfo.getPromotion());
		txtDay = (TextView) findViewById(R.id.txtDay);
		txtHours = (TextView) findViewById(R.id.txtHours);
		txtMinute = (TextView) findViewById(R.id.txtMinute);

		// 启动倒计时
		long leftoverSeconds = calculation(nowDateLong, endTimeLong);
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				myHandler.sendEmptyMessage(AUTOROLL);
			}
		}, 1000 * leftoverSeconds, 60000);
	}

	@Override
	protected void onDestroy() {
		if (mTimer != null) {
			mTimer.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Splits endtime minus startime into days, hours, minutes and seconds. Example: 90061000 ms
	 * gives days 1, hours 25-24=1, minutes 1501-1440-60=1, seconds 90061-86400-3600-60=1. Seconds
	 * are above 0, so minutes becomes 2, the display reads 01/01/02, and the method returns 1.
	 */
	private long calculation(long startime, long endtime) {
		long usetime = endtime - startime;// 求出剩余时间

		long days = usetime / (1000 * 60 * 60 * 24);// 天

		long hours = usetime / (1000 * 60 * 60) - days * 24;// 小时
		long minutes = usetime / (1000 * 60) - days * 24 * 60 - hours * 60;// 分钟
		long seconds = usetime / 1000 - days * 24 * 60 * 60 - hours
				* 60 * 60 - minutes * 60;// 秒

		// Partial minutes round up, so the display never shows less time than remains.
		if (seconds > 0) {
			minutes++;
		}

		// Values below 10 get a leading zero. Days of 100 or more show three digits.
		if (days >= 10) {
			txtDay.setText(String.valueOf(days));
		} else {
			txtDay.setText("0" + days);
		}

		if (hours >= 10) {
			txtHours.setText(String.valueOf(hours));
		} else {
			txtHours.setText("0" + hours);
		}
		if (minutes >= 10) {
			txtMinute.setText(String.valueOf(minutes));
		} else {
			txtMinute.setText("0" + minutes);
		}
		return seconds;
	}

	/**
	 * 解析Json
	 * 
	 * @param result
	 *            Json字符串
	 * @param index
	 *            判断第几个
	 */
	private void jsonDecode(String result, int index) {
		switch (index) {
		case GETPRODUCTINFO:
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(result);
				// The data value is read as text and parsed again into its own object. Each field
				// below becomes null when the key is missing or is JSON null.
				if (jsonObject.getString("data") != null) {
					JSONObject dataJSONObject = new JSONObject(
							jsonObject.getString("data"));
					baoBeiInfo.setId((dataJSONObject.isNull("id")) ? null
							: dataJSONObject.getString("id"));
					baoBeiInfo
							.setProductImages((dataJSONObject
									.isNull("productImages")) ? null
									: dataJSONObject.getString("productImages"));
					baoBeiInfo
							.setFacadeImage((dataJSONObject
									.isNull("facadeImage")) ? null
									: dataJSONObject.getString("facadeImage"));
					baoBeiInfo
							.setProductPrice((dataJSONObject
									.isNull("productPrice")) ? null
									: dataJSONObject.getString("productPrice"));
					baoBeiInfo.setStartCount((dataJSONObject
							.isNull("startCount")) ? null : dataJSONObject
							.getString("startCount"));
					baoBeiInfo
							.setProductName((dataJSONObject
									.isNull("productName")) ? null
									: dataJSONObject.getString("productName"));
					baoBeiInfo
							.setCreateUserImage((dataJSONObject
									.isNull("createUserImage")) ? null
									: dataJSONObject
											.getString("createUserImage"));
					baoBeiInfo
							.setCreateUserRealName((dataJSONObject
									.isNull("createUserRealName")) ? null
									: dataJSONObject
											.getString("createUserRealName"));
					baoBeiInfo
							.setCreateUserMic((dataJSONObject
									.isNull("createUserMic")) ? null
									: dataJSONObject.getString("createUserMic"));
					baoBeiInfo
							.setProductDesc((dataJSONObject
									.isNull("productDesc")) ? null
									: dataJSONObject.getString("productDesc"));
					baoBeiInfo.setUserId((dataJSONObject.isNull("userId")) ? null
							: dataJSONObject.getString("userId"));
					baoBeiInfo
							.setIsPreferential((dataJSONObject
									.isNull("isPreferential")) ? null
									: dataJSONObject
											.getString("isPreferential"));
					baoBeiInfo.setPromotion((dataJSONObject
							.isNull("promotion")) ? null : dataJSONObject
							.getString("promotion"));
					baoBeiInfo.setStartTime((dataJSONObject
							.isNull("startTime")) ? null : dataJSONObject
							.getString("startTime"));
					baoBeiInfo.setEndTime((dataJSONObject.isNull("endTime")) ? null
							: dataJSONObject.getString("endTime"));
					// These two default to "0" rather than null, because initData calls length()
					// on them when building the red spans.
					baoBeiInfo
							.setReplyCount((dataJSONObject
									.isNull("replyCount")) ? "0" : dataJSONObject
									.getString("replyCount"));
					baoBeiInfo.setComprehensive((dataJSONObject.isNull("score")) ? "0"
							: dataJSONObject.getString("score"));
					baoBeiInfo.setStoreId((dataJSONObject.isNull("storeId")) ? null
							: dataJSONObject.getString("storeId"));
					baoBeiInfo
							.setCreateUserPhone((dataJSONObject
									.isNull("createUserPhone")) ? null
									: dataJSONObject
											.getString("createUserPhone"));
				}

				// isNull is true for both a missing key and JSON null. A literal "null" string is
				// also skipped, leaving replayInfo empty.
				if (!jsonObject.isNull("productReply")) {// 确保不返回非法的空字符串
					if (jsonObject.getString("productReply") != null) {
						if (!jsonObject.getString("productReply").equals("null")) {// 非空时获取第一条评论数据
							JSONObject replyJSONObject = new JSONObject(
									jsonObject.getString("productReply"));
							replayInfo
									.setReplyContent((!replyJSONObject
											.isNull("replyContent")) ? replyJSONObject
											.getString("replyContent") : null);

							// The "0" default matches the check in initData, so no comment time is
							// shown.
							replayInfo.setCreateTime((replyJSONObject
									.isNull("createTime")) ? "0" : replyJSONObject
									.getString("createTime"));
						}
					}
				}

			} catch (JSONException e) {
				// Fields set before the failing key keep their values. If id was already set, the
				// Handler still calls initData.
				e.printStackTrace();
				Toast.makeText(this, R.string.jsonerror, Toast.LENGTH_SHORT).show();
			}
		// The product case falls through to here, and this case only breaks.
		default:
			break;
		}
	}

	/**
	 * 获取产品信息的线程
	 * 
	 */
	class GetProductInfoThread implements Runnable {
		@Override
		public void run() {
			try {
				// The request carries HttpUtil's md5 value and the product id as query parameters.
				String path = HttpUtil.Host + "product/queryByProductId.json?md5="
						+ HttpUtil.md5 + "&id=" + id;
				String jsonString = HttpUtil.getRequest(path);
				if (jsonString != null) {
					// A "timeout" reply, a null reply and any exception all become a TIMEOUT
					// message, so each shows the same toast.
					if (jsonString.equals("timeout")) {
						myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT,
								jsonString));
					} else {
						myHandler.sendMessage(myHandler.obtainMessage(
								GETPRODUCTINFO, jsonString));
					}
				} else {
					myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT, jsonString));
				}
			} catch (Exception e) {
				myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT));
			}
		}
	}

	/**
	 * 监听器
	 *
	 */
	class MyOnClickListener implements OnClickListener {
		private String[] paths;
		private int index;

		public MyOnClickListener(String[] paths, int index) {
			this.paths = paths;
			this.index = index;
		}

		@Override
		public void onClick(View v) {
			// Opens the image browser with the whole path array, starting at the tapped position.
			ImageUtil.imageBrower(index, paths, MaterialDetailActivity.this);
		}
	}

	class MyImageLoadingListener implements ImageLoadingListener {
		private ImageView imgPhoto;
		/**
		 * size is the number of pixels taken off the screen width. length is the number of list
		 * photos, or -1 for the head image.
		 */
		private int size;
		private int length;

		public MyImageLoadingListener(ImageView imgPhoto, int size,
				int length) {
			this.imgPhoto = imgPhoto;
			this.size = size;
			this.length = length;
		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {

		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
			// 图片尚未导入时才计入完成数量
			if (imgPhoto.getDrawable() == null) {
				loaderImageNum++;
				if (loaderImageNum == length) {
					myAdapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			// The empty-drawable check stops a repeated callback from resizing a view that already
			// shows an image.
			if (imgPhoto.getDrawable() == null) {
				ViewGroup.LayoutParams para = imgPhoto.getLayoutParams();
				// 获得图片的宽高
				int width = loadedImage.getWidth();
				int height = loadedImage.getHeight();
				int newWidth = scWidth - size;
				// Height follows the width ratio, rounded to two decimals. Example: screen 720,
				// size 20, bitmap 1000×800 gives width 700, ratio 0.70, height 560.
				BigDecimal bigDecimal = new BigDecimal(newWidth).divide(
						new BigDecimal(width), 2, BigDecimal.ROUND_HALF_UP);// 四舍五入
				// 修改imgPhoto宽高
				if (para == null) {
					// A fresh params object is used when the view has none yet.
					para = new ViewPager.LayoutParams();
				}
				para.width = newWidth;
				para.height = bigDecimal.multiply(new BigDecimal(height))
						.intValue();

				// FIT_XY stretches the bitmap to exactly the computed box, so the two-decimal
				// ratio decides the final aspect.
				imgPhoto.setScaleType(ImageView.ScaleType.FIT_XY);
				imgPhoto.setLayoutParams(para);
				imgPhoto.setImageBitmap(loadedImage);

				// Only list photos add to the count here. Unlike the failure path, no comparison
				// with length is made.
				if (length != -1) {// 判断不是商品首图
					loaderImageNum++;
				}
				// The head image load starts in initData before the adapter is created, so the
				// adapter may still be null here.
				if (myAdapter != null) {
					myAdapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {

		}
	}

	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case GETPRODUCTINFO:// 获取产品信息
				String data = (String) msg.obj;
				jsonDecode(data, GETPRODUCTINFO);
				// The bean always exists; it holds a product only when jsonDecode read one, so a reply
				// it could not read shows only the json error toast.
				if (baoBeiInfo.getId() != null) {
					initData();
				}
				break;
			case TIMEOUT:
				Toast.makeText(MaterialDetailActivity.this, R.string.timeout,
						Toast.LENGTH_SHORT).show();
				break;
			case AUTOROLL:
				// Each tick recomputes the remaining time from the current clock. The returned
				// seconds are not needed after the first schedule.
				Date newDate = new Date();
				nowDateLong = newDate.getTime();
				calculation(nowDateLong, endTimeLong);
				break;
			default:
				break;
			}
		}
	}

	class MyAdapter extends BaseAdapter {
		private String[] imagespath;
		/**
		 * The cache has one slot per image path, filled on the first getView for that position.
		 */
		private View[] views;// 每张图片的行只建一次
		private LayoutInflater listContainer;

		public MyAdapter(String[] imagespath) {
			this.imagespath = imagespath;
			views = new View[imagespath.length];
			listContainer = LayoutInflater.from(MaterialDetailActivity.this);
		}

		@Override
		public int getCount() {
			// One row per path; the split in initData decides the count.
			return imagespath.length;
		}

		@Override
		public Object getItem(int position) {
			// The list reads rows only through getView, so no item object or id is supplied.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A refresh after a load measures and lays out the rows already built, so it starts no
			// new load and does not refresh again.
			if (views[position] != null) {
				return views[position];
			}
			// 获取对应的布局
			View view = listContainer.inflate(R.layout.listview_photo, null);
			MaterialDetailActivity.ViewHolder viewHolder = new MaterialDetailActivity.ViewHolder();
			// 获取viewHolder里面的控件
			viewHolder.imgPhoto = (ImageView) view.findViewById(R.id.imgPhoto);

			// Rows are 20 px narrower than the screen. Each listener gets the total path count so
			// the last load can trigger a refresh.
			ImageLoader.getInstance().loadImage(HttpUtil.imgHost + imagespath[position],
					new MyImageLoadingListener(viewHolder.imgPhoto, 20,
							imagespath.length));

			// 监听器
			viewHolder.imgPhoto.setOnClickListener(new MyOnClickListener(imagespath,
					position));
			// The row is stored before returning, so later getView calls for this position reuse
			// it instead of inflating and loading again.
			views[position] = view;
			return view;
		}
	}

	class ViewHolder {
		// 控件
		ImageView imgPhoto;
	}
}
