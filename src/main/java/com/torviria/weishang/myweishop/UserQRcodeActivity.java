/*
 * Shows a user's avatar, name, city and QR code, all taken from launch-intent extras, with the
 * images loaded through ImageLoader from HttpUtil.imgHost plus the relative paths. The save button
 * loads the QR image again as a bitmap and hands it to ImageUtil to store in the gallery. A
 * progress dialog covers the save and is closed on success or on a load failure. init binds the
 * views and listeners, so it must run before initData fills them.
 */
package com.torviria.weishang.myweishop;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torviria.weishang.R;
import com.torviria.weishang.common.ImageUtil;
import com.torviria.weishang.net.HttpUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

public class UserQRcodeActivity extends Activity {

	private ImageView imgHead;//头像
	private TextView txtName;//姓名
	private TextView txtCity;//城市
	private ImageView imgQRCode;//二维码
	private Button btnSaveToPhone;
	private ImageView imgReturn;
	
	/**
	 * Relative image paths; each is appended to HttpUtil.imgHost to form the load URL.
	 */
	private String qrCode;
	private String userImage;
	private String userRealName;
	private String areasCH;
	private ProgressDialog pd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userqrcode);
		Intent intent = getIntent();
		qrCode = intent.getStringExtra("qrCode");
		userImage = intent.getStringExtra("userImage");
		userRealName = intent.getStringExtra("userRealName");
		areasCH = intent.getStringExtra("areasCH");
		init();
		initData();
	}

	private void init() {
		imgHead = (ImageView) findViewById(R.id.imgHead);
		txtName = (TextView) findViewById(R.id.txtName);
		txtCity = (TextView) findViewById(R.id.txtCity);
		imgQRCode = (ImageView) findViewById(R.id.imgQRCode);
		btnSaveToPhone = (Button) findViewById(R.id.btnSaveToPhone);
		imgReturn = (ImageView) findViewById(R.id.imgReturn);
		imgReturn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.anim_infromleft, R.anim.anim_outtoright);
			}
		});
		btnSaveToPhone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A new dialog is created on each tap, and pd points to the latest one for the
				// callbacks below.
				pd = ProgressDialog.show(UserQRcodeActivity.this, null, "正在保存……");
				ImageLoader.getInstance().loadImage(HttpUtil.imgHost + qrCode, new ImageLoadingListener() {
					
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						if (pd.isShowing()) {
							pd.dismiss();
						}
						Toast.makeText(UserQRcodeActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
					}
					
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						// The gallery write happens before the success toast and dialog dismissal.
						ImageUtil.saveImageToGallery(UserQRcodeActivity.this, loadedImage);
						Toast.makeText(UserQRcodeActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
						if (pd.isShowing()) {
							pd.dismiss();
						}
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						
					}
				});
				
			}
		});
	}

	private void initData() {
		// The avatar and QR images load asynchronously into their views, while the text fields are
		// set immediately.
		ImageLoader.getInstance().displayImage(HttpUtil.imgHost + userImage, imgHead);
		txtName.setText(userRealName);
		txtCity.setText(areasCH);
		ImageLoader.getInstance().displayImage(HttpUtil.imgHost + qrCode, imgQRCode);
	}
}
