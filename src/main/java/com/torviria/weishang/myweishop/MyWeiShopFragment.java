/*
 * Shows the signed-in user's shop page: name and avatar, entry rows that open other screens, a
 * logout button and two red-dot badges. In onCreateView the fragment reads the app version and the
 * last-visited business-zone time, then starts a background thread that asks the server whether
 * new business-zone posts or a new app version exist. Both network threads report only through the
 * Handler created on the main thread; it turns results into badge changes, a timeout toast, or a
 * full logout. Returning from the business zone stamps the current time in preferences and hides
 * its badge.
 */
package com.torviria.weishang.myweishop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.UserInfo;
import com.torviria.weishang.common.ToolsUtil;
import com.torviria.weishang.login.LoginActivity;
import com.torviria.weishang.main.MyApplication;
import com.torviria.weishang.myweishop.businesszone.BusinessZoneActivity;
import com.torviria.weishang.net.HttpUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the signed-in user's shop page. The context is the hosting Activity, taken again in
 * onCreateView, and is cast to Activity for transitions and finish().
 */
public class MyWeiShopFragment extends Fragment {

	private View view = null;

	private Context context = null;
	/**
	 * Message codes (LOGINOUT_CODE, TIMEOUT, CHECKUPDATE_CODE) are values of msg.what sent to
	 * MyHandler.
	 */
	private final int LOGINOUT_CODE = 2001;
	private final int TIMEOUT = 4001;
	private final int CHECKUPDATE_CODE = 2002;
	/**
	 * Shares its value with CHECKUPDATE_CODE, but is only used as an activity request code in
	 * startActivityForResult and onActivityResult, never as a Handler message.
	 */
	private final int TOBUSINESSZONE = 2002;

	private ImageView imgMyLogo;
	private TextView txtMyName;
	private Button btnOutLogin;
	private ImageView imgNewSys;
	private ImageView imgNewBZ;
	private LinearLayout aboutMyLayout;

	// 商铺信息
	private RelativeLayout myLayout;
	private RelativeLayout shopManagementLayout;
	private RelativeLayout addMaterialLayout;
	private LinearLayout sysSettingsLayout;

	private MyApplication myApplication;

	private DisplayImageOptions options;

	private boolean isNewDynamic = false;

	private boolean isNewVersion = false;

	private MyHandler myHandler;

	/**
	 * Kept at 11.0 when getVersionName throws; otherwise the numeric versionName.
	 */
	private double clientVersion = 11.0d;

	/**
	 * Formatted as yyyy-MM-dd HH:mm:ss, matching what onActivityResult writes, and sent
	 * URL-encoded as dynamicDate.
	 */
	private String lastTime;

	public MyWeiShopFragment() {
	}

	public MyWeiShopFragment(Context ctx) {
		// Overwritten by getActivity() in onCreateView, so this value only matters before the view
		// exists.
		this.context = ctx;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		view = inflater.inflate(R.layout.fragment_myweishop, container, false);
		// A new instance of its own, used here only to call outLogin.
		myApplication = new MyApplication();
		// Avatar options: RGB_565 bitmaps, cached in memory and on disc, view cleared before each
		// load, corners rounded with radius 5.
		options = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
				.cacheOnDisc(true).resetViewBeforeLoading(true)
				.displayer(new RoundedBitmapDisplayer(5)).build();
		// Created on the main thread, so handleMessage runs there and may touch views; the worker
		// threads must exist after this.
		myHandler = new MyHandler();
		try {
			// Failure here is swallowed and leaves the default clientVersion.
			getVersionName();
		} catch (Exception e) {
			e.printStackTrace();
		}
		SharedPreferences preferences = context.getSharedPreferences("weishang",
				Context.MODE_PRIVATE);
		lastTime = preferences.getString("lasttimeBusinessZone",
				"2014-01-01 00:00:00");
		// The thread can start before init() because its result arrives as a message, which the
		// main thread only processes after onCreateView (and init) returns, so imgNewBZ and
		// imgNewSys are set by then.
		new Thread(new CheckUpdateThread()).start();
		init();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so name and avatar are re-read from the UserInfo statics after
		// returning from another screen.
		initData();
	}

