/*
 * Signs the user in with a phone number and password, or starts password recovery from the phone
 * number alone. A click checks the input, shows a progress dialog and starts a worker Runnable;
 * after a one-second pause it calls the server and posts the raw reply to MyHandler as a Message.
 * The handler runs on the UI thread and calls jsonDecode, which fills the static UserInfo fields
 * or the email field. It then closes the dialog and opens the next screen. The fields inputPhone,
 * inputPassword, message, isLogin and email are written and read across the listeners, the worker
 * threads and the handler. The soft keyboard height is also measured once and kept in the
 * "weishang" preferences.
 */
package com.torviria.weishang.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.UserInfo;
import com.torviria.weishang.main.MainActivity;
import com.torviria.weishang.main.MyApplication;
import com.torviria.weishang.net.HttpUtil;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	private EditText txtInputUser;
	private EditText txtInputPassword;
	private TextView txtForgetPass;
	private TextView txtRegister;
	private ImageView imgLogin;
	private LinearLayout parentLayout;
	private MyHandler myHandler;
	private ProgressDialog pd;
	private String inputPhone;
	private String inputPassword;
	private String message;
	private final int LOGINING = 2001;
	private final int TIMEOUT = 4001;
	private boolean isLogin = false;
	private MyApplication myApplication;
	private final int GETEMAIL_CODE = 2002;
	private String email;
	private InputMethodManager manager;
	private SharedPreferences preferences;
	private int keyboardHeight = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		preferences = getSharedPreferences("weishang", Context.MODE_PRIVATE);
		// A stored 0 means the height was never measured, and init then installs the layout
		// listener that measures it.
		keyboardHeight = preferences.getInt("keyboardHeight", 0);
		manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		myApplication = new MyApplication();
		init();
	}

	private void init() {

		parentLayout = (LinearLayout) findViewById(R.id.parentLayout);
		imgLogin = (ImageView) findViewById(R.id.imgLogin);
		txtRegister = (TextView) findViewById(R.id.txtRegister);
		txtInputUser = (EditText) findViewById(R.id.txtInputUser);
		txtInputPassword = (EditText) findViewById(R.id.txtInputPassword);
		txtForgetPass = (TextView) findViewById(R.id.txtForgetPass);
		// The handler is created on the UI thread, so handleMessage runs there even though the
		// worker threads post to it.
		myHandler = new MyHandler();

		imgLogin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// The dialog is shown before validation, so it must be dismissed here when verify
				// fails; otherwise MyHandler dismisses it when a reply or TIMEOUT arrives.
				pd = ProgressDialog.show(LoginActivity.this, null, "正在登录……");
				if (getCurrentFocus() != null
						&& getCurrentFocus().getWindowToken() != null) {
					manager.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
				// verify also copies the inputs into inputPhone and inputPassword, which
				// LoginThread reads, so it must run before the thread starts.
				if (verify()) {
					new Thread(new LoginThread()).start();
				} else {
					if (pd.isShowing()) {
						pd.dismiss();
					}
				}
			}
		});

		txtRegister.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent intent = new Intent(LoginActivity.this,
						RegisterAcitivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.anim_infromright,
						R.anim.anim_outtoleft);
			}
		});

		txtForgetPass.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (txtInputUser.getText() == null
						|| txtInputUser.getText().length() <= 0) {

					Toast.makeText(LoginActivity.this,
							R.string.pleaseinputphone, Toast.LENGTH_SHORT)
							.show();
				} else {
					// inputPhone must be set before GetEmailThread starts, because that thread
					// reads it to build the query URL.
					inputPhone = txtInputUser.getText().toString();

					pd = ProgressDialog.show(LoginActivity.this, null,
							"请稍后……");
					new Thread(new GetEmailThread()).start();
				}

			}
		});
		if(keyboardHeight==0){
			checkKeyboardHeight(parentLayout);
		}
	}

	/**
	 * Checks the phone first and the password only when a phone is present, so only one toast ever
	 * shows; with both empty, only the phone hint appears and false is returned.
	 */
	private boolean verify() {
		boolean flag = false;
		if (txtInputUser.getText() == null
				|| txtInputUser.getText().length() <= 0) {

			Toast.makeText(this, R.string.pleaseinputphone, Toast.LENGTH_SHORT)
					.show();
		} else {
			inputPhone = txtInputUser.getText().toString();
			if (txtInputPassword.getText() == null
					|| txtInputPassword.getText().length() <= 0) {
				Toast.makeText(this, R.string.pleaseinputpassword,
						Toast.LENGTH_SHORT).show();
			} else {
				inputPassword = txtInputPassword.getText().toString();
				flag = true;
			}
		}

		return flag;
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that no child view consumes reach the activity, so tapping empty space hides the
		// keyboard when a focused view holds a window token.
		if (event.getAction() == MotionEvent.ACTION_DOWN
				&& getCurrentFocus() != null
				&& getCurrentFocus().getWindowToken() != null) {

			manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Runs on the UI thread from MyHandler, with tag choosing how the reply is read. Any missing
	 * key makes getString throw JSONException, which skips the rest of that branch.
	 */
	private void jsonDecode(String jsonContent, int tag) {
		switch (tag) {
		case LOGINING:
			try {
				JSONObject jsonObject = new JSONObject(jsonContent);
				// The message is read before the status check, so the handler's toast shows the
				// server text on failure as well as on success.
				message = jsonObject.getString("message");
				if (jsonObject.getString("status").equals("successful")) {
					// "user" holds a nested JSON object as a string, parsed below; "info" decides
					// whether the profile is passed to setUserInfo.
					String user = jsonObject.getString("user");
					String isComplete = jsonObject.getString("info");
					// storeId is set even when the user object turns out to be empty.
					UserInfo.storeId = jsonObject.isNull("storeId") ? null
							: jsonObject.getString("storeId");
					if (user != null && user.length() > 0) {
						// Only a non-empty user sets isLogin, and MyHandler routes to a new screen
						// only when isLogin is set.
						isLogin = true;
						JSONObject userJson = new JSONObject(user);
						UserInfo.userId = userJson.isNull("userId") ? null
								: userJson.getString("userId");
						UserInfo.userImage = userJson.isNull("userImage") ? null
								: userJson.getString("userImage");
						UserInfo.userRealName = userJson
								.isNull("userRealName") ? null : userJson
								.getString("userRealName");
						UserInfo.userPhone = userJson.isNull("userPhone") ? null
								: userJson.getString("userPhone");
						// The password comes from the typed input, not from the reply.
						UserInfo.userPassword = inputPassword;
						UserInfo.userMic = userJson.isNull("userMic") ? null
								: userJson.getString("userMic");
						UserInfo.userEmail = userJson.isNull("userEmail") ? null
								: userJson.getString("userEmail");
						UserInfo.productClassTypes = userJson.isNull("productClassTypes") ? null
								: userJson.getString("productClassTypes");
						UserInfo.productClassTypesCH = userJson.isNull("productClassTypesCH") ? null
								: userJson.getString("productClassTypesCH");
						UserInfo.areas = userJson.isNull("areas") ? null
								: userJson.getString("areas");
						UserInfo.areasCH = userJson.isNull("areasCH") ? null
								: userJson.getString("areasCH");
						UserInfo.userName = userJson.isNull("userName") ? null
								: userJson.getString("userName");
						UserInfo.userAlias = userJson.isNull("userAlias") ? null
								: userJson.getString("userAlias");
						// userSex falls back to "0" instead of null.
						UserInfo.userSex = userJson.isNull("userSex") ? "0"
								: userJson.getString("userSex");
						UserInfo.userQQ = userJson.isNull("userQQ") ? null
								: userJson.getString("userQQ");
						UserInfo.userContent = userJson
								.isNull("userContent") ? null : userJson
								.getString("userContent");
						UserInfo.mood = userJson.isNull("mood") ? null
								: userJson.getString("mood");
						UserInfo.qrCode = userJson.isNull("qrCode") ? null
								: userJson.getString("qrCode");
						// This status is read from the nested user object, not the top-level
						// status checked earlier.
						UserInfo.statuts = !userJson.isNull("status") ? userJson
								.getString("status") : null;
						// With info equal to "not_complete", UserInfo is still filled but
						// setUserInfo is skipped.
						if (!isComplete.equals("not_complete")) {
							myApplication.setUserInfo(this);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.jsonerror, Toast.LENGTH_SHORT)
						.show();
			}
			break;
		case GETEMAIL_CODE:

			try {
				JSONObject jsonObject = new JSONObject(jsonContent);
				String data = jsonObject.getString("data");
				// A JSON null comes back from getString as the text "null", so that text is
				// treated like an empty result.
				if (data != null && data.length() > 0 && !data.equals("null")) {
					JSONObject userJson = new JSONObject(data);
					// A missing userEmail becomes "", which MyHandler treats the same as no email.
					email = userJson.isNull("userEmail") ? ""
							: userJson.getString("userEmail");
				} else {
					// email is set to null, so MyHandler also shows its own email toast after this
					// one.
					email = null;
					Toast.makeText(LoginActivity.this, R.string.phone_error_hint, Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}
	}

	/**
	 * Sends the phone, password, client token and platform as form fields. A null reply, the text
	 * "timeout" or any exception, including an interrupted sleep, becomes TIMEOUT; any other reply
	 * goes to the handler as LOGINING with the JSON string as obj.
	 */
	class LoginThread implements Runnable {
		@Override
		public void run() {
			try {
				Thread.sleep(1000);
				String url = HttpUtil.Host + "loginIn.json";
				Map<String, String> nameValuePairs = new HashMap<String, String>();
				nameValuePairs.put("md5", HttpUtil.md5);
				nameValuePairs.put("phone", inputPhone);
				nameValuePairs.put("password", inputPassword);
				nameValuePairs.put("token", UserInfo.clientId);
				nameValuePairs.put("phoneType", "Android");
				String jsonString = HttpUtil.postRequest(url, nameValuePairs);
				if (jsonString != null) {
					if (jsonString.equals("timeout")) {
						myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT));
					} else {
						myHandler.sendMessage(myHandler.obtainMessage(LOGINING,
								jsonString));
					}
				} else {
					myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT));
				}
			} catch (Exception e) {
				myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT));
			}
		}
	}

	/**
	 * Looks up the user by phone with a GET request, the phone URL-encoded as UTF-8, and reports
	 * failures the same way as LoginThread.
	 */
	class GetEmailThread implements Runnable {
		@Override
		public void run() {
			try {
				Thread.sleep(1000);
				String url = HttpUtil.Host + "queryUserByPhone.json?md5="
						+ HttpUtil.md5 + "&userPhone="
						+ URLEncoder.encode(inputPhone, "UTF-8");
				String jsonString = HttpUtil.getRequest(url);
				// A null result is reported as TIMEOUT, like the string "timeout".
				if (jsonString != null) {
					if (jsonString.equals("timeout")) {
						myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT));
					} else {
						myHandler.sendMessage(myHandler.obtainMessage(
								GETEMAIL_CODE, jsonString));
					}
				} else {
					myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT));
				}
			} catch (Exception e) {
				myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT));
			}
		}
	}

	/**
	 * Receives the worker results on the UI thread; the three request codes are distinct, so
	 * msg.what alone decides the branch.
	 */
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String jsonString=null;
			switch (msg.what) {
			case LOGINING:
				jsonString = (String) msg.obj;
				jsonDecode(jsonString, LOGINING);
				Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT)
						.show();
				if (pd.isShowing()) {
					pd.dismiss();
				}
				// Logged in with a real name that is neither null nor the text "null" opens
				// MainActivity; logged in without one opens RegisterShopAcitivity. Both finish
				// this screen, and a failed login stays here.
				if (isLogin
						&& UserInfo.userRealName != null
						&& !UserInfo.userRealName.equals("null")) {
					Intent intent = new Intent(LoginActivity.this,
							MainActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.anim_infrombottom,
							R.anim.anim_old);
					finish();
				} else if (isLogin) {
					Intent intent = new Intent(LoginActivity.this,
							RegisterShopAcitivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.anim_infromright,
							R.anim.anim_outtoleft);
					finish();
				}
				break;
			case TIMEOUT:
				if (pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(LoginActivity.this, R.string.timeout,
						Toast.LENGTH_SHORT).show();
				break;
			case GETEMAIL_CODE:
				jsonString = (String) msg.obj;
				jsonDecode(jsonString, GETEMAIL_CODE);
				// Only a non-empty email opens the recovery screen, which gets both the email and
				// the phone; this screen stays open underneath.
				if (email != null && email.length() > 0) {
					Intent intent = new Intent(LoginActivity.this,
							ForgetPassWordActivity.class);
					intent.putExtra("email", email);
					intent.putExtra("phone", inputPhone);
					startActivity(intent);
					overridePendingTransition(R.anim.anim_infromright,
							R.anim.anim_outtoleft);
				} else {
					Toast.makeText(LoginActivity.this, "该用户邮箱异常，请联系客服",
							Toast.LENGTH_SHORT).show();
				}
				if (pd.isShowing()) {
					pd.dismiss();
				}
				break;
			}
		}
	}
	int previousHeightDiffrence=0;
	// Stores the soft keyboard height the first time it is seen open.
	private void checkKeyboardHeight(final View parentLayout) {

		// Runs on every layout pass. Each pass compares the root view height with the bottom of
		// the visible frame, and a gap over 100 px counts as an open keyboard. For example, a root
		// of 1920 with r.bottom 1100 gives 820. Once keyboardHeight is nonzero the value is never
		// saved again, even though the listener stays attached.
		parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {

						Rect r = new Rect();
						parentLayout.getWindowVisibleDisplayFrame(r);

						int screenHeight = parentLayout.getRootView()
								.getHeight();
						int heightDifference = screenHeight - (r.bottom);
						previousHeightDiffrence=heightDifference;
						if (heightDifference > 100) {
							if (keyboardHeight == 0 ) {
								SharedPreferences.Editor editor = preferences.edit();
								keyboardHeight = heightDifference;
								editor.putInt("keyboardHeight", keyboardHeight);
								// commit writes the value synchronously on the UI thread.
								editor.commit();
							}
						}
					}
				});
	}
}
