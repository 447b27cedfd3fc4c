/*
 * Shows a static about screen; its only behavior is the return image closing the activity.
 */
package com.torviria.weishang.myweishop;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.torviria.weishang.R;

public class AboutUsActivity  extends Activity{
	private ImageView imgReturn;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aboutus);
	
		imgReturn=(ImageView) findViewById(R.id.imgReturn);
		imgReturn.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				AboutUsActivity.this.finish();
				// Called right after finish so the exit uses the left-to-right slide instead of
				// the default animation.
				AboutUsActivity.this.overridePendingTransition(R.anim.anim_infromleft,R.anim.anim_outtoright);
			}
		});
	}
}
