package com.torviria.weishang.myshop;

import static org.junit.Assert.assertEquals;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.View;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.UserInfo;
import com.torviria.weishang.myweishop.AboutUsActivity;
import com.torviria.weishang.myweishop.FeedBackActivity;
import com.torviria.weishang.myweishop.PersonalInfoActivity;
import com.torviria.weishang.myweishop.SysSetActivity;
import com.torviria.weishang.myweishop.UserQRcodeActivity;
import com.torviria.weishang.net.HttpUtil;

import weishang.server.Store;

/** J25: settings, the only way to feedback and about; the user's QR code, saved to the gallery. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends MyShopTestBase {

	private SysSetActivity settings(boolean newVersion) {
		return start(SysSetActivity.class, new Intent().putExtra("isNewVersion", newVersion).putExtra("clientVersion", 11.0d));
	}

	@Test
	public void feedbackIsStoredAndAboutOpens() {
		SysSetActivity set = settings(false);
		assertEquals("V11.0", text(set.getWindow().getDecorView(), R.id.txtVersion));
		assertEquals(View.GONE, set.findViewById(R.id.imgNewUpdate).getVisibility());
		tap(set, R.id.checkVersionLayout);
		assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());

		tap(set, R.id.aboutLayout);
		assertEquals(AboutUsActivity.class.getName(), waitForStart(set).getComponent().getClassName());
		tap(set, R.id.feedbackLayout);
		Intent next = waitForStart(set);
		assertEquals(FeedBackActivity.class.getName(), next.getComponent().getClassName());
		FeedBackActivity feedback = (FeedBackActivity) start(next);
		tap(feedback, R.id.btnSubmit);
		assertEquals(string(R.string.fb_submit_hint), ShadowToast.getTextOfLatestToast());
		type(feedback, R.id.txtContent, "希望能按城市筛选");
		type(feedback, R.id.txtLinkinfo, "shop@example.com");
		tap(feedback, R.id.btnSubmit);
		waitForToast(string(R.string.fb_submit_suc_hint));
		Map<String, Object> row = row("feedbacks", "content", "希望能按城市筛选");
		assertEquals("shop@example.com", row.get("link"));
		assertEquals(me.get("userId"), row.get("userId"));
		assertEquals("", text(feedback.getWindow().getDecorView(), R.id.txtContent));
	}

	@Test
	public void newVersionIsMarked() {
		SysSetActivity set = settings(true);
		assertEquals(View.VISIBLE, set.findViewById(R.id.imgNewUpdate).getVisibility());
		tap(set, R.id.checkVersionLayout);
		assertEquals(true, ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void qrCodeShowsAndSavesToGallery() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", "qrcode");
		UserInfo.qrCode = new JSONObject(HttpUtil.post(picture("qr.jpg", 0x000000), HttpUtil.Host + "createResource.json",
				params, "fileData")).getString("path");
		PersonalInfoActivity info = start(PersonalInfoActivity.class, new Intent());
		tap(info, R.id.QRcodeLayout);
		Intent next = waitForStart(info);
		assertEquals(UserQRcodeActivity.class.getName(), next.getComponent().getClassName());
		UserQRcodeActivity qr = (UserQRcodeActivity) start(next);
		assertEquals(Store.str(me.get("userRealName")), text(qr.getWindow().getDecorView(), R.id.txtName));
		assertEquals("杭州", text(qr.getWindow().getDecorView(), R.id.txtCity));
		tap(qr, R.id.btnSaveToPhone);
		waitForToast("保存成功");
	}
}
