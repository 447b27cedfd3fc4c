/*
 * Shows a themed confirmation dialog with a page count and passes its two button taps to
 * caller-supplied callbacks: cancel goes to CancleBack and submit goes to Submit. Nothing here
 * dismisses the dialog, so the callbacks decide what happens next.
 */
package com.torviria.weishang.overrideView;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torviria.weishang.R;

public class CustomDialog extends Dialog {
	Context context;
	Submit submit;
	CancleBack cancleBack;
	String page;
	public interface Submit{
		public void submit();
	}
	public interface CancleBack{
		public void cancle();
	}
	public CustomDialog(Context context) {
		super(context);
		this.context = context;
	}
	/**
	 * The listeners set in onCreate call cancleBack and submit with no null check, so a dialog
	 * that will be shown needs both passed through this constructor.
	 */
	public CustomDialog(Context context,String page,int theme,CancleBack cancleBack,Submit submit) {
		super(context, theme);
		this.context = context;
		this.cancleBack = cancleBack;
		this.submit = submit;
		this.page=page;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alert_dialog);
		Button btnCancel = (Button) findViewById(R.id.action_cancle);
		Button btnSubmit = (Button) findViewById(R.id.action_submit);
		TextView pageNum = (TextView) findViewById(R.id.pageNum);
		// Shows the page string followed by the 页 suffix; for example, "3" becomes "3页".
		pageNum.setText(page+"页");
		btnCancel.setOnClickListener(new  android.view.View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				cancleBack.cancle();
			}
		});
		btnSubmit.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				submit.submit();
			}
		});
	}
}
