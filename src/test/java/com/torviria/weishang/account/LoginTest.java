/*
 * Tests the login screen, reached from the loading screen, and each branch of its answer. A full
 * profile leads to MainActivity and saves the id, password and name in the private weishang
 * preferences. A user without a name goes on to the shop profile with nothing saved. A wrong
 * password keeps the screen and shows the server's message, and empty fields are caught before
 * anything is sent.
 */
package com.torviria.weishang.account;

import static com.torviria.weishang.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.torviria.weishang.R;
import com.torviria.weishang.TestSupport;
import com.torviria.weishang.login.LoadingActivity;
import com.torviria.weishang.login.LoginActivity;
import com.torviria.weishang.login.RegisterShopAcitivity;
import com.torviria.weishang.main.MainActivity;

/** J2: logging in from the start screen, and the branches of the login. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AccountTestBase {

	/**
	 * Starts a fresh login screen, fills both fields and taps login without waiting, so each test
	 * can wait for the outcome it expects.
	 */
	private LoginActivity loginAs(String phone, String password) {
		LoginActivity login = start(LoginActivity.class, null);
		type(login, R.id.txtInputUser, phone);
		type(login, R.id.txtInputPassword, password);
		tap(login, R.id.imgLogin);
		return login;
	}

	@Test
	public void loginFromStartReachesMainAndIsSaved() {
		String phone = phone();
		Map<String, Object> user = TestSupport.addUser(phone, "secret1", "赵六");
		// Changed after addUser, so the saved name shows that login stores what the server answers
		// rather than the name given to addUser.
		user.put("userName", "小六");
		LoadingActivity loading = start(LoadingActivity.class, null);
		View button = loading.findViewById(R.id.btnLogin);
		// The button is not usable at once; the test waits until the loading screen makes it
		// visible.
		waitFor(() -> button.getVisibility() == View.VISIBLE);
		button.performClick();
		LoginActivity login = (LoginActivity) start(shadowOf(loading).getNextStartedActivity());
		type(login, R.id.txtInputUser, phone);
		type(login, R.id.txtInputPassword, "secret1");
		tap(login, R.id.imgLogin);

		Intent next = waitForStart(login);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		SharedPreferences saved = login.getSharedPreferences("weishang", Context.MODE_PRIVATE);
		assertEquals(user.get("userId"), saved.getString("userid", null));
		assertEquals("secret1", saved.getString("userPassword", null));
		assertEquals("小六", saved.getString("userName", null));
	}

	@Test
	public void incompleteProfileLeadsToShopProfileWithoutSavingLogin() {
		String phone = phone();
		// A null name leaves the profile incomplete.
		TestSupport.addUser(phone, "secret1", null);
		LoginActivity login = loginAs(phone, "secret1");
		assertEquals(RegisterShopAcitivity.class.getName(), waitForStart(login).getComponent().getClassName());
		assertNull(login.getSharedPreferences("weishang", Context.MODE_PRIVATE).getString("userid", null));
	}

	@Test
	public void wrongPasswordShowsServerMessageAndStays() {
		String phone = phone();
		TestSupport.addUser(phone, "secret1", "孙八");
		LoginActivity login = loginAs(phone, "secret2");
		waitForToast("密码错误");
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals(false, login.isFinishing());
	}

	@Test
	public void emptyFieldsShowTheirToastsAndSendNothing() {
		// With both fields empty the phone check comes first, so its toast is the one shown.
		LoginActivity login = loginAs("", "");
		assertEquals(string(R.string.pleaseinputphone), ShadowToast.getTextOfLatestToast());
		type(login, R.id.txtInputUser, phone());
		tap(login, R.id.imgLogin);
		assertEquals(string(R.string.pleaseinputpassword), ShadowToast.getTextOfLatestToast());
		// Waits 1.5 seconds, so a request, had one gone out, would have had time to open another
		// screen.
		TestSupport.settle(1500);
		assertNull(shadowOf(login).getNextStartedActivity());
	}
}
