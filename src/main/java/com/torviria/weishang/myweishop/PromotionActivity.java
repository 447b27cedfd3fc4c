/*
 * Lets the user give a product, received in the intent extra "baoBeiInfo", a promotional price
 * plus start and end hours, and saves them to the server. init wires the views; initData fills
 * them from the product and calls formatTime for each end, which sets starTime, endTime and the
 * picker indices. A time row records in timeIndex which end is edited and opens SelectTimeView,
 * which reports back through retuenDate. Completing runs verify, then EditProductThread posts the
 * fields off the main thread and MyHandler passes the reply to jsonDecode, which on success
 * returns the updated product and finishes.
 */
package com.torviria.weishang.myweishop;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.BaoBeiInfo;
import com.torviria.weishang.bean.UserInfo;
import com.torviria.weishang.common.Constans;
import com.torviria.weishang.common.SelectTimeView;
import com.torviria.weishang.common.SelectTimeView.RetuenDate;
import com.torviria.weishang.common.ToolsUtil;
import com.torviria.weishang.net.HttpUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 促销
 */
public class PromotionActivity extends Activity implements RetuenDate{
	private TextView imgReturn;
	private ImageView imgHead;
	private TextView txtOldPrice;
	private TextView txtPrice;
	private TextView txtStarDay;
	private TextView txtStarMonth;
	private TextView txtStarTime;
	private TextView txtEndDay;
	private TextView txtEndMonth;
	private TextView txtEndTime;
	private TextView txtComplete;// 完成按钮
	private SelectTimeView selectTimeView;// 选择时间
	private RelativeLayout selectTimeViewLayout;
	private LinearLayout starLayout;// 选择开始
	private LinearLayout endLayout;// 选择结束
	private BaoBeiInfo baobeiInfo;
	private ProgressDialog pd;
	private MyHandler myHandler;
	/**
	 * Sunday first, so formatTime indexes it with Calendar.DAY_OF_WEEK minus one.
	 */
	private String[] weekDayNames = { "日", "一", "二", "三", "四", "五", "六" };
	/**
	 * Set by the start or end row before the picker opens; retuenDate passes it to formatTime to
	 * pick which labels and fields the chosen time updates.
	 */
	private int timeIndex=-1;//选择时间区分 0开始，1结束
	/**
	 * Price sent to the server and written back into the product; set on focus loss and again by
	 * verify.
	 */
	private String inputPrice;
	/**
	 * Epoch milliseconds, written by formatTime and read by verify and by the upload thread.
	 */
	private long starTime;// 促销开始时间
	private long endTime;// 促销结束时间
	// 当前日期索引
	private int starDayIndex=0;		// 开始时间
	/**
	 * Day indices count days from today (0 is today); formatTime fills hour indices with the hour
	 * of day. They make the picker open at the time already shown.
	 */
	private int starHoursIndex=0;
	private int endDayIndex=0;			//结束时间
	private int endHoursIndex=0;

