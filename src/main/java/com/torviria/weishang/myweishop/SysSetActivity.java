/*
 * Shows the system settings page, whose state comes only from two intent extras read once in
 * onCreate before init() wires the views. isNewVersion drives both the update dot and what the
 * check-version row does, while clientVersion is only displayed. The feedback and about rows just
 * open their screens with the forward slide animation.
 */
package com.torviria.weishang.myweishop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torviria.weishang.R;
import com.torviria.weishang.net.HttpUtil;

/**
 * 系统设置：版本检查、意见反馈、关于我们。
 * 由 MyWeiShopFragment 打开，带入 isNewVersion（服务器有新版本）和 clientVersion（当前版本号）。
 */
public class SysSetActivity extends Activity {
	private TextView imgReturn;
	private LinearLayout checkVersionLayout, feedbackLayout, aboutLayout;
	private TextView txtVersion;
	private ImageView imgNewUpdate;
	private boolean isNewVersion;
	private double clientVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sysset);
		Intent intent = getIntent();
		isNewVersion = intent.getBooleanExtra("isNewVersion", false);
		// The defaults false and 0 apply when the extras are absent, so a bare launch shows no
		// update dot and "V0.0".
		clientVersion = intent.getDoubleExtra("clientVersion", 0);
		init();
	}

	private void init() {
		imgReturn = (TextView) findViewById(R.id.imgReturn);
		imgReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.anim_infromleft, R.anim.anim_outtoright);
			}
		});
		txtVersion = (TextView) findViewById(R.id.txtVersion);
		// Concatenating a double always shows a decimal part: 1.2 gives "V1.2" and 2 gives "V2.0".
		txtVersion.setText("V" + clientVersion);
		// 有新版本时显示红点
		imgNewUpdate = (ImageView) findViewById(R.id.imgNewUpdate);
		imgNewUpdate.setVisibility(isNewVersion ? View.VISIBLE : View.GONE);

		checkVersionLayout = (LinearLayout) findViewById(R.id.checkVersionLayout);
		checkVersionLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing is requested from the server here. The answer rests entirely on the flag
				// passed in.
				if (!isNewVersion) {
					Toast.makeText(SysSetActivity.this, "当前已是最新版本", Toast.LENGTH_SHORT).show();
					return;
				}
				// 有新版本时问一下，确定后交给浏览器下载安装包
				AlertDialog.Builder builder = new AlertDialog.Builder(SysSetActivity.this);
				builder.setTitle(R.string.hint);
				builder.setMessage("发现新版本，是否下载更新？");
				builder.setPositiveButton(R.string.cancel, null);
				// The download starts only from the button that carries R.string.confirm. The
				// other button just closes the dialog.
				builder.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// ACTION_VIEW hands the download URL to whichever app handles such links.
						// If no app can, startActivity throws ActivityNotFoundException.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(HttpUtil.DownLoadHost)));
					}
				});
				builder.show();
			}
		});
		feedbackLayout = (LinearLayout) findViewById(R.id.feedbackLayout);
		feedbackLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SysSetActivity.this, FeedBackActivity.class));
				overridePendingTransition(R.anim.anim_infromright, R.anim.anim_outtoleft);
			}
		});
		aboutLayout = (LinearLayout) findViewById(R.id.aboutLayout);
		aboutLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SysSetActivity.this, AboutUsActivity.class));
				overridePendingTransition(R.anim.anim_infromright, R.anim.anim_outtoleft);
			}
		});
	}
}
