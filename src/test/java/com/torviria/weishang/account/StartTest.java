/*
 * Drives the launcher screen through Robolectric against the server's store in three cases. With
 * no saved user, it shows the login and register buttons and waits for a tap. With a saved login,
 * it signs in by itself and moves to the main screen, even while the local database is held. When
 * the server lists a newer Android version, it offers the download and rejects a package not
 * signed like the app. The helpers start, type, tap, waitForStart, phone and restartProcess, and
 * the store field, are inherited from AccountTestBase.
 */
package com.torviria.weishang.account;

import static com.torviria.weishang.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;

import com.torviria.weishang.R;
import com.torviria.weishang.TestSupport;
import com.torviria.weishang.bean.UserInfo;
import com.torviria.weishang.login.LoadingActivity;
import com.torviria.weishang.login.LoginActivity;
import com.torviria.weishang.main.MainActivity;
import com.torviria.weishang.net.HttpUtil;

import weishang.server.Store;

/** J1: the start from the launcher, with and without a saved login, and the version check. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AccountTestBase {

	@Test
	public void withoutSavedUserShowsLoginAndRegister() {
		// No user is signed in here, so the screen must reveal its buttons instead of starting
		// another activity. The button is waited for rather than checked at once, since it may
		// turn visible only after the screen's start-up work.
		LoadingActivity loading = start(LoadingActivity.class, null);
		View login = loading.findViewById(R.id.btnLogin);
		waitFor(() -> login.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, loading.findViewById(R.id.btnRegister).getVisibility());
		// Nothing has been started yet: the login screen opens only on the tap below.
		assertNull(shadowOf(loading).getNextStartedActivity());

		login.performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void savedLoginLogsInByItselfAndReachesMain() throws Exception {
		// Signs in once through the real login screen, so the login is saved the way the app saves
		// it for a user.
		String phone = phone();
		Map<String, Object> user = TestSupport.addUser(phone, "secret1", "王五");
		LoginActivity login = start(LoginActivity.class, null);
		type(login, R.id.txtInputUser, phone);
		type(login, R.id.txtInputPassword, "secret1");
		tap(login, R.id.imgLogin);
		waitForStart(login);

		// Clearing the static fields before restarting the process shows that userId is restored
		// from what the login saved, not kept over from the run above.
		UserInfo.userId = null;
		UserInfo.userPhone = null;
		UserInfo.userPassword = null;
		restartProcess();
		assertEquals(user.get("userId"), UserInfo.userId);

		// The launcher now logs in by itself, and the login button stays GONE instead of being
		// offered.
		LoadingActivity loading = start(LoadingActivity.class, null);
		Intent next = waitForStart(loading);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(View.GONE, loading.findViewById(R.id.btnLogin).getVisibility());
	}

	@Test
	public void savedLoginGoesOnWhileTheDatabaseCannotBeOpened() {
		TestSupport.signIn(TestSupport.addUser(phone(), "secret1", "赵六"));
		// another connection holds the app's database all along, so opening it waits and then fails
		SQLiteDatabase other = RuntimeEnvironment.getApplication().openOrCreateDatabase("weishang.db", 0, null);
		// The open transaction keeps the database locked for the whole start, so reaching
		// MainActivity shows the start goes on without it. The finally releases the lock so later
		// tests can open the database.
		other.beginTransaction();
		try {
			LoadingActivity loading = start(LoadingActivity.class, null);
			assertEquals(MainActivity.class.getName(), waitForStart(loading).getComponent().getClassName());
		} finally {
			other.endTransaction();
			other.close();
		}
	}

	@Test
	public void newerVersionIsDownloadedAndRefusedWhenNotSignedLikeTheApp() throws Exception {
		// the operator's release: a package that is not signed with the app's key
		File release = File.createTempFile("release", ".apk");
		// 4096 zero bytes make a file that is no validly signed package, and the same size is
		// checked against the download progress later.
		Files.write(release.toPath(), new byte[4096]);
		// The file is uploaded through the app's own HttpUtil, and the answer's path becomes the
		// release URL.
		String path = new JSONObject(HttpUtil.post(release.getPath(), HttpUtil.Host + "createResource.json",
				new HashMap<String, String>(), "fileData")).getString("path");
		// Version 99 is added as the Android entry, under the same store lock every other write
		// here takes.
		synchronized (store) {
			store.table("appVersions").add(Store.map("type", "Android", "version", 99, "url", HttpUtil.imgHost + path));
		}
		try {
			// Set before the screen starts, so the download offered by the dialog sees external
			// storage as mounted.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			LoadingActivity loading = start(LoadingActivity.class, null);
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("版本升级", shadowOf(dialog).getTitle().toString());
			// While the update dialog is up, the login button stays hidden.
			assertEquals(View.GONE, loading.findViewById(R.id.btnLogin).getVisibility());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
			ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
			// The download runs to its end, with progress equal to the 4096 bytes written, yet
			// ends with the failure toast because the package is refused; the screen then
			// finishes.
			waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(4096, progress.getProgress());
			assertTrue(loading.isFinishing());
		} finally {
			// Clearing appVersions keeps the newer release away from other tests' launches.
			synchronized (store) {
				store.table("appVersions").clear();
			}
		}
	}
}