	/**
	 * init must run before initData, since initData writes into views that init looks up.
	 * MyHandler is built here on the main thread, so its messages are handled there.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_promotion);
		baobeiInfo = new BaoBeiInfo();
		myHandler = new MyHandler();
		init();
		initData();
	}
	
	@SuppressLint("SimpleDateFormat")
	private void init(){
		imgReturn = (TextView) findViewById(R.id.imgReturn);
		// Finishes without setResult, so the caller gets no updated product.
		imgReturn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.anim_infromleft, R.anim.anim_outtoright);
			}
		});
		imgHead = (ImageView) findViewById(R.id.imgHead);
		txtOldPrice = (TextView) findViewById(R.id.txtOldPrice);
		txtPrice = (TextView) findViewById(R.id.txtPrice);
		txtPrice.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// When the field loses focus, the price is shown with two decimals, e.g. "5"
				// becomes "5.00", "5.5" becomes "5.50" and "." becomes "0.00".
				if ((v.getId() == R.id.txtPrice)&& (!hasFocus)) {
					String price = txtPrice.getText().toString().trim();
					if (price.length()>0) {
						// A leading "0" lets a lone dot read as zero.
						BigDecimal bigPrice = new BigDecimal("0" + price);
						DecimalFormat fnum = new DecimalFormat("##0.00");
						String formattedPrice = fnum.format(bigPrice);
						txtPrice.setText(formattedPrice);
						inputPrice = formattedPrice;
					}
				}
			}
		});
		txtPrice.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if ((s != null) && (s.toString().trim().length() > 0)) {
					// A leading "0" lets a lone dot, the start of a price such as ".5", read as zero.
					BigDecimal bigDecimal = new BigDecimal("0" + s.toString().trim());
					// A value above the cap is replaced by the cap, e.g. 1000000000 becomes
					// 999999999.99; the setText reruns this watcher, which then finds the value in
					// range.
					if (bigDecimal.compareTo(new BigDecimal("999999999.99")) > 0) {
						txtPrice.setText("999999999.99");
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String temp = s.toString();
				int posDot = temp.indexOf(".");
				// Only a dot after at least one character is checked. For "12.345" the dot is at 2
				// and three digits follow, so index 5 is deleted, giving "12.34"; the deletion
				// reruns the watcher, which then stops.
				if (posDot > 0) {
					if (temp.length() - posDot - 1 > 2) {
						s.delete(posDot + 3, posDot + 4);
					}
				}
			}
		});
		txtStarDay = (TextView) findViewById(R.id.txtStarDay);
		txtStarMonth = (TextView) findViewById(R.id.txtStarMonth);
		txtStarTime = (TextView) findViewById(R.id.txtStarTime);
		txtEndDay = (TextView) findViewById(R.id.txtEndDay);
		txtEndMonth = (TextView) findViewById(R.id.txtEndMonth);
		txtEndTime = (TextView) findViewById(R.id.txtEndTime);
		txtComplete = (TextView) findViewById(R.id.txtComplete);
		selectTimeView = (SelectTimeView) findViewById(R.id.selectTimeView);
		selectTimeView.setCallFunc(this);
		starLayout = (LinearLayout) findViewById(R.id.starLayout);
		// timeIndex must be set before open so retuenDate knows which time to update.
		starLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				timeIndex=0;
				selectTimeViewLayout.setVisibility(View.VISIBLE);
				selectTimeView.open(starDayIndex,starHoursIndex);
			}
		});
		endLayout = (LinearLayout) findViewById(R.id.endLayout);
		endLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				timeIndex=1;
				selectTimeViewLayout.setVisibility(View.VISIBLE);
				selectTimeView.open(endDayIndex,endHoursIndex);
			}
		});
		selectTimeViewLayout = (RelativeLayout) findViewById(R.id.selectTimeViewLayout);
		// A click on the overlay hides the picker without calling retuenDate, so the shown time
		// and indices stay as they were.
		selectTimeViewLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTimeViewLayout.setVisibility(View.GONE);
			}
		});
		txtComplete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (verify()) {
					pd= ProgressDialog.show(PromotionActivity.this, null, "正在修改，请稍后……");
					new Thread(new EditProductThread()).start();
				}
			}
		});
	}
	
	/**
	 * A missing promotion shows an empty price, and missing times become 0, which formatTime
	 * treats as unset. Stored times are parsed as epoch milliseconds; the locals only carry them
	 * into formatTime, which sets the fields of the same name.
	 */
	private void initData(){
		Intent intent=getIntent();
		// 返回空验证
		baobeiInfo=intent.getSerializableExtra("baoBeiInfo")==null?null:(BaoBeiInfo)intent.getSerializableExtra("baoBeiInfo");
		// 加载图片
		ImageLoader.getInstance().displayImage(HttpUtil.imgHost+baobeiInfo.getFacadeImage(),imgHead);
		txtOldPrice.setText(baobeiInfo.getProductPrice());
		String price="";
		if (baobeiInfo.getPromotion()==null) {
			price="";
		}else {
			price=baobeiInfo.getPromotion();
		}
		txtPrice.setText(price);
		// 促销开始时间
		long starTime;
		if (baobeiInfo.getStartTime()==null) {
			starTime=0;
		}else {
			starTime=Long.valueOf(baobeiInfo.getStartTime());
		}
		// 促销结束时间
		long endTime;
		if (baobeiInfo.getEndTime()==null) {
			endTime=0;
		}else {
			endTime=Long.valueOf(baobeiInfo.getEndTime());
		}
		formatTime(starTime,0);
		formatTime(endTime,1);
	}
	