	private void init() {
		imgMyLogo = (ImageView) view.findViewById(R.id.imgMyLogo);
		txtMyName = (TextView) view.findViewById(R.id.txtMyName);
		btnOutLogin = (Button) view.findViewById(R.id.btnOutLogin);
		imgNewSys = (ImageView) view.findViewById(R.id.imgNewSys);
		imgNewBZ = (ImageView) view.findViewById(R.id.imgNewBZ);
		aboutMyLayout = (LinearLayout) view.findViewById(R.id.aboutMyLayout);

		// 商铺信息
		myLayout = (RelativeLayout) view.findViewById(R.id.myLayout);
		shopManagementLayout = (RelativeLayout) view
				.findViewById(R.id.shopManagementLayout);
		addMaterialLayout = (RelativeLayout) view
				.findViewById(R.id.addMaterialLayout);
		sysSettingsLayout = (LinearLayout) view
				.findViewById(R.id.sysSettingsLayout);

		btnOutLogin.setOnClickListener(new MyShopOnClickListener());
		myLayout.setOnClickListener(new MyShopOnClickListener());
		addMaterialLayout.setOnClickListener(new MyShopOnClickListener());
		shopManagementLayout.setOnClickListener(new MyShopOnClickListener());
		sysSettingsLayout.setOnClickListener(new MyShopOnClickListener());
		aboutMyLayout.setOnClickListener(new MyShopOnClickListener());
	}

	// 初始化数据
	private void initData() {
		txtMyName.setText(UserInfo.userRealName);
		// The image URL is HttpUtil.imgHost with UserInfo.userImage appended directly.
		ImageLoader.getInstance().displayImage(
				HttpUtil.imgHost + UserInfo.userImage, imgMyLogo, options);
	}

	private void getVersionName() throws Exception {
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packInfo = packageManager.getPackageInfo(
				context.getPackageName(), 0);
		// Double.valueOf needs a plain number: "1.2" gives 1.2, while "1.2.3" throws
		// NumberFormatException.
		clientVersion = Double.valueOf(packInfo.versionName);
	}

