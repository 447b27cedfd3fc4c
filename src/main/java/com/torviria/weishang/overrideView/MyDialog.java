/*
 * Shows a themed dialog with two tappable text views, reply and cancel, and passes each tap to a
 * caller-supplied callback. Neither listener dismisses the dialog, so the callbacks must do that
 * if it is wanted.
 */
package com.torviria.weishang.overrideView;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torviria.weishang.R;

public class MyDialog extends Dialog {
	Context context;
	Reply reply;
	Cancle cancle;

	public interface Reply {
		public void method();
	}
	public interface Cancle{
		public void cancle();
	}
	public MyDialog(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Only this constructor sets reply and cancle, and the listeners in onCreate call them without
	 * a null check.
	 */
	public MyDialog(Context context, int theme, Reply reply,Cancle cancle) {
		super(context, theme);
		this.reply = reply;
		this.cancle=cancle;
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_dailog); // 设置content
		TextView replytxt= (TextView) findViewById(R.id.reply);
		TextView cancletxt=(TextView) findViewById(R.id.cancle);
	
		/* 点击事件 */
	    replytxt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				reply.method();
				
			}
		});
	    cancletxt.setOnClickListener(new View.OnClickListener() {
	    	
	    	@Override
	    	public void onClick(View arg0) {
	    		cancle.cancle();
	    		
	    	}
	    });
		
	}

}