	/**
	 * Shows a time on the start (index 0) or end (index 1) labels, stores it, and sets that side's
	 * indices if both are still 0. A time of 0 means unset: at 14:37 the start becomes today 14:00
	 * with indices 0/14, the end tomorrow 14:00 with indices 1/14. Any other index changes
	 * nothing.
	 */
	@SuppressLint("SimpleDateFormat")
	private void formatTime(long time,int index)
	{
		Date date=new Date();
		Calendar calendar = Calendar.getInstance();
		// 如果为空，开始默认为当前整点，结束默认为明天同一整点
		if (time==0) {
			SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日");
			calendar.setTime(date);
			// 把分、秒和毫秒置0
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			String monthString;
			String weekString;
			int dayOfWeek;
			String timeString;
			if (index==0) {
				monthString=sdf.format(calendar.getTime());
				dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
				// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes
				// weekDayNames, which starts at Sunday.
				weekString = "星期" + weekDayNames[dayOfWeek - 1];
				int hours = calendar.get(Calendar.HOUR_OF_DAY);
				timeString=hours+"时";
				txtStarDay.setText(weekString);
				txtStarMonth.setText(monthString);
				txtStarTime.setText(timeString);
				starTime=calendar.getTimeInMillis();
				if ((starDayIndex==0)&&starHoursIndex==0) {
					starDayIndex=0;
					starHoursIndex=hours;
				}
			}else if (index==1) {
				calendar.add(Calendar.DAY_OF_YEAR,1);
				monthString=sdf.format(calendar.getTime());
				dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
				weekString = "星期" + weekDayNames[dayOfWeek - 1];
				int hours = calendar.get(Calendar.HOUR_OF_DAY);
				timeString=hours+"时";
				txtEndDay.setText(weekString);
				txtEndMonth.setText(monthString);
				txtEndTime.setText(timeString);
				endTime=calendar.getTimeInMillis();
				if ((endDayIndex==0)&&endHoursIndex==0) {
					endDayIndex=1;
					endHoursIndex=hours;
				}
			}
		}else{
			calendar.setTime(new Date(time));
			SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日");
			String monthString=sdf.format(calendar.getTime());
			int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
			String weekString = "星期" + weekDayNames[dayOfWeek - 1];
			int hours = calendar.get(Calendar.HOUR_OF_DAY);
			// 计算时间索引
			Calendar calendar2=Calendar.getInstance();
			calendar2.setTime(date);
			// Today's midnight, so the division below counts days from the start of today rather
			// than from now.
			calendar2.set(Calendar.HOUR_OF_DAY, 0);
			calendar2.set(Calendar.SECOND, 0);
			calendar2.set(Calendar.MINUTE, 0);
			calendar2.set(Calendar.MILLISECOND, 0);
			long nowTime=calendar2.getTimeInMillis();
			// Division truncates toward zero: tomorrow 15:00 is 39 hours past today's midnight and
			// gives 1, late yesterday gives 0, and earlier days give negatives that the clamp
			// raises to 0.
			long days=(time-nowTime)/86400000;//86400000为毫秒数除以86400000即可换算成天数
			if (index==0) {
				txtStarDay.setText(weekString);
				txtStarMonth.setText(monthString);
				txtStarTime.setText(hours+"时");
				starTime=calendar.getTimeInMillis();
				// The indices are taken from the stored time only on the first call. Later picks
				// overwrite them in retuenDate. A stored day outside the picker's ten days (a past
				// promotion) opens the picker at the nearest day it shows.
				if (starDayIndex==0&&starHoursIndex==0) {
					starDayIndex=(int)Math.max(0, Math.min(9, days));
					starHoursIndex = hours;
				}
			}else if (index==1) {
				txtEndDay.setText(weekString);
				txtEndMonth.setText(monthString);
				txtEndTime.setText(hours+"时");
				endTime=calendar.getTimeInMillis();
				if (endDayIndex==0&&endHoursIndex==0) {
					endDayIndex=(int)Math.max(0, Math.min(9, days));
					endHoursIndex = hours;
				}
			}
		}
	}
	
