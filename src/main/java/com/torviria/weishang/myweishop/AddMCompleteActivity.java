/*
 * Offers three exits, each of which finishes this screen: back, start another add screen, or
 * preview. The id from the launching intent is stored in a field and forwarded only to the preview
 * screen.
 */
package com.torviria.weishang.myweishop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torviria.weishang.R;

public class AddMCompleteActivity extends Activity{
	private TextView imgReturn;
	private LinearLayout continueLayout,previewLayout;
	private String id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addmcomplete);
		// init runs before initData, but id is read only when preview is clicked, so the listener
		// still sees the value.
		init();
		initData();
	}
	
	private void init(){
		imgReturn = (TextView) findViewById(R.id.imgReturn);
		imgReturn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				AddMCompleteActivity.this.finish();
				AddMCompleteActivity.this.overridePendingTransition(R.anim.anim_infromleft,R.anim.anim_outtoright);
			}
		});
		
		continueLayout = (LinearLayout) findViewById(R.id.continueLayout);
		continueLayout.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(AddMCompleteActivity.this, AddMaterialActivity.class);
				startActivity(intent);
				// Finishing here replaces this screen with a fresh add screen rather than stacking
				// a new one above it.
				AddMCompleteActivity.this.finish();
				AddMCompleteActivity.this.overridePendingTransition(R.anim.anim_infromright,R.anim.anim_outtoleft);
			}
		});
		
		previewLayout = (LinearLayout) findViewById(R.id.previewLayout);
		previewLayout.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(AddMCompleteActivity.this, MaterialDetailActivity.class);
				// id is null if the launching intent carried no "id" extra; it is passed through
				// unchanged.
				intent.putExtra("id", id);
				startActivity(intent);
				AddMCompleteActivity.this.finish();
				AddMCompleteActivity.this.overridePendingTransition(R.anim.anim_infromright,R.anim.anim_outtoleft);
			}
		});
	}
	
	private void initData(){
		id = getIntent().getStringExtra("id");
	}
}
