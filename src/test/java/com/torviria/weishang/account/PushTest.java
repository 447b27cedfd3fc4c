/*
 * Sends the app's push receiver the broadcasts the push service sends, then checks what each one
 * leaves behind. An action 10002 broadcast carries a client id, which the next login stores as the
 * user's token. Action 10001 carries a JSON notice: it is posted as a notification, kept in the
 * weishang preferences, and shown by the main screen as a dialog until its positive button is
 * pressed. A notice of unknown type keeps its content but gets no title and no dialog.
 */
package com.torviria.weishang.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.torviria.weishang.R;
import com.torviria.weishang.TestSupport;
import com.torviria.weishang.bean.UserInfo;
import com.torviria.weishang.login.LoginActivity;

/** J33: the push broadcasts, sent as the Getui service would send them. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AccountTestBase {

	private final Application app = RuntimeEnvironment.getApplication();

	private void push(Bundle extras) {
		// sendBroadcast only queues the receiver, so the main looper is idled to run it before the
		// test goes on.
		app.sendBroadcast(new Intent("com.igexin.sdk.action.weishang").putExtras(extras));
		ShadowLooper.idleMainLooper();
	}

	private void pushNotice(String json) {
		Bundle extras = new Bundle();
		extras.putInt("action", 10001);
		// The notice travels as the UTF-8 bytes of its JSON text, under payload.
		extras.putByteArray("payload", json.getBytes(StandardCharsets.UTF_8));
		push(extras);
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences("weishang", Context.MODE_PRIVATE);
	}

	/** The notice dialog the main screen shows, if one is showing (the home tab's progress dialog is not one). */
	private static AlertDialog notice() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// ProgressDialog is itself an AlertDialog, so it is ruled out by name, and only
			// dialogs that are still showing count.
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	@Test
	public void clientIdIsSentAsTokenAtTheNextLogin() {
		String phone = phone();
		Map<String, Object> user = TestSupport.addUser(phone, "secret1", "褚四");
		Bundle extras = new Bundle();
		extras.putInt("action", 10002);
		extras.putString("clientid", "cid-" + phone);
		push(extras);
		// The id waits in the static UserInfo.clientId until a login sends it.
		assertEquals("cid-" + phone, UserInfo.clientId);

		LoginActivity login = start(LoginActivity.class, null);
		type(login, R.id.txtInputUser, phone);
		type(login, R.id.txtInputPassword, "secret1");
		tap(login, R.id.imgLogin);
		waitForStart(login);
		// The server filed the id as the token in its tokens table, under the user's id.
		synchronized (store) {
			assertEquals("cid-" + phone, store.find("tokens", "userId", user.get("userId")).get("token"));
		}
	}

	@Test
	public void noticeIsNotifiedAndShownByMainUntilConfirmed() {
		pushNotice("{\"type\":4,\"content\":\"您的商品有新的评论\"}");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is read back by its id, 1; its title and ticker come from the notice.
		Notification posted = shadowOf(nm).getNotification(1);
		assertEquals("评论提醒", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("您的商品有新的评论", posted.tickerText.toString());

		withMain(main -> {
			AlertDialog shown = notice();
			assertEquals("评论提醒", shadowOf(shown).getTitle().toString());
			assertEquals("您的商品有新的评论", shadowOf(shown).getMessage().toString());
			// Dismissing is not confirming, so the notice stays saved and shows again on the next
			// main screen.
			shown.dismiss();
		});
		assertEquals("评论提醒", prefs().getString("noice_title", null));

		withMain(main -> {
			AlertDialog again = notice();
			again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Runs the click's queued work before the screen closes, so the saved title and
			// content are gone by the time of the checks.
			ShadowLooper.idleMainLooper();
		});
		assertNull(prefs().getString("noice_title", null));
		assertNull(prefs().getString("noice_content", null));
	}

	@Test
	public void noticeOfUnknownTypeHasNoTitleAndIsNotShown() {
		pushNotice("{\"type\":99,\"content\":\"无标题的通知\"}");
		assertEquals("无标题的通知", prefs().getString("noice_content", null));
		assertNull(prefs().getString("noice_title", null));
		// With no title saved, the main screen opens no notice dialog.
		withMain(main -> assertNull(notice()));
	}
}
