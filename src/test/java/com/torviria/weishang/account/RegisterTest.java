/*
 * Tests registration from the loading screen, through the user agreement, up to the shop profile
 * screen. The agreement is opened for a result, and that result is handed back to the register
 * screen by hand with receiveResult. A phone that is already registered is refused with the
 * server's message, and its stored password stays as it was.
 */
package com.torviria.weishang.account;

import static com.torviria.weishang.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torviria.weishang.R;
import com.torviria.weishang.TestSupport;
import com.torviria.weishang.bean.UserInfo;
import com.torviria.weishang.login.LoadingActivity;
import com.torviria.weishang.login.RegisterAcitivity;
import com.torviria.weishang.login.RegisterShopAcitivity;
import com.torviria.weishang.login.UserAgreementActivity;

/** J4: registering from the start screen, with the user agreement. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends AccountTestBase {

	@Test
	public void registerFromStartCreatesUserAndLeadsToShopProfile() {
		LoadingActivity loading = start(LoadingActivity.class, null);
		View button = loading.findViewById(R.id.btnRegister);
		waitFor(() -> button.getVisibility() == View.VISIBLE);
		button.performClick();
		RegisterAcitivity register = (RegisterAcitivity) start(shadowOf(loading).getNextStartedActivity());

		CheckBox agreed = (CheckBox) register.findViewById(R.id.selected);
		// Unchecked first, so the tick seen after the agreement must come from the agreement's
		// result.
		agreed.setChecked(false);
		tap(register, R.id.userAgreement);
		IntentForResult request = nextForResult(register);
		UserAgreementActivity agreement = (UserAgreementActivity) start(request.intent);
		assertTrue(((TextView) agreement.findViewById(R.id.txtAgreen)).getText().toString()
				.startsWith("微商用户使用协议"));
		tap(agreement, R.id.txtOk);
		ShadowActivity shadowAgreement = shadowOf(agreement);
		// Delivers the code and intent the agreement set on OK to the register screen.
		shadowOf(register).receiveResult(request.intent, shadowAgreement.getResultCode(),
				shadowAgreement.getResultIntent());
		assertTrue(agreed.isChecked());

		String phone = phone();
		register(register, phone);
		Intent next = waitForStart(register);
		assertEquals(RegisterShopAcitivity.class.getName(), next.getComponent().getClassName());
		Map<String, Object> user = user(phone);
		// The row keeps the password exactly as the register helper typed it.
		assertEquals("secret1", user.get("password"));
		// UserInfo now holds the new user's id and store id, matching the server's row.
		assertEquals(user.get("userId"), UserInfo.userId);
		assertEquals(user.get("storeId"), UserInfo.storeId);
	}

	@Test
	public void registeredPhoneGetsServerMessageAndStays() {
		String phone = phone();
		// This password differs from the one the helper types, so the last check shows the
		// existing row was not overwritten.
		TestSupport.addUser(phone, "old-pw", "冯二");
		RegisterAcitivity register = start(RegisterAcitivity.class, null);
		register(register, phone);
		waitForToast("该手机号已注册");
		assertNull(shadowOf(register).getNextStartedActivity());
		assertEquals("old-pw", user(phone).get("password"));
	}
}
