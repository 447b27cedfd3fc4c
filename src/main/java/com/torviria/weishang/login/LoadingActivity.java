/*
 * Startup screen that starts three tasks at once: it registers for push, opens the database on a
 * worker thread and fetches the server version. The version reply decides between an update dialog
 * (download, signature check, install) and the login path. On the login path the buttons are wired
 * and, if a user id is already known, an automatic login runs on another thread; otherwise the
 * login and register buttons are shown. Every worker reports to MyHandler on the main thread. A
 * login reply that arrives before database setup has finished is held in loginResult and replayed
 * when INITOVER arrives.
 */
package com.torviria.weishang.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.UserInfo;
import com.torviria.weishang.db.ToDoDatabaseHelper;
import com.torviria.weishang.main.MainActivity;
import com.torviria.weishang.main.MyApplication;
import com.torviria.weishang.net.HttpUtil;
import com.igexin.sdk.PushManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此类描述的是：程序启动后的第一个界面
 */
public class LoadingActivity extends Activity {
	/**
	 * A fresh instance created in onCreate, used here only for setUserInfo and setNeedUpdate.
	 */
	private MyApplication myApplication;

	/**
	 * Codes handled by MyHandler's switch; each value must be unique within this class.
	 */
	private final int GETSEVERVERSION = 1001;// 获取服务器版本
	private final int LOGINING = 2001;// 正在登录
	private final int TIMEOUT = 4001;// 网络延迟
	private final int SEVERVERSIONERROR = 4003;// 版本监听出错
	private final int DOWN_ERROR = 4002;// 新版本下载出错
	private final int INITOVER = 1002;// 数据库初始化完成，可以进入其他activity

	private MyHandler myHandler;
	private String message;// 保存从服务器获取到的信息
	/**
	 * clientVersion is the whole-number part of versionName; serverVersion comes from the
	 * "version" field of the version reply.
	 */
	private int serverVersion, clientVersion;// 服务器版本,客户端版本
	private Button btnLogin, btnRegister;// 登陆和注册
	/**
	 * Set by jsonDecode only when a successful login carries a non-empty user object; MyHandler
	 * uses it to choose the next screen.
	 */
	private boolean isLogin = false;;// 是否成功登陆过
	/**
	 * canjump and loginResult together hold back login processing until INITOVER has been handled,
	 * whichever of the two threads finishes first.
	 */
	private boolean canjump = false;// 初始化完成,可以跳转到其他界面
	private String loginResult;// 初始化完成前收到的登录结果

