/*
 * Covers the settings screen, feedback, about, and the user's QR code. settings starts the screen
 * with the two extras it reads, isNewVersion and clientVersion. The QR test registers a fresh
 * user, fills in the profile through the server, and logs in through the real login screen. It
 * then fetches the QR image the server made over HTTP and decodes it with ZXing, comparing the
 * text with the shop share link for the logged-in user.
 */
package com.torviria.weishang.myshop;

import static com.torviria.weishang.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.UserInfo;
import com.torviria.weishang.login.LoginActivity;
import com.torviria.weishang.myweishop.AboutUsActivity;
import com.torviria.weishang.myweishop.FeedBackActivity;
import com.torviria.weishang.myweishop.PersonalInfoActivity;
import com.torviria.weishang.myweishop.SysSetActivity;
import com.torviria.weishang.myweishop.UserQRcodeActivity;
import com.torviria.weishang.net.HttpUtil;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/** J25: settings, the only way to feedback and about; the user's QR code, saved to the gallery. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends MyShopTestBase {

	private SysSetActivity settings(boolean newVersion) {
		// clientVersion is passed as a double; 11.0 shows as "V11.0".
		return start(SysSetActivity.class, new Intent().putExtra("isNewVersion", newVersion).putExtra("clientVersion", 11.0d));
	}

	@Test
	public void feedbackIsStoredAndAboutOpens() {
		SysSetActivity set = settings(false);
		assertEquals("V11.0", text(set.getWindow().getDecorView(), R.id.txtVersion));
		// Without a new version the update mark stays hidden and the version check only shows a
		// toast.
		assertEquals(View.GONE, set.findViewById(R.id.imgNewUpdate).getVisibility());
		tap(set, R.id.checkVersionLayout);
		assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());

		tap(set, R.id.aboutLayout);
		assertEquals(AboutUsActivity.class.getName(), waitForStart(set).getComponent().getClassName());
		tap(set, R.id.feedbackLayout);
		Intent next = waitForStart(set);
		assertEquals(FeedBackActivity.class.getName(), next.getComponent().getClassName());
		FeedBackActivity feedback = (FeedBackActivity) start(next);
		// Submitting with no content shows fb_submit_hint instead of sending.
		tap(feedback, R.id.btnSubmit);
		assertEquals(string(R.string.fb_submit_hint), ShadowToast.getTextOfLatestToast());
		type(feedback, R.id.txtContent, "希望能按城市筛选");
		type(feedback, R.id.txtLinkinfo, "shop@example.com");
		tap(feedback, R.id.btnSubmit);
		waitForToast(string(R.string.fb_submit_suc_hint));
		// The stored row keeps the contact under "link" and the id of the logged-in seller me.
		Map<String, Object> row = row("feedbacks", "content", "希望能按城市筛选");
		assertEquals("shop@example.com", row.get("link"));
		assertEquals(me.get("userId"), row.get("userId"));
		// A successful submit clears the content field.
		assertEquals("", text(feedback.getWindow().getDecorView(), R.id.txtContent));
	}

	@Test
	public void newVersionIsMarked() {
		SysSetActivity set = settings(true);
		assertEquals(View.VISIBLE, set.findViewById(R.id.imgNewUpdate).getVisibility());
		tap(set, R.id.checkVersionLayout);
		// With a new version the same check opens a dialog instead of a toast.
		assertEquals(true, ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	/** A registered user's QR code, made by the server, holds the link shared for their shop. */
	@Test
	public void qrCodeShowsAndSavesToGallery() throws Exception {
		String phone = phone();
		String id = post("register.json", "phone", phone, "password", "secret1", "md5", HttpUtil.md5)
				.getJSONObject("user").getString("userId");
		// Area "1" is what the QR screen later shows as 北京, and the name appears there as 扫码店.
		post("updateUserInfo.json", "userId", id, "userRealName", "扫码店", "productClassTypes", "101", "areas", "1",
				"md5", HttpUtil.md5);
		LoginActivity login = start(LoginActivity.class, null);
		type(login, R.id.txtInputUser, phone);
		type(login, R.id.txtInputPassword, "secret1");
		tap(login, R.id.imgLogin);
		// The next screen starting is taken as the login having finished, which is when
		// UserInfo.userId holds the new user used below.
		waitForStart(login);

		PersonalInfoActivity info = start(PersonalInfoActivity.class, new Intent());
		tap(info, R.id.QRcodeLayout);
		Intent next = waitForStart(info);
		assertEquals(UserQRcodeActivity.class.getName(), next.getComponent().getClassName());
		String qrCode = next.getStringExtra("qrCode");
		// The intent carries the stored qrCode path; joined to imgHost it is the image URL read
		// next.
		assertEquals(row("users", "userPhone", phone).get("qrCode"), qrCode);
		BufferedImage png = ImageIO.read(new URL(HttpUtil.imgHost + qrCode));
		// getRGB fills packed ARGB ints row by row with a stride of the width, the layout
		// RGBLuminanceSource takes.
		int[] pixels = png.getRGB(0, 0, png.getWidth(), png.getHeight(), null, 0, png.getWidth());
		// The decoded text must be the share host plus /wshop.html?toUserId= and the logged-in
		// user's id.
		assertEquals(HttpUtil.html5ShareHost + "/wshop.html?toUserId=" + UserInfo.userId, new QRCodeReader().decode(
				new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(png.getWidth(), png.getHeight(), pixels)))).getText());

		UserQRcodeActivity qr = (UserQRcodeActivity) start(next);
		assertEquals("扫码店", text(qr.getWindow().getDecorView(), R.id.txtName));
		assertEquals("北京", text(qr.getWindow().getDecorView(), R.id.txtCity));
		ImageView code = qr.findViewById(R.id.imgQRCode);
		// Saving is tapped only after the code image has been set on the view.
		waitFor(() -> code.getDrawable() != null);
		tap(qr, R.id.btnSaveToPhone);
		waitForToast("保存成功");
	}
}
