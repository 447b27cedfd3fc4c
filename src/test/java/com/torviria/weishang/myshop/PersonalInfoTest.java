/*
 * Drives the profile screen end to end under Robolectric, then checks the user row in the server
 * store and the static UserInfo copy. Each field changes through a round trip to the edit screen.
 * The test starts that screen from the intent the profile screen sent, types and saves, then hands
 * the edit screen's result back to the profile screen through its shadow. City and main materials
 * arrive the two ways the test delivers them: as an activity result and as a new intent to the
 * same instance. The second test shows that refused values keep the edit screen open and leave the
 * stored name unchanged.
 */
package com.torviria.weishang.myshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.torviria.weishang.R;
import com.torviria.weishang.TestSupport;
import com.torviria.weishang.bean.CityInfo;
import com.torviria.weishang.bean.SerializableMap;
import com.torviria.weishang.bean.UserInfo;
import com.torviria.weishang.login.PlaceCityActivity;
import com.torviria.weishang.myweishop.EditPersonalInfoActivity;
import com.torviria.weishang.myweishop.PersonalInfoActivity;

import weishang.server.Store;

/** J23: the profile: avatar, fields edited on their own screen, city, main materials, saved; and its checks. */
@RunWith(RobolectricTestRunner.class)
public class PersonalInfoTest extends MyShopTestBase {

	/** Edits one field on EditPersonalInfoActivity and hands the result back; answers the text the edit screen was opened with. */
	private String edit(PersonalInfoActivity a, int layout, int field, String value) {
		tap(a, layout);
		Intent open = waitForStart(a);
		// The intent the profile screen sent must carry the tapped layout id as "from". The edit
		// screen is then started with that very intent, so it sees the same extra.
		assertEquals(layout, open.getIntExtra("from", -1));
		EditPersonalInfoActivity edit = start(EditPersonalInfoActivity.class, open);
		// Read before typing, so the return value is the text the screen opened with, for example
		// the seeded name "茶具店".
		String shown = text(edit.getWindow().getDecorView(), field);
		type(edit, field, value);
		tap(edit, R.id.txtSave);
		// A refused value would leave the edit screen open, and the result handed back below would
		// then mean nothing.
		assertTrue(edit.isFinishing());
		// Passing the original intent as the request ties the result to the request the profile
		// screen made. The code and data are whatever the edit screen set while finishing.
		shadowOf(a).receiveResult(open, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		return shown;
	}

	@Test
	public void editsAvatarFieldsCityAndMaterialsAndSaves() {
		// Built with a controller rather than start because c.newIntent later delivers the main
		// materials to this same instance.
		ActivityController<PersonalInfoActivity> c = Robolectric.buildActivity(PersonalInfoActivity.class, new Intent()).setup();
		PersonalInfoActivity a = c.get();
		// The seeded QQ is empty, so the profile shows the "暂无" placeholder instead.
		assertEquals("暂无", text(a.getWindow().getDecorView(), R.id.txtInputQQ));

		assertEquals("茶具店", edit(a, R.id.nameLayout, R.id.txtName, "青瓷小铺"));
		assertEquals("开张大吉", edit(a, R.id.moodLayout, R.id.txtMood, "生意兴隆"));
		// The name saved on the edit screen shows on the profile screen once the result has been
		// received.
		assertEquals("青瓷小铺", text(a.getWindow().getDecorView(), R.id.txtInputName));
		// an empty QQ opens its edit screen empty, not with the "暂无" shown for it
		assertEquals("", edit(a, R.id.qqLayout, R.id.txtQQ, "12345"));

		tap(a, R.id.placeLayout);
		Intent city = waitForStart(a);
		// The city chooser is its own screen. Its answer is a CityInfo under "cityinfo", and the
		// id set here is what saving later writes to "areas".
		assertEquals(PlaceCityActivity.class.getName(), city.getComponent().getClassName());
		CityInfo hangzhou = new CityInfo();
		hangzhou.setId("330100");
		hangzhou.setAreaName("杭州市");
		shadowOf(a).receiveResult(city, Activity.RESULT_OK, new Intent().putExtra("cityinfo", hangzhou));

		// The key "2" is what saving writes to productClassTypes; the value is only its display
		// name.
		Map<String, Object> chosen = new HashMap<String, Object>();
		chosen.put("2", "男装");
		SerializableMap map = new SerializableMap();
		map.setMap(chosen);
		c.newIntent(new Intent().putExtra("selectedmap", map));

		// avatar: album, crop, upload
		tap(a, R.id.imgHead);
		// Item 1 of the avatar dialog is the album choice, which starts a picker. The picker's
		// result in turn starts the crop, read by the next waitForStart.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = waitForStart(a);
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
		Intent crop = waitForStart(a);
		// a crop that cannot be stored leaves no upload waiting
		File temp = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
		// mkdirs makes temp.jpg a directory, so the crop bitmap cannot be written to that path.
		temp.mkdirs();
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888)));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// With the directory gone the same crop result can be stored and uploaded. Waiting for the
		// dialog to close means the upload ended before saving.
		temp.delete();
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888)));
		TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

		tap(a, R.id.btnSave);
		waitForToast("保存成功");
		Map<String, Object> user = row("users", "userId", me.get("userId"));
		assertEquals("青瓷小铺", user.get("userRealName"));
		assertEquals("生意兴隆", user.get("mood"));
		assertEquals("330100", user.get("areas"));
		assertEquals("2", user.get("productClassTypes"));
		// Only the prefix is checked because the file name under upload/ is chosen by the server.
		assertTrue(Store.str(user.get("userImage")).startsWith("upload/"));
		// the "暂无" shown for an empty QQ or introduction is not saved as their value
		assertEquals("12345", user.get("userQQ"));
		assertNotEquals("暂无", user.get("userContent"));
		assertEquals("青瓷小铺", UserInfo.userRealName);
	}

	@Test
	public void fieldChecksRefuseBadValues() {
		PersonalInfoActivity a = start(PersonalInfoActivity.class, new Intent());
		// "abc" is three characters, short of the six a WeChat id needs, so saving only shows the
		// error toast.
		tap(a, R.id.weixingLayout);
		EditPersonalInfoActivity edit = start(EditPersonalInfoActivity.class, waitForStart(a));
		type(edit, R.id.txtWeixing, "abc");
		tap(edit, R.id.txtSave);
		waitForToast("请输入6位或以上微信号或格式异常");
		// The refused WeChat screen stays open, yet the profile screen still takes taps and starts
		// a separate edit screen for e-mail.
		tap(a, R.id.emailLayout);
		edit = start(EditPersonalInfoActivity.class, waitForStart(a));
		type(edit, R.id.txtEmail, "not-an-email");
		tap(edit, R.id.txtSave);
		waitForToast(string(R.string.inputemail_error));
		assertTrue(!edit.isFinishing());

		// an empty e-mail shows "暂无", which saving refuses; no main materials open the screen too
		UserInfo.userEmail = null;
		// The profile screen reads these static fields as it starts, so they are cleared before a
		// second one is started.
		UserInfo.productClassTypes = null;
		UserInfo.productClassTypesCH = null;
		PersonalInfoActivity noEmail = start(PersonalInfoActivity.class, new Intent());
		tap(noEmail, R.id.btnSave);
		waitForToast(string(R.string.my_save_hint));
		// The refused save leaves the seeded name in the row.
		assertEquals("茶具店", row("users", "userId", me.get("userId")).get("userRealName"));
	}
}