	/**
	 * On a press, hides the keyboard of the focused view when ToolsUtil.isShouldHideInput returns
	 * true, then dispatches normally. Other actions go to the window first and fall back to
	 * onTouchEvent when no view takes them.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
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

	/* 返回时间 */
	@Override
	public void retuenDate(Long day,int dayIndex, String hours,int hoursIndex) {
		// Combines the picked day in milliseconds with the hour string, minutes and seconds
		// zeroed; hours must parse as an integer or Integer.valueOf throws. formatTime runs before
		// the indices are saved, so any it derives are replaced by the picker's own.
		Calendar calendar=Calendar.getInstance();
		calendar.setTimeInMillis(day);
		calendar.set(Calendar.HOUR_OF_DAY,Integer.valueOf(hours));
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND,0);
		formatTime(calendar.getTimeInMillis(),timeIndex);
		// 赋值时间索引
		if (timeIndex == 0) {
			starDayIndex = dayIndex;
			starHoursIndex = hoursIndex;
		} else if (timeIndex == 1) {
			endDayIndex = dayIndex;
			endHoursIndex = hoursIndex;
		}
		this.selectTimeViewLayout.setVisibility(View.GONE);
	}
	
	/************************ 线程 *********************/
	class EditProductThread implements Runnable {
		/**
		 * Reads inputPrice, starTime and endTime as verify and formatTime left them;
		 * isPreferential is always sent as "T".
		 */
		@Override
		public void run() {
			try {
				String path = HttpUtil.Host+ "product/updateProduct.json";
				Map<String, String> rawParams = new HashMap<String, String>();
				rawParams.put("userId", UserInfo.userId);
				rawParams.put("id", baobeiInfo.getId());
				rawParams.put("md5", HttpUtil.md5);
				rawParams.put("promotion", inputPrice);
				rawParams.put("isPreferential", "T");
				rawParams.put("endTime", String.valueOf(endTime));
				rawParams.put("startTime", String.valueOf(starTime));
				String jsonString = HttpUtil.postRequest(path, rawParams);
				// A null reply or the literal "timeout" counts as a network failure, as does any
				// exception; any other string is passed on as the server reply.
				if (jsonString != null) {
					if (jsonString.equals("timeout")) {
						myHandler.sendMessage(myHandler.obtainMessage(MyHandler.NETWORK_WRONG,jsonString));
					} else {
						myHandler.sendMessage(myHandler.obtainMessage(MyHandler.SERVER_BACK,jsonString));
					}
				} else {
					myHandler.sendMessage(myHandler.obtainMessage(MyHandler.NETWORK_WRONG));
				}
			} catch (Exception e) {
				myHandler.sendMessage(myHandler.obtainMessage(MyHandler.NETWORK_WRONG));
			}
		}
	}

	/**
	 * Both outcomes dismiss the dialog shown by the complete button. SERVER_BACK decodes the reply
	 * first, which may finish the activity; NETWORK_WRONG shows R.string.timeout and the screen
	 * stays open.
	 */
	@SuppressLint("HandlerLeak")
	class MyHandler extends Handler {
		public final static int SERVER_BACK = 1010;
		public final static int NETWORK_WRONG = 4001;
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SERVER_BACK:
				String jsonString = (String) msg.obj;
				if (jsonString != null) {
					jsonDecode(jsonString);
				}
				// 取消
				if (pd.isShowing()) {
					pd.dismiss();
				}
				break;
			case NETWORK_WRONG:
				if (pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(PromotionActivity.this,R.string.timeout, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * 解析json
	 * @param jsonString
	 */
	private void jsonDecode(String jsonString) {
		// The server's message is shown whatever the status. Only "successful" copies the sent
		// values into the product and returns it with Constans.RETURNSHOPMANAGE_CODE. A reply that
		// is not JSON or lacks message or status raises JSONException, which is only logged.
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			// 提示信息
			String message = jsonObject.getString("message");
			Toast.makeText(PromotionActivity.this, message, Toast.LENGTH_SHORT).show();
			// 进行状态判断
			if (jsonObject.getString("status").equals("successful")) {
				baobeiInfo.setPromotion(inputPrice);
				baobeiInfo.setEndTime(String.valueOf(endTime));
				baobeiInfo.setStartTime(String.valueOf(starTime));
				baobeiInfo.setIsPreferential("T");
				
				Intent intent=new Intent();
				Bundle bundle=new Bundle();
				bundle.putSerializable("baoBeiInfo", baobeiInfo);
				intent.putExtras(bundle);
				setResult(Constans.RETURNSHOPMANAGE_CODE,intent);
				finish();
				overridePendingTransition(R.anim.anim_infromleft,R.anim.anim_outtoright);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 验证数据
	 * @return 是否通过验证
	 */
	private boolean verify() {
		// Checks run in order and only the first failure shows its hint: price present, price not
		// zero and below the original price, both times set, start strictly before end. With an
		// original price of "20.00", "20" fails the price check. inputPrice is set even when a
		// later check fails.
		boolean isValid = false;
		if ((txtPrice.getText() != null)&& txtPrice.getText().length()>0) {
			inputPrice = txtPrice.getText().toString();
			// A lone dot reads as zero and is refused below.
			double price = Double.valueOf("0" + inputPrice);
			if ((price != 0)&& (!(price >= Double.valueOf(baobeiInfo.getProductPrice())))) {
				if ((starTime != 0)&& (endTime != 0)) {
					if (starTime >= endTime) {
						Toast.makeText(this,R.string.promotion_timeerror_hint, Toast.LENGTH_SHORT).show();
					} else {
						isValid = true;
					}
				} else {
					Toast.makeText(this,R.string.promotion_time_hint, Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this,R.string.promotion_price_hint2, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this,R.string.promotion_price_hint, Toast.LENGTH_SHORT).show();
		}
		return isValid;
	}
}
