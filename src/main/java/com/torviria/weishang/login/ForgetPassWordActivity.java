/*
 * Lets the user get their password by email. It shows the email passed in the launching intent,
 * and a tap on the send image posts the phone, the email and the shared md5 value to the server on
 * a worker thread. That thread reports back through MyHandler, which runs on the main thread,
 * closes the progress dialog and shows either the server's message or an error toast.
 */
package com.torviria.weishang.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torviria.weishang.R;
import com.torviria.weishang.net.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此类描述的是：忘记密码
 */
public class ForgetPassWordActivity extends Activity {
	/**
	 * Message codes sent from GetPasswordThread to MyHandler; they must stay distinct because
	 * handleMessage switches on them.
	 */
	private final int TIMEOUT = 4001;// 网络延迟
	private final int GETPASSWORD_CODE = 2000;// 返回获取密码结果
	private final int EMAILERROR = 4002;// 邮箱地址有误

	private TextView txtEmail, imgReturn;// 邮箱地址,返回
	private ImageView imgLogin;// 发送邮件
	/**
	 * email and phone are read from the intent extras and stay null if the caller left them out;
	 * message holds the last text decoded from a server reply.
	 */
	private String email, phone, message;// 邮箱地址,手机号,服务器返回信息

	private ProgressDialog pd;// 通用进度显示条
	private MyHandler myHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgetpassword);

		myHandler = new MyHandler();

		init();

		initData();
	}

	/**
	 * 初始化控件
	 */
	private void init() {
		txtEmail = (TextView) findViewById(R.id.txtEmail);
		imgLogin = (ImageView) findViewById(R.id.imgLogin);
		imgLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Every tap shows a new dialog and overwrites pd, so the handler only closes the
				// most recent one.
				pd = ProgressDialog.show(ForgetPassWordActivity.this, null,
						"正在发送邮件……");
				new Thread(new GetPasswordThread()).start();
			}
		});
		imgReturn = (TextView) findViewById(R.id.imgReturn);
		imgReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				overridePendingTransition(R.anim.anim_infromleft,
						R.anim.anim_outtoright);
				finish();
			}
		});
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		Intent intent = getIntent();
		email = intent.getStringExtra("email");
		phone = intent.getStringExtra("phone");
		// The email shown here is the same value that GetPasswordThread later sends.
		txtEmail.setText(email);
	}

	/**
	 * 解析服务器请求回来的json数据
	 * 
	 * @param jsonContent
	 *            jsonString
	 */
	private void jsonDecode(String jsonContent) {
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(jsonContent);
			// If parsing fails, message keeps its previous value, so the toast repeats the earlier
			// text or shows null.
			message = jsonObject.getString("message");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 此类描述的是：通过邮件获取密码线程
	 */
	class GetPasswordThread implements Runnable {
		public void run() {
			try {
				// Waits one second on this worker thread before the request; the UI thread is not
				// blocked.
				Thread.sleep(1000);
				// 获取请求路径
				String path = HttpUtil.Host + "forgotPassword.json";
				Map<String, String> rawParams = new HashMap<String, String>();
				rawParams.put("phone", phone);
				rawParams.put("email", email);
				rawParams.put("md5", HttpUtil.md5);

				// 发送post请求
				String jsonString = HttpUtil.postRequest(path, rawParams);
				if (jsonString != null) {
					// HttpUtil.postRequest reports a timeout as the literal string "timeout". A
					// null reply and any exception are both shown as an email error.
					if (jsonString.equals("timeout")) {
						myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT,
								jsonString));
					} else {
						// 处理获取密码结果
						myHandler.sendMessage(myHandler.obtainMessage(
								GETPASSWORD_CODE, jsonString));
					}
				} else {
					// 通知邮箱地址有误
					myHandler.sendMessage(myHandler.obtainMessage(EMAILERROR));
				}
			} catch (Exception e) {
				myHandler.sendMessage(myHandler.obtainMessage(EMAILERROR));
			}
		}

	}

	/**
	 * 此类描述的是：密码获取结果handler
	 */
	class MyHandler extends Handler {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case GETPASSWORD_CODE:
				String jsonString = (String) msg.obj;
				// jsonDecode has to run before the toast because the toast reads the message field
				// it sets.
				jsonDecode(jsonString);
				// pd is set in the click listener before the thread that sends these messages
				// starts, so it is non-null here.
				if (pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(ForgetPassWordActivity.this, message,
						Toast.LENGTH_SHORT).show();
				break;
			case TIMEOUT:
				if (pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(ForgetPassWordActivity.this, R.string.timeout,
						Toast.LENGTH_SHORT).show();
				break;
			case EMAILERROR:
				if (pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(ForgetPassWordActivity.this, R.string.emailerror,
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

}
