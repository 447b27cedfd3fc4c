/*
 * Collects feedback text and an optional contact email, checks them, then posts them from a
 * background thread to createFeedback.json. The worker reports back through MyHandler, which runs
 * on the main thread, dismisses the progress dialog and shows a toast. content, inputEmail and pd
 * are written on the UI thread before the thread starts and are read by the worker and the
 * handler. The progress dialog is shown before the thread starts, and each message type dismisses
 * it.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.UserInfo;
import com.torviria.weishang.common.ToolsUtil;
import com.torviria.weishang.net.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 反馈类
 *
 */
public class FeedBackActivity extends Activity {
	//控件声明
	private TextView imgReturn;
	private EditText txtContent,txtLinkinfo;
	private Button btnSubmit;
	//变量声明
	private String inputEmail,content;
	//消息码
	private final int FEEDBACK_CODE = 1001;
	/**
	 * Used for a "timeout" reply, a null reply and any exception in the worker.
	 */
	private final int TIMEOUT = 4001;
	//ProgressDialog
	private ProgressDialog pd;
	//MyHandler
	private MyHandler myHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		// Created on the main thread in onCreate, so it is bound to the main looper and
		// handleMessage can touch views.
		myHandler = new MyHandler();
		init();
	}

	private void init(){
		imgReturn = (TextView) findViewById(R.id.imgReturn);
		imgReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.anim_infromleft, R.anim.anim_outtoright);
			}
		});
		
		txtContent = (EditText) findViewById(R.id.txtContent);
		txtLinkinfo = (EditText) findViewById(R.id.txtLinkinfo);
		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		
		//提交事件
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// pd is assigned before the thread starts, so the handler always has a dialog to
				// dismiss.
				if (verify()) {
					pd = ProgressDialog.show(FeedBackActivity.this, null, "正在发送，请稍后……");
					new Thread(new FeedbackThread()).start();
				}
			}
		});
	}
	
	//数据验证
	private boolean verify(){
		// Content is required; the email is optional but must pass isEmail if entered. For
		// example, content "hi" with an empty email field returns true.
		boolean isVerify = false;
		if (txtContent.getText()!=null && txtContent.getText().length()>0) {
			content = txtContent.getText().toString();
			if (txtLinkinfo.getText()!=null && txtLinkinfo.getText().length()>0) {
				inputEmail = txtLinkinfo.getText().toString();
				if (!ToolsUtil.isEmail(inputEmail)) {
					Toast.makeText(FeedBackActivity.this, R.string.inputemail_error, Toast.LENGTH_SHORT).show();
				}else {
					isVerify = true;
				}
			}else {
				isVerify = true;
			}
		}else {
			Toast.makeText(FeedBackActivity.this, R.string.fb_submit_hint, Toast.LENGTH_SHORT).show();
		}

		return isVerify;
	}
	
	/**
	 * 点击屏幕其他地方隐藏键盘
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean ret = false;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			View view = getCurrentFocus();
			//这个方法判断是否应该隐藏键盘
			if (ToolsUtil.isShouldHideInput(view, event)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}

			}
			ret = super.dispatchTouchEvent(event);
		} else {
			if (getWindow().superDispatchTouchEvent(event)) {
				return true;
			}
			ret =  onTouchEvent(event);
		}
		return ret;
	}
	
	//FeedbackThread
	class FeedbackThread implements Runnable{

		@Override
		public void run() {
			try {
				// Waits one second before sending the request.
				Thread.sleep(1000L);
				//提交反馈信息
				String url = HttpUtil.Host+"createFeedback.json";
				Map<String, String> map = new HashMap<String, String>();
				map.put("content", content);
				// The "link" parameter is sent only when an email was entered.
				if (inputEmail!=null && inputEmail.length()>0) {
					map.put("link", inputEmail);
				}
				map.put("userId", UserInfo.userId);
				map.put("md5", HttpUtil.md5);
				String jsString = HttpUtil.postRequest(url, map);
				// HttpUtil signals a timeout with the string "timeout"; a null reply is treated
				// the same way.
				if (jsString!=null) {
					if (jsString.equals("timeout")) {
						//连接超时
						myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT, jsString));
					}else {
						//正常
						myHandler.sendMessage(myHandler.obtainMessage(FEEDBACK_CODE, jsString));
					}
				}else {
					//无返回，判为超时
					myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT, jsString));
				}
			} catch (Exception e) {
				// Any exception, including an interrupted sleep, is reported as TIMEOUT with no
				// payload.
				myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT));
			}

		}

	}
	
	//MyHandler
	class MyHandler extends Handler{
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case FEEDBACK_CODE:
				if (pd.isShowing()) {
					pd.dismiss();
				}
				String jsonString = (String) msg.obj;
				try {
					JSONObject jsonObject = new JSONObject(jsonString);
					String status = jsonObject.getString("status");
					// Only status "successful" clears the input and toasts success; other statuses
					// close the dialog silently. A missing "status" key throws JSONException and
					// shows the jsonerror toast.
					if (status.equals("successful")) {
						txtContent.setText("");
						content = null;
						Toast.makeText(FeedBackActivity.this, R.string.fb_submit_suc_hint, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(FeedBackActivity.this, R.string.jsonerror, Toast.LENGTH_SHORT).show();
				}
				break;
			case TIMEOUT:
				// Both outcomes dismiss the dialog, so it never stays up after the worker reports.
				if (pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(FeedBackActivity.this, R.string.timeout, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	}
}
