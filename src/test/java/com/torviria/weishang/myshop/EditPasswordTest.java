/*
 * Opens EditPassWordActivity the way a user does, from PersonalInfoActivity's password entry,
 * fills its three fields and taps save. The success test checks the users row, the static
 * UserInfo.userPassword and a login with the new password. The refusal test checks each validation
 * toast in turn and that the stored password stays "123456", the one MyShopTestBase gives every
 * shop.
 */
package com.torviria.weishang.myshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;

import com.torviria.weishang.R;
import com.torviria.weishang.TestSupport;
import com.torviria.weishang.bean.UserInfo;
import com.torviria.weishang.login.LoginActivity;
import com.torviria.weishang.main.MainActivity;
import com.torviria.weishang.myweishop.EditPassWordActivity;
import com.torviria.weishang.myweishop.PersonalInfoActivity;

import weishang.server.Store;

/** J24: changing the password from the profile; the new one then logs in. */
@RunWith(RobolectricTestRunner.class)
public class EditPasswordTest extends MyShopTestBase {

	private EditPassWordActivity open() {
		PersonalInfoActivity info = start(PersonalInfoActivity.class, new Intent());
		tap(info, R.id.editPassWordLayout);
		return (EditPassWordActivity) start(waitForStart(info));
	}

	/**
	 * Each call retypes all three fields, so the refusal checks can run one after another on the
	 * same screen.
	 */
	private static void fill(EditPassWordActivity a, String old, String fresh, String repeat) {
		type(a, R.id.txtInputOldPW, old);
		type(a, R.id.txtInputNewPW, fresh);
		type(a, R.id.txtInputRepeatPW, repeat);
		tap(a, R.id.txtSave);
	}

	@Test
	public void newPasswordIsSavedAndLogsIn() {
		EditPassWordActivity a = open();
		fill(a, "123456", "abc7890", "abc7890");
		waitForToast("密码修改成功");
		TestSupport.waitFor(a::isFinishing);
		assertEquals("abc7890", row("users", "userId", me.get("userId")).get("password"));
		assertEquals("abc7890", UserInfo.userPassword);

		LoginActivity login = start(LoginActivity.class, null);
		type(login, R.id.txtInputUser, Store.str(me.get("userPhone")));
		type(login, R.id.txtInputPassword, "abc7890");
		tap(login, R.id.imgLogin);
		assertEquals(MainActivity.class.getName(), waitForStart(login).getComponent().getClassName());
	}

	@Test
	public void wrongOldMismatchedOrShortPasswordsAreRefused() {
		EditPassWordActivity a = open();
		fill(a, "654321", "abc7890", "abc7890");
		waitForToast(string(R.string.my_oldpassword_error));
		fill(a, "123456", "abc7890", "abc7891");
		waitForToast(string(R.string.my_newpassword_error));
		// The new passwords match here, so only their three-character length can be the reason for
		// refusal.
		fill(a, "123456", "abc", "abc");
		waitForToast(string(R.string.my_newpassword_length_error));
		// None of the refused saves may have started another screen.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals("123456", row("users", "userId", me.get("userId")).get("password"));
	}
}