	// 退出登录按钮处理
	class MyOnClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Network calls run off the main thread; the result comes back through myHandler.
			new Thread(new LoginOutThread()).start();
		}
	}

	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String json;
			JSONObject jsonObject;
			switch (msg.what) {
			case LOGINOUT_CODE:
				// The JSON body sent with LOGINOUT_CODE is ignored; any non-timeout reply logs the
				// user out locally, opens LoginActivity and finishes the host activity.
				myApplication.outLogin(context);
				Intent intent = new Intent(context, LoginActivity.class);
				context.startActivity(intent);
				((Activity) context).overridePendingTransition(
						R.anim.anim_infrombottom, R.anim.anim_old);
				((Activity) context).finish();
				break;
			case CHECKUPDATE_CODE:
				json = (String) msg.obj;
				try {
					jsonObject = new JSONObject(json);
					// A missing or null key counts as false; a value that is not a boolean raises
					// JSONException and shows the JSON error toast without changing the badges.
					isNewDynamic = jsonObject.isNull("dynamic") ? false
							: jsonObject.getBoolean("dynamic");
					isNewVersion = jsonObject.isNull("version") ? false
							: jsonObject.getBoolean("version");
					setRedPoint();
				} catch (JSONException e) {
					Toast.makeText(context, R.string.jsonerror,
							Toast.LENGTH_SHORT).show();
				}
				break;
			case TIMEOUT:
				Toast.makeText(context, R.string.timeout, Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	}

	class MyShopOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Clicks for which ToolsUtil.isFastDoubleClick returns true are ignored entirely.
			if (!ToolsUtil.isFastDoubleClick()) {
				Intent intent = new Intent();
				switch (v.getId()) {
				case R.id.myLayout:
					intent.setClass(context, PersonalInfoActivity.class);
					startActivity(intent);
					((Activity) context).overridePendingTransition(
							R.anim.anim_infromright, R.anim.anim_outtoleft);
					break;
				case R.id.aboutMyLayout:
					intent.setClass(context, BusinessZoneActivity.class);
					// Started for a result so that onActivityResult can record the visit time.
					startActivityForResult(intent, TOBUSINESSZONE);
					((Activity) context).overridePendingTransition(
							R.anim.anim_infromright, R.anim.anim_outtoleft);
					break;
				case R.id.addMaterialLayout:
					intent.setClass(context, AddMaterialActivity.class);
					startActivity(intent);
					((Activity) context).overridePendingTransition(
							R.anim.anim_infromright, R.anim.anim_outtoleft);
					break;
				case R.id.shopManagementLayout:
					intent.setClass(context, ShopManageActivity.class);
					startActivity(intent);
					((Activity) context).overridePendingTransition(
							R.anim.anim_infromright, R.anim.anim_outtoleft);
					break;
				case R.id.sysSettingsLayout:
					intent.setClass(context, SysSetActivity.class);
					// Passes the badge state and parsed version so the settings screen needs no
					// second check.
					intent.putExtra("isNewVersion", isNewVersion);
					intent.putExtra("clientVersion", clientVersion);
					startActivity(intent);
					((Activity) context).overridePendingTransition(
							R.anim.anim_infromright, R.anim.anim_outtoleft);
					break;
				case R.id.btnOutLogin:
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(R.string.hint);
					builder.setMessage(R.string.outhint);
					// The button labelled cancel is the positive one and only dismisses; the one
					// labelled confirm is the negative button and starts the logout thread.
					builder.setPositiveButton(R.string.cancel, null);
					builder.setNegativeButton(R.string.confirm,
							new MyOnClickListener());
					builder.show();
					break;
				default:
					break;
				}
			}
		}
	}

	// 登出线程
	class LoginOutThread implements Runnable {

		@Override
		public void run() {
			try {
				String path = HttpUtil.Host + "userLoginOut.json";
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("md5", HttpUtil.md5);
				map.put("userId", UserInfo.userId);
				String json = HttpUtil.getRequest(path, map);
				// A null reply, the literal "timeout", or any exception all end as the same
				// TIMEOUT toast.
				if (json != null) {
					if (json.equals("timeout")) {
						myHandler.sendMessage(myHandler
								.obtainMessage(TIMEOUT));
					} else {
						myHandler.sendMessage(myHandler.obtainMessage(
								LOGINOUT_CODE, json));
					}
				} else {
					myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT));
				}
			} catch (Exception e) {
				myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT));
			}
		}
	}

	// 检查更新
	class CheckUpdateThread implements Runnable {

		@Override
		public void run() {
			try {
				String path = HttpUtil.Host + "checkPutUpIsUpdate.json";
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("md5", HttpUtil.md5);
				map.put("userId", UserInfo.userId);
				map.put("dynamicDate", URLEncoder.encode(lastTime, "UTF-8"));
				// Sent as the double's text plus a suffix, for example 1.2 becomes
				// "1.2_FOR_ANDROID" and the default becomes "11.0_FOR_ANDROID".
				map.put("versionId", clientVersion + "_FOR_ANDROID");
				String json = HttpUtil.getRequest(path, map);
				if (json != null) {
					if (json.equals("timeout")) {
						myHandler.sendMessage(myHandler
								.obtainMessage(TIMEOUT));
					} else {
						myHandler.sendMessage(myHandler.obtainMessage(
								CHECKUPDATE_CODE, json));
					}
				} else {
					myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT));
				}
			} catch (Exception e) {
				myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT));
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode and data are not checked, so any return from BusinessZoneActivity counts as a
		// visit.
		if (requestCode == TOBUSINESSZONE) {
			// 更新商圈动态时间
			Date date = new Date();
			SharedPreferences preferences = context.getSharedPreferences(
					"weishang", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			SimpleDateFormat sf = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			// Written under the same key and format that onCreateView reads, so the next check
			// asks for posts newer than this moment.
			String lastTime = sf.format(date);
			editor.putString("lasttimeBusinessZone", lastTime);
			editor.commit();
			isNewDynamic = false;
			setRedPoint();
		}
	}

	/**
	 * Maps each flag to VISIBLE or GONE; GONE also frees the badge's layout space.
	 */
	private void setRedPoint() {
		if (isNewDynamic) {
			imgNewBZ.setVisibility(View.VISIBLE);
		} else {
			imgNewBZ.setVisibility(View.GONE);
		}
		if (isNewVersion) {
			imgNewSys.setVisibility(View.VISIBLE);
		} else {
			imgNewSys.setVisibility(View.GONE);
		}
	}
}
