/*
 * Lets the user change the password: verify checks the three fields on the UI thread, then an
 * UpdatePasswordThread posts the new password and hands the response to MyHandler as a message.
 * The worker and the handler share inputNewPW, which verify captures. The handler dismisses the
 * progress dialog pd on every result path; pd is shown before the thread starts.
 */
package com.torviria.weishang.myweishop;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.UserInfo;
import com.torviria.weishang.common.ToolsUtil;
import com.torviria.weishang.main.MyApplication;
import com.torviria.weishang.net.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditPassWordActivity extends Activity {
	private TextView txtCancel, txtSave;
	private EditText txtInputOldPW, txtInputNewPW, txtInputRepeatPW;
	private ProgressDialog pd;
	/**
	 * Message codes the worker sends to MyHandler; TIMEOUT covers a "timeout" reply, a null
	 * response and any exception alike.
	 */
	private final int TIMEOUT = 4001;
	private final int UPDATEPASSWORD_CODE = 1001;
	private MyHandler myHandler;
	/**
	 * These are filled by verify and later read by the worker thread, so they must be set before
	 * the thread is started.
	 */
	private String inputOldPW, inputNewPW, inputRepeatPW;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editpassword);
		myHandler = new MyHandler();
		init();
	}

	private void init() {
		txtCancel = (TextView) findViewById(R.id.txtCancel);
		txtCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditPassWordActivity.this.finish();
				EditPassWordActivity.this.overridePendingTransition(
						R.anim.anim_infromleft, R.anim.anim_outtoright);
			}
		});
		txtSave = (TextView) findViewById(R.id.txtSave);
		txtSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (verify()) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(0,
							InputMethodManager.HIDE_NOT_ALWAYS);
					pd = ProgressDialog.show(EditPassWordActivity.this, null,
							"正在修改，请稍后……");
					new Thread(new UpdatePasswordThread()).start();
				}

			}
		});
		txtInputOldPW = (EditText) findViewById(R.id.txtInputOldPW);
		txtInputNewPW = (EditText) findViewById(R.id.txtInputNewPW);
		txtInputRepeatPW = (EditText) findViewById(R.id.txtInputRepeatPW);
	}

	/**
	 * Checks in order that all three fields are non-empty, the old one equals
	 * UserInfo.userPassword, new and repeat match, the new one has at least six characters and
	 * contains no spaces. The first failure shows its toast and returns false. Example: with a
	 * correct old password and "abc12" entered twice, the length check fails at five characters.
	 */
	private boolean verify() {
		inputOldPW = txtInputOldPW.getText() != null ? txtInputOldPW.getText()
				.toString() : null;
		inputNewPW = txtInputNewPW.getText() != null ? txtInputNewPW.getText()
				.toString() : null;
		inputRepeatPW = txtInputRepeatPW.getText() != null ? txtInputRepeatPW
				.getText().toString() : null;

		if (inputOldPW != null && inputOldPW.length() > 0 && inputNewPW != null
				&& inputNewPW.length() > 0 && inputRepeatPW != null
				&& inputRepeatPW.length() > 0) {
			if (inputOldPW.equals(UserInfo.userPassword)) {
				if (inputNewPW.equals(inputRepeatPW)) {
					if (inputNewPW.length() >= 6) {
						// 判断输入的信息中是否含有空格
						if (!ToolsUtil.isConentHasNoSpace(inputNewPW)) {
							Toast.makeText(this, R.string.stringerror, Toast.LENGTH_SHORT)
									.show();
							return false;
						}
						return true;
					} else {
						Toast.makeText(this,
								R.string.my_newpassword_length_error, Toast.LENGTH_SHORT).show();
						return false;
					}
				} else {
					Toast.makeText(this, R.string.my_newpassword_error, Toast.LENGTH_SHORT)
							.show();
					return false;
				}
			} else {
				Toast.makeText(this, R.string.my_oldpassword_error, Toast.LENGTH_SHORT).show();
				return false;
			}
		} else {
			Toast.makeText(this, R.string.please_inputpassword, Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	/**
	 * On ACTION_DOWN, hides the keyboard when ToolsUtil.isShouldHideInput returns true for the
	 * focused view and event, then dispatches normally. Other actions go straight to the window
	 * and fall back to onTouchEvent if unhandled.
	 */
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
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}

	class UpdatePasswordThread implements Runnable {
		@Override
		public void run() {
			try {
				String url = HttpUtil.Host + "updatePassword.json";
				Map<String, String> rawParams = new HashMap<String, String>();
				rawParams.put("userPhone", UserInfo.userPhone);
				rawParams.put("userPassword", inputNewPW);
				rawParams.put("md5", HttpUtil.md5);
				String jsonStrResult = HttpUtil.postRequest(url, rawParams);
				if (jsonStrResult != null) {
					// The literal "timeout" returned by HttpUtil.postRequest is treated as a
					// timeout, as is a null result below.
					if (jsonStrResult.equals("timeout"))
						myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT,
								jsonStrResult));
					else
						myHandler.sendMessage(myHandler.obtainMessage(
								UPDATEPASSWORD_CODE, jsonStrResult));
				} else {
					myHandler
							.sendMessage(myHandler.obtainMessage(TIMEOUT,
									jsonStrResult));
				}
			} catch (Exception e) {
				// Any exception is reported as TIMEOUT with no payload, so the dialog is still
				// dismissed.
				myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT));
			}
		}
	}

	/**
	 * Created in onCreate on the UI thread, so handleMessage runs there and may show toasts and
	 * finish the activity.
	 */
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATEPASSWORD_CODE:
				String jsonString = (String) msg.obj;
				try {
					JSONObject jsonObject = new JSONObject(jsonString);
					// Both keys are required; if either is missing, getString throws
					// JSONException, which is handled below with the parse-error toast.
					String message = jsonObject.getString("message");
					String status = jsonObject.getString("status");
					Toast.makeText(EditPassWordActivity.this, message, Toast.LENGTH_SHORT)
							.show();
					if (status.equals("successful")) {
						// Updates the in-memory password so a later verify compares against the
						// new value, then calls setUserInfo with this activity.
						UserInfo.userPassword = inputNewPW;
						MyApplication myApplication = new MyApplication();
						myApplication.setUserInfo(EditPassWordActivity.this);
						EditPassWordActivity.this.finish();
						EditPassWordActivity.this.overridePendingTransition(
								R.anim.anim_infromleft,
								R.anim.anim_outtoright);
					}
					// Reached after both success and failure statuses; pd is non-null here because
					// it is assigned before the thread starts.
					if (pd.isShowing())
						pd.dismiss();
				} catch (JSONException e) {
					Toast.makeText(EditPassWordActivity.this,
							R.string.jsonerror, Toast.LENGTH_SHORT).show();
					if (pd.isShowing())
						pd.dismiss();
				}
				break;
			case TIMEOUT:
				if (pd.isShowing())
					pd.dismiss();
				Toast.makeText(EditPassWordActivity.this, R.string.timeout, Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	}
}
