/*
 * Shared test plumbing. server lazily starts one BackendServer per JVM, and on every call it
 * rewrites HttpUtil's address fields and CrashHandler's chained handler. whileAnswering swaps one
 * route for the length of an action. waitFor and settle pump the main looper while background
 * threads run. addUser and signIn create a user in the server's Store and copy it into the static
 * UserInfo.
 */
package com.torviria.weishang;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import android.os.Looper;

import com.torviria.weishang.bean.UserInfo;
import com.torviria.weishang.common.CrashHandler;
import com.torviria.weishang.net.HttpUtil;

import weishang.server.BackendServer;
import weishang.server.Store;

/** Starts the backend replacement once for all tests and points the app at it. */
public final class TestSupport {

	/**
	 * One server serves all tests in the JVM; it is created on the first call to server.
	 */
	private static BackendServer server;

	private TestSupport() {
	}

	public static synchronized BackendServer server() {
		if (server == null) {
			try {
				server = new BackendServer().start(0);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		// Repeated on every call because each test's application installs CrashHandler again.
		keepCrashesInTheTest();
		// The addresses are rewritten every time, overriding the weishang.host value that HttpUtil
		// read when it loaded.
		String host = "http://127.0.0.1:" + server.port() + "/";
		HttpUtil.Host = host;
		HttpUtil.imgHost = host;
		HttpUtil.html5ShareHost = host + "html5";
		HttpUtil.DownLoadHost = host + "download/weishang.apk";
		return server;
	}

	/**
	 * Each test's application installs CrashHandler again, which then takes itself (or nothing) as
	 * the default handler it hands on to: hand on to one that only logs, so that a background
	 * exception neither recurses nor ends the test JVM.
	 */
	private static void keepCrashesInTheTest() {
		// Nothing changes when the current default handler is not a CrashHandler.
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current instanceof CrashHandler) {
			try {
				Field next = CrashHandler.class.getDeclaredField("mDefaultHandler");
				next.setAccessible(true);
				next.set(current, (Thread.UncaughtExceptionHandler) (t, e) -> e.printStackTrace());
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Runs the action while the server answers the call with the reply given, or with an error when
	 * it is null, as a failed network request does; "timeout" reads as a timed-out request.
	 */
	public static void whileAnswering(String path, String reply, Runnable action) {
		// route answers the handler it replaces, and the finally block puts that handler back even
		// when the action throws.
		BackendServer.Handler kept = server().route(path, r -> {
			if (reply == null) {
				throw new java.io.IOException("no network");
			}
			// A reply of "timeout" comes back as that body, which callers of HttpUtil cannot tell
			// apart from a real timeout.
			return reply;
		});
		try {
			action.run();
		} finally {
			server().route(path, kept);
		}
	}

	/** Runs the main looper until the condition holds, while background threads go on; fails after 20 s. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// Idling runs everything posted to the main thread so far, such as AsyncTask results;
			// the condition is checked after each pass.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				// The pause lets background threads make progress between passes.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		// If the condition has not held after 20 s, the test fails.
		fail("condition not met in time");
	}

	/** Runs the main looper for a while, for work that leaves nothing to wait for. */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		// A last pass runs anything that was posted during the final sleep.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Adds a user on the server, with the keys that loginIn.json's user carries plus its password
	 * and store, and a complete profile when realName is given.
	 */
	public static Map<String, Object> addUser(String phone, String password, String realName) {
		Store store = server().store;
		// Locking the store keeps the two id draws and the insert together when tests run
		// concurrently.
		synchronized (store) {
			String id = store.nextId();
			Map<String, Object> user = Store.map("userId", id, "userPhone", phone, "password", password,
					"userImage", null, "userRealName", realName, "userName", null, "userMic", null,
					"userEmail", phone + "@example.com", "productClassTypes", null,
					"productClassTypesCH", null, "areas", null, "areasCH", null, "userAlias", null,
					"userSex", "1", "userQQ", null, "userContent", null, "mood", null, "qrCode", null,
					"status", "normal", "storeId", store.nextId());
			// The map returned is the stored one, so later changes to it also change the server's
			// copy.
			store.table("users").add(user);
			return user;
		}
	}

	/** Makes the user the app's signed-in user, as a login does. */
	public static void signIn(Map<String, Object> user) {
		// Only these fields are copied; UserInfo's other fields keep whatever they held before.
		UserInfo.userId = Store.str(user.get("userId"));
		UserInfo.userPhone = Store.str(user.get("userPhone"));
		UserInfo.userPassword = Store.str(user.get("password"));
		UserInfo.userRealName = Store.str(user.get("userRealName"));
		UserInfo.userEmail = Store.str(user.get("userEmail"));
		UserInfo.storeId = Store.str(user.get("storeId"));
		UserInfo.statuts = Store.str(user.get("status"));
		UserInfo.userSex = Store.str(user.get("userSex"));
	}
}
