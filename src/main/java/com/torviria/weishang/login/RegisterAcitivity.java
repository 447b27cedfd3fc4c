/*
 * Runs the sign-up screen: the user enters a phone number, a password and the four-digit code
 * shown on screen, and ticks the user agreement. When every check passes, a background thread
 * posts the phone and password to the server. The result comes back through a handler on the main
 * thread, which parses the JSON reply, fills the static UserInfo fields and, on success, opens the
 * shop registration screen. It also measures the soft keyboard's height once and stores it in
 * shared preferences.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.UserInfo;
import com.torviria.weishang.common.ToolsUtil;
import com.torviria.weishang.net.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterAcitivity extends Activity {
	
	private TextView imgReturn;
	private TextView txtVCode;
	private EditText txtInputUser;
	private EditText txtInputPassword;
	/**
	 * Image tapped to start registration; see initData.
	 */
	private ImageView imgRegister;
	private EditText txtInputVCode;
	private TextView userAgreement;
	private CheckBox selected;
	
	private LinearLayout parentLayout;
	
	private InputMethodManager manager;
	
	// 现在的验证码
	private String randVCode;
	
	// 输入的验证码
	private String inputVCode;
	
	/**
	 * Set by verify() as a side effect, then read by RegisterThread on the worker thread.
	 */
	private String inputUser;
	
	/**
	 * Set by verify(), sent by RegisterThread and copied into UserInfo.userPassword by jsonDecode.
	 */
	private String inputPassword;
	
	private ProgressDialog pd;
	
	private MyHandler myHandler;
	
	/**
	 * Message codes for MyHandler; USERAGREEMENT is the request code for the agreement screen.
	 */
	private final int REGISTER = 2001;
	
	private String message;
	
	/**
	 * Set to true by jsonDecode only when the reply has a non-empty "user"; MyHandler reads it to
	 * decide whether to leave this screen.
	 */
	private boolean isLogin = false;
	
	private SharedPreferences preferences;
	
	private final int TIMEOUT = 4001;
	
	private final int USERAGREEMENT = 1001;
	
	// 键盘高度
	private int keyboardHeight = 0;
	
	// 上一次高度插叙
	int previousHeightDiffrence = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		// Preferences and the stored keyboard height must be loaded before init(), because init()
		// only starts measuring when the height is still 0.
		preferences = getSharedPreferences("weishang", Activity.MODE_PRIVATE);
		keyboardHeight = preferences.getInt("keyboardHeight", 0);
		manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		init();
		initData();
	}

	/**
	 * 初始化控件
	 */
	private void init() {
		// Created here on the main thread, so the handler posts back to the main looper and
		// handleMessage may update views.
		myHandler = new MyHandler();
		parentLayout = (LinearLayout) this.findViewById(R.id.parentLayout);
		imgReturn = (TextView) this.findViewById(R.id.imgReturn);
		txtVCode = (TextView) this.findViewById(R.id.txtVCode);
		txtInputUser = (EditText) this.findViewById(R.id.txtInputUser);
		txtInputPassword = (EditText) this.findViewById(R.id.txtInputPassword);
		imgRegister = (ImageView) this.findViewById(R.id.imgRegister);
		txtInputVCode = (EditText) this.findViewById(R.id.txtInputVCode);
		userAgreement = (TextView) this.findViewById(R.id.userAgreement);
		userAgreement.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RegisterAcitivity.this, UserAgreementActivity.class);
				// The agreement screen's result is handled in onActivityResult, which ticks the
				// box again.
				startActivityForResult(intent, USERAGREEMENT);
				overridePendingTransition(R.anim.anim_infromright, R.anim.anim_outtoleft);
			}
		});
		
		selected = (CheckBox) this.findViewById(R.id.selected);
		selected.setChecked(true);
		if(keyboardHeight == 0){
			checkKeyboardHeight(parentLayout);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any returned Intent re-ticks the box; a null Intent, for example after a plain back
		// press, leaves it as it was.
		if(requestCode == USERAGREEMENT && data != null){
			selected.setChecked(true);
		}
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// 创建验证码
		randVCode = String.valueOf(createNumber());
		txtVCode.setText(randVCode);

		// 重新创建一个验证码
		txtVCode.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				randVCode = String.valueOf(createNumber());
				txtVCode.setText(randVCode);
			}
		});

		// 返回
		imgReturn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RegisterAcitivity.this,LoginActivity.class);
				// CLEAR_TOP reuses a LoginActivity already on the stack and closes the activities
				// above it.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(R.anim.anim_infromleft, R.anim.anim_outtoright);
				RegisterAcitivity.this.finish();
			}
		});

		// 注册
		imgRegister.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(verify()){
					// The dialog stays up until MyHandler dismisses it for either REGISTER or
					// TIMEOUT.
					pd = ProgressDialog.show(RegisterAcitivity.this, null, "正在注册……");
					new Thread(new RegisterThread()).start();
				}
			}
		});
	}
	
	/**
	 * 验证
	 */
	private boolean verify(){
		boolean flag = false;
		// 是否勾选
		if(!selected.isChecked()){
			Toast.makeText(RegisterAcitivity.this, R.string.useragreen_error,Toast.LENGTH_SHORT).show();
		}else if(txtInputUser.getText() == null || txtInputUser.getText().toString().trim().length() <= 0){
			Toast.makeText(RegisterAcitivity.this, R.string.please_inputphone,Toast.LENGTH_SHORT).show();
		}else if((inputUser = txtInputUser.getText().toString()) != null 
				&& !ToolsUtil.isMobileNO(inputUser)){
			Toast.makeText(RegisterAcitivity.this, R.string.inputphone_error,Toast.LENGTH_SHORT).show();
		}else if(txtInputPassword.getText() == null || txtInputPassword.getText().toString().trim().length() <= 0){
			Toast.makeText(RegisterAcitivity.this, R.string.please_inputpassword,Toast.LENGTH_SHORT).show();
		}else if((inputPassword = txtInputPassword.getText().toString()) != null && inputPassword.length() < 6){
			Toast.makeText(RegisterAcitivity.this, R.string.password_nottrue,Toast.LENGTH_SHORT).show();
		}else if(!ToolsUtil.isPassWord(inputPassword)){
			Toast.makeText(RegisterAcitivity.this, R.string.stringerror, Toast.LENGTH_SHORT).show();
		}else if(txtInputVCode.getText() == null || txtInputVCode.getText().toString().trim().length() <= 0){
			Toast.makeText(RegisterAcitivity.this, R.string.inputvcode_error,Toast.LENGTH_SHORT).show();
		}else if((inputVCode = txtInputVCode.getText().toString()) == null || !inputVCode.equals(randVCode)){
			Toast.makeText(RegisterAcitivity.this, R.string.inputvcode_error,Toast.LENGTH_SHORT).show();
		}else{
			flag = true;
		}
		return flag;
	}
	
	/**
	 * Reads "message" first, so it is set even when the "user" lookup then throws. "user" is read
	 * as a string and parsed again as an object. Any JSONException is only printed and leaves
	 * isLogin false.
	 */
	private void jsonDecode(String jsonContent){
		try{
			JSONObject jsonObject = new JSONObject(jsonContent);
			this.message = jsonObject.getString("message");
			String user = jsonObject.getString("user");
			if(user != null && user.length() > 0){
				isLogin = true;
				JSONObject userJson = new JSONObject(user);
				UserInfo.userId = userJson.getString("userId");
				UserInfo.userPhone = userJson.getString("userPhone");
				UserInfo.userPassword = inputPassword;
				UserInfo.storeId = userJson.getString("storeId");
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	
	class RegisterThread implements Runnable{

		public void run() {
			
			try{
				// Waits one second before sending the request.
				Thread.sleep(1000);
				String path = HttpUtil.Host + "register.json";
				Map<String, String> rawParams = new HashMap<String, String>();
				rawParams.put("md5", HttpUtil.md5);
				rawParams.put("phone", inputUser);
				rawParams.put("password", inputPassword);
				String jsonContent = HttpUtil.postRequest(path, rawParams);
				if(jsonContent != null){
					// HttpUtil.postRequest reports a timeout as the literal string "timeout". Any
					// exception thrown here is also posted as TIMEOUT.
					if(jsonContent.equals("timeout")){
						myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT, jsonContent));
					}else{
						myHandler.sendMessage(myHandler.obtainMessage(REGISTER, jsonContent));
					}
				}
			}catch(Exception e){
				myHandler.sendMessage(myHandler.obtainMessage(TIMEOUT));
			}
		}
		
	}
	
	/**
	 * Builds a four-digit number whose first digit is non-zero and whose digits are all different,
	 * so the result lies between 1023 and 9876. For example, the draws 0, 7, 7, 2, 0, 5 give 7205:
	 * the leading 0 and the second 7 are skipped.
	 */
	private int createNumber() {
		List<Integer> list = new ArrayList<Integer>();
		int count = 0;
		while (true) {
			while (true) {
				int result = (int) (Math.random() * (10));
				// For the first digit, a draw of 0 is dropped and the inner loop breaks, so the
				// outer loop draws again.
				if (count == 0) {
					if (result != 0) {
						list.add(result);
						count++;
					}
					break;
				} else if (count == 4) {
					int thousands = list.get(0);
					int hundreds = list.get(1);
					int tens = list.get(2);
					int units = list.get(3);
					return thousands * 1000 + hundreds * 100 + tens * 10 + units;
				} else if (!list.contains(result)) {
					list.add(result);
					count++;
				}
			}
		}
	}
	
	/**
	 * 点击击其他区域隐藏键盘
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Activity.onTouchEvent only receives touches that no view handled, so tapping empty space
		// hides the keyboard of the focused field.
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			if(this.getCurrentFocus() != null && this.getCurrentFocus().getWindowToken() != null){
				manager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}
	
	class MyHandler extends Handler{
		
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			switch (msg.what) {
			case REGISTER:
				String jsonString = (String)msg.obj;
				// jsonDecode must run first, because it sets message and isLogin, which are used
				// just below.
				jsonDecode(jsonString);
				Toast.makeText(RegisterAcitivity.this, message, Toast.LENGTH_SHORT).show();
				if(pd.isShowing()){
					pd.dismiss();
				}
				// On failure the screen stays open and only the server's message is shown.
				if(isLogin){
					Intent intent = new Intent(RegisterAcitivity.this, RegisterShopAcitivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.anim_infromright, R.anim.anim_outtoleft);
					RegisterAcitivity.this.finish();
				}
				break;
			case TIMEOUT:
				if(pd.isShowing()){
					pd.dismiss();
				}
				Toast.makeText(RegisterAcitivity.this, R.string.timeout, Toast.LENGTH_SHORT).show();
				break;
			default:
				;
				break;
			}
		}
	}
	
	/**
	 * 检测键盘高度
	 */
	private void checkKeyboardHeight(final View parentLayout) {

		 parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

		 @Override
		 public void onGlobalLayout() {

		 Rect r = new Rect();

		 parentLayout.getWindowVisibleDisplayFrame(r);

		 int screenHeight = parentLayout.getRootView().getHeight();
		 // The root view's height minus the bottom of the visible frame gives the space covered by
		 // the keyboard, for example 1920 − 1100 = 820 pixels.
		 int heightDiffrence = screenHeight - (r.bottom); 

		 previousHeightDiffrence = heightDiffrence;
		 // A gap of more than 100 pixels counts as an open keyboard. Once it is saved,
		 // keyboardHeight is non-zero, so later layouts never overwrite it, even though the
		 // listener stays registered.
		 if (heightDiffrence > 100 && keyboardHeight == 0) { 

			 SharedPreferences.Editor editor = preferences.edit();
			 
			 keyboardHeight = heightDiffrence; 

			 editor.putInt("keyboardHeight", keyboardHeight);
			 
			 editor.commit();
			 
		 }
		 }
		 });
	}

}