	/**
	 * 此类描述的是：程序入口 初始化推送和数据库 查找当前版本 检查服务器版本
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);

		myApplication = new MyApplication();
		myHandler = new MyHandler();
		// 初始化推送功能
		PushManager.getInstance().initialize(this.getApplicationContext());
		
		// 初始化数据库
		new Thread(new InitDataBaseThread()).start();
		
		/**
		 * 检查最新版本,并与当前版本作对比
		 */
		try {
			// If versionName cannot be parsed as a number, the exception lands in the catch below
			// and no version thread starts, so init and toLoginOrMain are not reached from this
			// path.
			getVersionName();// 获取当前版本
			// 获得服务器上的当前版本
			new Thread(new GetSeverVersionThread()).start();
		} catch (Exception e) {
			Toast.makeText(LoadingActivity.this, "获取版本异常", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 此类描述的是：初始化控件
	 */
	private void init() {
		// Must run before toLoginOrMain, which changes the visibility of these buttons; every
		// branch of MyHandler that continues to login calls the two in this order.
		btnLogin = (Button) findViewById(R.id.btnLogin);
		btnRegister = (Button) findViewById(R.id.btnRegister);

		// 登陆按钮监听
		btnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(LoadingActivity.this,
						LoginActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.anim_infrombottom,
						R.anim.anim_old);
				finish();
			}
		});
		// 注册按钮监听
		btnRegister.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(LoadingActivity.this,
						RegisterAcitivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.anim_infrombottom,
						R.anim.anim_old);
				finish();
			}
		});
	}

	/**
	 * 此类描述的是：判断跳转到主界面还是登陆界面
	 */
	private void toLoginOrMain() {
		// A known user id triggers an automatic login with the stored phone and password. The
		// buttons stay hidden until the result comes back, and a TIMEOUT shows them again.
		if (UserInfo.userId != null) {
			// 隐藏按钮(以便判断是否显示按钮)
			btnLogin.setVisibility(View.GONE);
			btnRegister.setVisibility(View.GONE);
			// 登录
			new Thread(new LoginThread()).start();
		} else {
			// 显示按钮
			btnLogin.setVisibility(View.VISIBLE);
			btnRegister.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 此类描述的是：获取当前版本
	 */
	private void getVersionName() throws Exception {
		// 获取packagemanager的实例
		PackageManager packageManager = getPackageManager();
		// getPackageName()是当前应用的包名
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),
				0);
		// Example: versionName "3.2" becomes 3.2, then 3; a non-numeric name throws
		// NumberFormatException to the caller.
		clientVersion = Double.valueOf(packInfo.versionName).intValue();
	}

	/*
	 * 版本更新，
	 */
	protected void showUpdataDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("版本升级");
		builder.setMessage(R.string.sys_update_hint);
		// 当点确定按钮时从服务器上下载 新的apk 然后安装
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				// Confirm starts the download; cancel closes the activity and the login path never
				// runs.
				downLoadApk();
			}
		});
		// 当点取消按钮时退出
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * 从服务器中下载APK
	 */
	protected void downLoadApk() {
		final ProgressDialog pd; // 进度条对话框
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在下载更新");
		pd.show();
		new Thread() {
			@Override
			public void run() {
				try {
					// Runs on this worker thread and moves pd forward as bytes arrive; returns
					// null when external storage is not mounted.
					File file = getFileFromServer(HttpUtil.DownLoadHost, pd);
					sleep(3000);
					// Installs only when the archive's package name and signatures match the
					// installed app. Otherwise the file is deleted and DOWN_ERROR closes the
					// activity.
					if (file != null && hasSameSignature(file)) {
						installApk(file);
					} else {
						if (file != null) {
							file.delete();
						}
						Message msg = new Message();
						msg.what = DOWN_ERROR;
						myHandler.sendMessage(msg);
					}
					if (pd.isShowing()) {
						pd.dismiss(); // 结束掉进度条对话框
					}
				} catch (Exception e) {
					Message msg = new Message();
					msg.what = DOWN_ERROR;
					myHandler.sendMessage(msg);
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * 
	 * @param path
	 *            下载地址
	 * @param pd
	 * @return 下载的文件，存储卡不可用时返回 null
	 * @throws Exception
	 */
	public static File getFileFromServer(String path, ProgressDialog pd)
			throws Exception {
		// 如果相等的话表示当前的sdcard挂载在手机上并且是可用的
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			// 获取到文件的大小
			pd.setMax(conn.getContentLength());
			InputStream is = conn.getInputStream();
			// Always the same file name, so each download replaces the file left by the previous
			// one.
			File file = new File(Environment.getExternalStorageDirectory(),
					"WeiShangUpdata.apk");
			FileOutputStream fos = new FileOutputStream(file);
			BufferedInputStream bis = new BufferedInputStream(is);
			byte[] buffer = new byte[1024];
			int len;
			int total = 0;
			// Copies 1024 bytes per read at most; for example, after three full reads total is
			// 3072 and the bar shows 3072 of the maximum.
			while ((len = bis.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				total += len;
				// 获取当前下载量
				pd.setProgress(total);
			}
			fos.close();
			bis.close();
			is.close();
			return file;
		} else {
			return null;
		}
	}

	/**
	 * 判断下载的apk与当前应用包名及签名是否一致
	 */
	private boolean hasSameSignature(File file) throws Exception {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(),
				PackageManager.GET_SIGNATURES);
		// getPackageArchiveInfo returns null for a file it cannot parse; that case, like one
		// without signatures, counts as a mismatch.
		if (archive == null || archive.signatures == null
				|| archive.signatures.length == 0) {
			return false;
		}
		PackageInfo installed = pm.getPackageInfo(getPackageName(),
				PackageManager.GET_SIGNATURES);
		// Arrays.equals compares the two signature arrays element by element and in order, so the
		// sets must match exactly.
		return getPackageName().equals(archive.packageName)
				&& Arrays.equals(archive.signatures, installed.signatures);
	}

	/**
	 * 安装apk
	 */
	protected void installApk(File file) {
		Intent intent = new Intent();
		// 执行动作
		intent.setAction(Intent.ACTION_VIEW);
		// 执行的数据类型
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * 此类描述的是：解析服务器请求回来的json数据
	 * 
	 * @param jsonContent
	 *            jsonString
	 * @param index
	 *            那一个json字符串
	 */
	private void jsonDecode(String jsonContent, int index) {
		JSONObject jsonObject;
		switch (index) {
		case LOGINING:
			try {
				jsonObject = new JSONObject(jsonContent);
				// message is read before the status check, so the caller's toast shows the server
				// text on both success and failure.
				message = jsonObject.getString("message");
				if (jsonObject.getString("status").equals("successful")) {
					String user = jsonObject.getString("user");
					// 判断个人信息是否完善
					String isComplete;
					// The value "not_complete" skips setUserInfo; any other value passes this
					// activity to setUserInfo after the fields below are filled.
					isComplete = jsonObject.getString("info");
					// 商铺代码(区别在不在商铺)
					UserInfo.storeId = jsonObject.isNull("storeId") ? null
							: jsonObject.getString("storeId");
					if (user != null && user.length() > 0) {
						isLogin = true;
						JSONObject user_json = new JSONObject(user);
						UserInfo.userId = user_json.isNull("userId") ? null
								: user_json.getString("userId");
						UserInfo.userImage = user_json.isNull("userImage") ? null
								: user_json.getString("userImage");
						UserInfo.userRealName = user_json.isNull("userRealName") ? null
								: user_json.getString("userRealName");
						UserInfo.userPhone = user_json.isNull("userPhone") ? null
								: user_json.getString("userPhone");
						UserInfo.userMic = user_json.isNull("userMic") ? null
								: user_json.getString("userMic");
						UserInfo.userEmail = user_json.isNull("userEmail") ? null
								: user_json.getString("userEmail");
						UserInfo.productClassTypes = user_json
								.isNull("productClassTypes") ? null : user_json
								.getString("productClassTypes");
						UserInfo.productClassTypesCH = user_json
								.isNull("productClassTypesCH") ? null
								: user_json.getString("productClassTypesCH");
						UserInfo.areas = user_json.isNull("areas") ? null
								: user_json.getString("areas");
						UserInfo.areasCH = user_json.isNull("areasCH") ? null
								: user_json.getString("areasCH");
						UserInfo.userName = user_json.isNull("userName") ? null
								: user_json.getString("userName");
						UserInfo.userAlias = user_json.isNull("userAlias") ? null
								: user_json.getString("userAlias");
						UserInfo.userSex = user_json.isNull("userSex") ? "0"
								: user_json.getString("userSex");
						UserInfo.userQQ = user_json.isNull("userQQ") ? null
								: user_json.getString("userQQ");
						UserInfo.userContent = user_json.isNull("userContent") ? null
								: user_json.getString("userContent");
						UserInfo.mood = user_json.isNull("mood") ? null
								: user_json.getString("mood");
						UserInfo.qrCode = user_json.isNull("qrCode") ? null
								: user_json.getString("qrCode");
						// The server's "status" field is stored in UserInfo.statuts.
						UserInfo.statuts = user_json.isNull("status") ? null
								: user_json.getString("status");
						if (!isComplete.equals("not_complete")) {
							myApplication.setUserInfo(LoadingActivity.this);
						}
					}
				} else {
					// A failed login opens LoginActivity and closes this screen before the handler
					// checks isLogin.
					Intent i = new Intent(LoadingActivity.this,
							LoginActivity.class);
					startActivity(i);
					overridePendingTransition(R.anim.anim_infromright,
							R.anim.anim_outtoleft);
					finish();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(LoadingActivity.this, R.string.jsonerror,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 此类描述的是：获取服务器上的当前版本
	 */
	class GetSeverVersionThread implements Runnable {
		public void run() {
			try {
				// 获取请求路径
				String path = HttpUtil.Host + "checkDataVersion.json?md5="
						+ HttpUtil.md5 + "&type=Android";
				// 发送get请求
				String jsonString = HttpUtil.getRequest(path);
				// A null reply and "timeout" both become SEVERVERSIONERROR, and that branch still
				// continues to the login path.
				if (jsonString != null) {
					if (jsonString.equals("timeout")) {
						// 提示超时
						myHandler.sendMessage(myHandler.obtainMessage(
								SEVERVERSIONERROR, jsonString));
					} else {
						// 判断服务器数据版本
						myHandler.sendMessage(myHandler.obtainMessage(
								GETSEVERVERSION, jsonString));
					}
				} else {
					// 失败
					myHandler.sendMessage(myHandler.obtainMessage(
							SEVERVERSIONERROR, jsonString));
				}
			} catch (Exception e) {
				myHandler.sendMessage(myHandler.obtainMessage(SEVERVERSIONERROR));
			}
		}

	}

	class InitDataBaseThread implements Runnable{
		public void run() {
			try 
			{
				ToDoDatabaseHelper tddbh = new ToDoDatabaseHelper(LoadingActivity.this);
				tddbh.open();
				tddbh.close();
				// INITOVER is sent on both success and failure, so a held login reply is always
				// processed in the end.
				myHandler.sendMessage(myHandler.obtainMessage(INITOVER));
			} 
			catch (Exception e) 
			{
				// 数据库打开失败也不阻塞登录,用到数据库的界面会再次打开它
				myHandler.sendMessage(myHandler.obtainMessage(INITOVER));
			}
		}
		 
	}
	
	/**
	 * 此类描述的是：处理线程数据
	 */
	class MyHandler extends Handler {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOGINING:
				// Until INITOVER has set canjump, the raw reply is only stored; the INITOVER
				// branch posts it again.
				if (!canjump) {
					// 只有initOver,canjump才是真; 先保存登录结果,初始化完成后再处理
					loginResult = (String) msg.obj;
					break;
				}
				String jsonString = (String) msg.obj;
				jsonDecode(jsonString, LOGINING);
				Toast.makeText(LoadingActivity.this, message, Toast.LENGTH_SHORT)
						.show();
				// The literal string "null" counts as a missing name, which sends the user to
				// RegisterShopAcitivity instead of MainActivity.
				if (isLogin && UserInfo.userRealName != null
						&& !UserInfo.userRealName.equals("null")) {
					// 个人信息已完善，进入主界面
					startActivity(new Intent(LoadingActivity.this,
							MainActivity.class));
					finish();
					overridePendingTransition(R.anim.anim_infrombottom,
							R.anim.anim_old);
				} else if (isLogin) {
					// 正确登陆，但没有完善信息
					Intent intent = new Intent(LoadingActivity.this,
							RegisterShopAcitivity.class);
					LoadingActivity.this.startActivity(intent);
					overridePendingTransition(R.anim.anim_infromright,
							R.anim.anim_outtoleft);
					finish();
				}
				break;
			case TIMEOUT:
				Toast.makeText(LoadingActivity.this, R.string.timeout,
						Toast.LENGTH_SHORT).show();
				// 显示按钮
				btnLogin.setVisibility(View.VISIBLE);
				btnRegister.setVisibility(View.VISIBLE);
				break;
			case DOWN_ERROR:
				Toast.makeText(LoadingActivity.this, "下载失败", Toast.LENGTH_SHORT)
						.show();
				// A failed or rejected download closes the activity rather than falling back to
				// login.
				finish();
				break;
			case SEVERVERSIONERROR:
				Toast.makeText(LoadingActivity.this, "版本校验失败",
						Toast.LENGTH_SHORT).show();
				// A failed version check does not block startup; it falls through to the same
				// login path as matching versions.
				init();
				toLoginOrMain();
				break;
			case GETSEVERVERSION:
				String versionJson = (String) msg.obj;
				try {
					JSONObject jsonObject = new JSONObject(versionJson);
					serverVersion = Integer.valueOf(jsonObject
							.getString("version"));
					// When present, "url" replaces the shared download address that downLoadApk
					// later reads.
					if (!jsonObject.isNull("url")) {
						HttpUtil.DownLoadHost = jsonObject.getString("url");
					}
					if (serverVersion > 0) {
						// Any difference triggers the update prompt, in either direction. Example:
						// server 3 and client 2 shows the dialog; server 2 and client 2 continues
						// to login. A value of 0 or less is treated as a bad reply.
						if (serverVersion != clientVersion) {
							// 提示更新
							showUpdataDialog();
							// This branch does not call init, so the buttons stay unwired and the
							// dialog decides what happens next.
							myApplication.setNeedUpdate(true);
						} else {
							// 提示登录
							init();
							toLoginOrMain();
						}
					} else {
						Toast.makeText(LoadingActivity.this, "服务器版本异常",
								Toast.LENGTH_SHORT).show();
						init();
						toLoginOrMain();
					}
				} catch (JSONException e) {
					Toast.makeText(LoadingActivity.this, R.string.jsonerror,
							Toast.LENGTH_SHORT).show();
					init();
					toLoginOrMain();
				}
				break;
				case INITOVER:
					canjump = true;
					if (loginResult != null) {
						// Posts the held reply to this handler again so it goes through the
						// LOGINING branch now that canjump is true.
						sendMessage(obtainMessage(LOGINING, loginResult));
					}
					break;
			}
		}

	}

	/**
	 * 此类描述的是：自动登录线程
	 */
	class LoginThread implements Runnable {
		public void run() {
			try {
				// Waits one second on this worker thread before sending the login request.
				Thread.sleep(1000);
				// 获取请求路径
				String path = HttpUtil.Host + "loginIn.json";
				Map<String, String> rawParams = new HashMap<String, String>();
				rawParams.put("md5", HttpUtil.md5);
				rawParams.put("phone", UserInfo.userPhone);
				rawParams.put("password", UserInfo.userPassword);
				// The push client id stored in UserInfo is sent as the token.
				rawParams.put("token", UserInfo.clientId);
				rawParams.put("phoneType", "Android");
				// 发送post请求
				String jsonString = HttpUtil.postRequest(path, rawParams);
				if (jsonString != null) {
					// A null reply, "timeout" and any exception below all end as TIMEOUT, which
					// shows the buttons.
					if (jsonString.equals("timeout")) {
						// 提示超时
						myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT));
					} else {
						// 处理登录结果
						myHandler.sendMessage(myHandler.obtainMessage(LOGINING,
								jsonString));
					}
				} else {
					// 提示超时
					myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT));
				}
			} catch (Exception e) {
				myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT));
			}
		}

	}
}
