/*
 * Tests the forgotten-password flow from the login screen. The phone typed there is looked up, the
 * reset screen shows the user's email, and the mailed password then logs in. The mail is caught as
 * a file in a temporary outbox named by the weishang.outbox system property. The other tests cover
 * an unknown phone and a failed lookup.
 */
package com.torviria.weishang.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.content.Intent;
import android.widget.TextView;

import com.torviria.weishang.R;
import com.torviria.weishang.TestSupport;
import com.torviria.weishang.login.ForgetPassWordActivity;
import com.torviria.weishang.login.LoginActivity;
import com.torviria.weishang.main.MainActivity;

/** J3: the forgotten password, from the login screen's link. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest extends AccountTestBase {

	/**
	 * Types the phone, taps the forgotten-password link and returns the intent the login screen
	 * starts next.
	 */
	private Intent lookUp(LoginActivity login, String phone) {
		type(login, R.id.txtInputUser, phone);
		tap(login, R.id.txtForgetPass);
		return waitForStart(login);
	}

	@Test
	public void mailedPasswordLogsIn() throws Exception {
		File outbox = Files.createTempDirectory("outbox").toFile();
		String phone = phone();
		Map<String, Object> user = TestSupport.addUser(phone, "secret1", "周九");
		LoginActivity login = start(LoginActivity.class, null);
		Intent next = lookUp(login, phone);
		assertEquals(ForgetPassWordActivity.class.getName(), next.getComponent().getClassName());

		ForgetPassWordActivity form = (ForgetPassWordActivity) start(next);
		assertEquals(user.get("userEmail"), ((TextView) form.findViewById(R.id.txtEmail)).getText().toString());
		// Set only around the tap, so this request's mail alone is written into this test's
		// folder.
		System.setProperty("weishang.outbox", outbox.getPath());
		try {
			tap(form, R.id.imgLogin);
			waitForToast("密码已发送到您的邮箱，请查收");
		} finally {
			System.clearProperty("weishang.outbox");
		}
		// The mail file has To on its first line, Subject on its second and the password on its
		// fourth, after a full-width colon; for a fourth line ending "：abc123", the substring is
		// "abc123".
		List<String> mail = Files.readAllLines(outbox.listFiles()[0].toPath());
		assertEquals("To: " + user.get("userEmail"), mail.get(0));
		assertTrue(mail.get(1).startsWith("Subject: "));
		String password = mail.get(3).substring(mail.get(3).indexOf('：') + 1);

		// The new password goes into the first login screen, which is still open under the reset
		// form.
		type(login, R.id.txtInputPassword, password);
		tap(login, R.id.imgLogin);
		assertEquals(MainActivity.class.getName(), waitForStart(login).getComponent().getClassName());
	}

	@Test
	public void unknownPhoneAfterAKnownOneShowsHintAndOpensNothing() {
		String known = phone();
		TestSupport.addUser(known, "secret1", "吴十");
		LoginActivity login = start(LoginActivity.class, null);
		// This first lookup starts a screen, and lookUp takes that intent off, so the null check
		// below sees only what the second tap starts.
		lookUp(login, known);

		type(login, R.id.txtInputUser, phone());
		tap(login, R.id.txtForgetPass);
		waitForToast(string(R.string.phone_error_hint));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void failedLookUpSaysSoAndFreesTheScreen() {
		LoginActivity login = start(LoginActivity.class, null);
		type(login, R.id.txtInputUser, phone());
		// While queryUserByPhone.json is answered with null the lookup fails, and the timeout
		// toast is expected.
		TestSupport.whileAnswering("queryUserByPhone.json", null, () -> {
			tap(login, R.id.txtForgetPass);
			waitForToast(string(R.string.timeout));
		});
		// The progress dialog shown for the lookup is closed again after the failure.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
