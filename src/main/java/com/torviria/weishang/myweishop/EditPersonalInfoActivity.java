/*
 * Lets the user edit one personal-info field, chosen by the int extra "from" (the view id of the
 * row that opened this screen) and pre-filled from the "content" extra. initData shows only that
 * field's editor and title. The save click checks that field's text with ToolsUtil and returns it
 * under a field-specific extra key and result code, then closes with a slide animation. The shared
 * field `from` is set once in initData, and both the save listener and MyTextWatcher branch on it.
 * dispatchTouchEvent hides the soft keyboard when a tap lands where ToolsUtil says it should.
 */
package com.torviria.weishang.myweishop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torviria.weishang.R;
import com.torviria.weishang.common.ToolsUtil;

/**
 * 编辑个人信息
 * 
 */
public class EditPersonalInfoActivity extends Activity{
	//返回码
	private final int TONAME_CODE = 1007;
	/**
	 * Each field has its own result code, passed as setResult's resultCode, so the caller can tell
	 * which extra key to read.
	 */
	private final int TONICKNAME_CODE = 1008;
	private final int TOQQ_CODE = 1009;
	private final int TOEMAIL_CODE = 1010;
	private final int TOWEIXING_CODE = 1011;
	private final int TOINTRODUCTION_CODE = 1012;
	private final int TOMOOD_CODE = 1013;
	//控件声明
	private LinearLayout InLayout;
	private TextView txtCancel,txtTital,txtSave,txtCanInput;
	private EditText txtName,txtQQ,txtEmail,txtWeixing,txtIntroduction,txtMood;
	private ImageView imgDeleteName;
	/**
	 * Initial text from the "content" extra; it may be null, and every setSelection call in
	 * initData maps null to position 0.
	 */
	private String content;
	/**
	 * Holds -1 when the extra is absent; -1 matches no case, so no editor is shown and save does
	 * nothing.
	 */
	private int from;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editpersonalinfo);
		// init must run first because initData writes to the views init looks up. Setting text on
		// txtMood or txtIntroduction also fires the watchers init attached, and `from` is already
		// assigned by then.
		init();
		initData();
	}
	
	private void init(){
		InLayout =(LinearLayout) this.findViewById(R.id.InLayout);
		txtCancel =(TextView) this.findViewById(R.id.txtCancel);
		txtTital = (TextView) this.findViewById(R.id.txtTital);
		txtName = (EditText) this.findViewById(R.id.txtName);
		txtQQ = (EditText) this.findViewById(R.id.txtQQ);
		txtEmail = (EditText) this.findViewById(R.id.txtEmail);
		txtWeixing = (EditText) this.findViewById(R.id.txtWeixing);
		txtIntroduction = (EditText) this.findViewById(R.id.txtIntroduction);
		txtMood = (EditText) this.findViewById(R.id.txtMood);
		imgDeleteName = (ImageView) this.findViewById(R.id.imgDeleteName);
		txtCanInput = (TextView) this.findViewById(R.id.txtCanInput);
		
		txtCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				// Calling overridePendingTransition right after finish gives the slide-out
				// animation; every exit path repeats this pair.
				overridePendingTransition(R.anim.anim_infromleft, R.anim.anim_outtoright);
			}
		});
		
		//保存点击事件
		txtSave = (TextView) this.findViewById(R.id.txtSave);
		txtSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// value stays null if getText returns null; some branches guard against null
				// themselves, others pass it straight to ToolsUtil.
				String value = null;
				Intent it = new Intent();
				switch (from) {
				// Name is trimmed and must be non-empty and pass isConentHasNoSpace; for example "
				// Tom " is returned as "Tom".
				case R.id.nameLayout:
					if (txtName.getText()!=null)
						value = txtName.getText().toString().trim();
					
					if (value!=null && value.length()>0 && ToolsUtil.isConentHasNoSpace(value)) {
						it.putExtra("name", value);
						setResult(TONAME_CODE, it);
						finish();
						overridePendingTransition(R.anim.anim_infromleft, R.anim.anim_outtoright);
					}else {
						Toast.makeText(EditPersonalInfoActivity.this, "请输入姓名或存在非法字符", Toast.LENGTH_SHORT).show();
					}
					break;
				// Mood is neither trimmed nor length-checked, so an empty string goes straight to
				// isConentHasSpace.
				case R.id.moodLayout:
					if (txtMood.getText()!=null)
						value = txtMood.getText().toString();
					
					if (ToolsUtil.isConentHasSpace(value)) {
						it.putExtra("mood", value);
						setResult(TOMOOD_CODE, it);
						finish();
						overridePendingTransition(R.anim.anim_infromleft, R.anim.anim_outtoright);
					}else {
						Toast.makeText(EditPersonalInfoActivity.this, R.string.stringerror, Toast.LENGTH_SHORT).show();
					}
					break;
				// Nickname reads txtName, the same EditText the name case uses, but without
				// trimming.
				case R.id.nicknameLayout:
					if (txtName.getText()!=null)
						value = txtName.getText().toString();
					
					if (ToolsUtil.isConentHasNoSpace(value)) {
						it.putExtra("nickname", value);
						setResult(TONICKNAME_CODE, it);
						finish();
						overridePendingTransition(R.anim.anim_infromleft, R.anim.anim_outtoright);
					}else {
						Toast.makeText(EditPersonalInfoActivity.this, R.string.stringerror, Toast.LENGTH_SHORT).show();
					}
					break;
				case R.id.qqLayout:
					if (txtQQ.getText()!=null)
						value = txtQQ.getText().toString();
					
					if (ToolsUtil.isConentHasNoSpace(value)) {
						it.putExtra("qq", value);
						setResult(TOQQ_CODE, it);
						finish();
						overridePendingTransition(R.anim.anim_infromleft, R.anim.anim_outtoright);
					}else {
						Toast.makeText(EditPersonalInfoActivity.this, R.string.stringerror, Toast.LENGTH_SHORT).show();
					}
					break;
				// Email is trimmed, and empty input gets its own prompt, separate from the
				// malformed-address toast.
				case R.id.emailLayout:
					if (txtEmail.getText()!=null)
						value = txtEmail.getText().toString().trim();
					
					if (value!=null && value.length()>0) {
						if (ToolsUtil.isEmail(value)) {
							it.putExtra("email", value);
							setResult(TOEMAIL_CODE, it);
							finish();
							overridePendingTransition(R.anim.anim_infromleft, R.anim.anim_outtoright);
						}else {
							Toast.makeText(EditPersonalInfoActivity.this, R.string.inputemail_error, Toast.LENGTH_SHORT).show();
						}
					}else {
						Toast.makeText(EditPersonalInfoActivity.this, "请输入Email", Toast.LENGTH_SHORT).show();
					}
					break;
				case R.id.weixingLayout:
					if (txtWeixing.getText()!=null)
						value = txtWeixing.getText().toString();
					
					// The check length()>5 requires at least 6 characters: "abcde" is rejected,
					// while "abcdef" goes on to isConentHasNoSpaceCH.
					if (value!=null && value.length()>5 && ToolsUtil.isConentHasNoSpaceCH(value)) {
						it.putExtra("weixing", value);
						setResult(TOWEIXING_CODE, it);
						finish();
						overridePendingTransition(R.anim.anim_infromleft, R.anim.anim_outtoright);
					}else {
						Toast.makeText(EditPersonalInfoActivity.this, "请输入6位或以上微信号或格式异常", Toast.LENGTH_SHORT).show();
					}
					break;
				case R.id.introductionLayout:
					if (txtIntroduction.getText()!=null)
						value = txtIntroduction.getText().toString();
					
					if (ToolsUtil.isConentHasSpace(value)) {
						it.putExtra("introduction", value);
						setResult(TOINTRODUCTION_CODE, it);
						finish();
						overridePendingTransition(R.anim.anim_infromleft, R.anim.anim_outtoright);
					}else {
						Toast.makeText(EditPersonalInfoActivity.this, R.string.stringerror, Toast.LENGTH_SHORT).show();
					}
					break;
				// For an unrecognised `from`, tapping save neither returns a result nor closes the
				// screen.
				default:
					break;
				}
			}
		});
		
		//还可以输入字数监听
		txtIntroduction.addTextChangedListener(new MyTextWatcher());
		txtMood.addTextChangedListener(new MyTextWatcher());
	}
	
	//初始化数据
	private void initData(){
		Intent it = this.getIntent();
		content = it.getStringExtra("content");	
		from = it.getIntExtra("from", -1);
		switch (from) {
		case R.id.nameLayout:
			txtTital.setText(R.string.my_name);
			txtName.setText(content);
			// Puts the cursor after the pre-filled text, e.g. content "Tom" puts it at 3.
			txtName.setSelection(content==null ? 0 : content.length());
			txtName.setVisibility(View.VISIBLE);
			imgDeleteName.setVisibility(View.VISIBLE);
			txtCanInput.setVisibility(View.GONE);
			// The clear button is shown and wired only for the single-line fields; mood and
			// introduction hide it and show the character counter instead.
			imgDeleteName.setOnClickListener(new MyOnClickListener());
			break;
		case R.id.moodLayout:
			txtTital.setText(R.string.my_mood);
			txtMood.setText(content);
			txtMood.setSelection(content==null ? 0 : content.length());
			txtMood.setVisibility(View.VISIBLE);
			imgDeleteName.setVisibility(View.GONE);
			InLayout.setVisibility(View.VISIBLE);
			txtCanInput.setVisibility(View.VISIBLE);
			// Remaining count is 20 minus the current length, e.g. 7 characters shows 13; the same
			// formula is repeated in MyTextWatcher.
			txtCanInput.setText("你还可以输入"+(20-(txtMood.getText()!=null ? txtMood.getText().length() : 0))+"字");
			break;
		case R.id.nicknameLayout:
			txtTital.setText(R.string.my_nickname);
			txtName.setText(content);
			txtName.setSelection(content==null ? 0 : content.length());
			txtName.setVisibility(View.VISIBLE);
			txtCanInput.setVisibility(View.GONE);
			imgDeleteName.setVisibility(View.VISIBLE);
			imgDeleteName.setOnClickListener(new MyOnClickListener());
			break;
		case R.id.qqLayout:
			txtTital.setText(R.string.my_qq);
			txtQQ.setText(content);
			txtQQ.setSelection(content==null ? 0 : content.length());
			txtQQ.setVisibility(View.VISIBLE);
			txtCanInput.setVisibility(View.GONE);
			imgDeleteName.setVisibility(View.VISIBLE);
			imgDeleteName.setOnClickListener(new MyOnClickListener());
			break;
		case R.id.emailLayout:
			txtTital.setText(R.string.my_email);
			txtEmail.setText(content);
			txtEmail.setSelection(content==null ? 0 : content.length());
			txtEmail.setVisibility(View.VISIBLE);
			txtCanInput.setVisibility(View.GONE);
			imgDeleteName.setVisibility(View.VISIBLE);
			imgDeleteName.setOnClickListener(new MyOnClickListener());
			break;
		case R.id.weixingLayout:
			txtTital.setText(R.string.my_weixing);
			txtWeixing.setText(content);
			txtWeixing.setSelection(content==null ? 0 : content.length());
			txtWeixing.setVisibility(View.VISIBLE);
			txtCanInput.setVisibility(View.GONE);
			imgDeleteName.setVisibility(View.VISIBLE);
			imgDeleteName.setOnClickListener(new MyOnClickListener());
			break;
		case R.id.introductionLayout:
			txtTital.setText(R.string.my_introduction);
			txtIntroduction.setText(content);
			txtIntroduction.setSelection(content==null ? 0 : content.length());
			txtIntroduction.setVisibility(View.VISIBLE);
			imgDeleteName.setVisibility(View.GONE);
			InLayout.setVisibility(View.VISIBLE);
			txtCanInput.setVisibility(View.VISIBLE);
			// Introduction uses a 500-character budget, e.g. 120 characters shows 380.
			txtCanInput.setText("你还可以输入"+(500-(txtIntroduction.getText()!=null ? txtIntroduction.getText().length() : 0))+"字");
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean ret = false;
		// On ACTION_DOWN the keyboard check runs first, and the touch is still passed on normally
		// afterwards.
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
			// For other actions the window gets the first chance to consume the event; only if it
			// does not is the activity's onTouchEvent used for the result.
			if (getWindow().superDispatchTouchEvent(event)) {
				return true;
			}
			ret =  onTouchEvent(event);
		}
		return ret;
	}
	
	//删除按钮点击事件
	class MyOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// Clears every editor except txtMood regardless of which one is visible; only the
			// shown field matters to the user.
			txtName.setText(null);
			txtQQ.setText(null);
			txtEmail.setText(null);
			txtWeixing.setText(null);
			txtIntroduction.setText(null);
		}
		
	}
	
	//还可以输入字数 监听
	class MyTextWatcher implements TextWatcher{

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {	
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Any `from` other than introduction updates the 20-character mood counter; the
			// watcher is only attached to txtIntroduction and txtMood.
			if (from == R.id.introductionLayout) {
				txtCanInput.setText("你还可以输入"+(500-(txtIntroduction.getText()!=null ? txtIntroduction.getText().length() : 0))+"字");
			}else {
				txtCanInput.setText("你还可以输入"+(20-(txtMood.getText()!=null ? txtMood.getText().length() : 0))+"字");
			}
		}
		
	}
}
