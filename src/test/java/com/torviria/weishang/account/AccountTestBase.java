/*
 * Shared helpers for the account screen tests, built on ScreenTestBase. A server is fetched before
 * each test, and its store holds the rows the tests seed and check. The helpers do four things:
 * they drive screens as a user would, pull a for-result start off an activity, replay the app's
 * start-up read of the saved login, and run the main screen in a bracket that waits for its home
 * tab before shutting the screen down.
 */
package com.torviria.weishang.account;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.torviria.weishang.R;
import com.torviria.weishang.ScreenTestBase;
import com.torviria.weishang.TestSupport;
import com.torviria.weishang.login.RegisterAcitivity;
import com.torviria.weishang.main.MainActivity;
import com.torviria.weishang.main.MyApplication;

import weishang.server.BackendServer;
import weishang.server.Store;

/** Shared steps of the account tests: the server, the main screen and the saved login. */
abstract class AccountTestBase extends ScreenTestBase {

	protected BackendServer server;
	protected Store store;

	@Before
	public void startServer() {
		server = TestSupport.server();
		// The store is the data the server answers from, and every read of it in these tests is
		// made while holding its lock.
		store = server.store;
	}

	/** The screen the activity started for a result (Robolectric also lists it as a plain start: taken off too). */
	protected static IntentForResult nextForResult(Activity a) {
		// The plain start is taken off too, so a later getNextStartedActivity does not return this
		// same intent again.
		shadowOf(a).getNextStartedActivity();
		return shadowOf(a).getNextStartedActivityForResult();
	}

	/** Registers on RegisterAcitivity as a user does: phone, password "secret1" and the code shown. */
	protected static void register(RegisterAcitivity register, String phone) {
		type(register, R.id.txtInputUser, phone);
		type(register, R.id.txtInputPassword, "secret1");
		// The verification code is copied from the screen's own txtVCode text, so the typed code
		// always matches what the screen shows.
		type(register, R.id.txtInputVCode, text(register.getWindow().getDecorView(), R.id.txtVCode));
		tap(register, R.id.imgRegister);
	}

	/** Reads the saved login into UserInfo as a new start of the app's process does. */
	protected static void restartProcess() throws Exception {
		// initUser is looked up with getDeclaredMethod and made accessible, so it can be called
		// even when it is not public, and it runs on the running Application object itself.
		Method initUser = MyApplication.class.getDeclaredMethod("initUser");
		initUser.setAccessible(true);
		initUser.invoke(RuntimeEnvironment.getApplication());
	}

	/**
	 * Shows the main screen, runs the body, then waits until the home tab has loaded its adverts
	 * and closes the screen, so none of its work reaches a later test.
	 */
	protected static void withMain(Consumer<MainActivity> body) {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		try {
			body.accept(main.get());
		} finally {
			View pager = main.get().findViewById(R.id.vwpImage);
			// This also runs when the body fails, because it sits in the finally block, so the
			// adverts are always waited for before the screen is torn down.
			TestSupport.waitFor(() -> ((ViewPager) pager).getAdapter() != null);
			// Takes the activity through pause, stop and destroy in lifecycle order.
			main.pause().stop().destroy();
		}
	}

	protected Map<String, Object> user(String phone) {
		// Reads under the store's lock, matching every other store read in these tests.
		synchronized (store) {
			return store.find("users", "userPhone", phone);
		}
	}
}
