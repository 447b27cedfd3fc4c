/*
 * Builds MainActivity once per test, switches to the "my" tab and finds MyWeiShopFragment among
 * the fragment manager's fragments, then checks the tab's view. The summary test seeds a followed
 * shop's dynamic and a newer Android version so both red dots appear, checks the extras passed to
 * SysSetActivity, and checks that coming back from the business zone hides its dot and saves a
 * visit time. The other tests cover logging out to LoginActivity with the saved user id removed,
 * and the tab being built again after the activity is recreated.
 */
package com.torviria.weishang.myshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.torviria.weishang.R;
import com.torviria.weishang.TestSupport;
import com.torviria.weishang.login.LoginActivity;
import com.torviria.weishang.main.MainActivity;
import com.torviria.weishang.myweishop.MyWeiShopFragment;
import com.torviria.weishang.myweishop.SysSetActivity;
import com.torviria.weishang.myweishop.businesszone.BusinessZoneActivity;

import weishang.server.Store;

/** The "my" tab: the user's summary, the red dots, the entries, and logging out. */
@RunWith(RobolectricTestRunner.class)
public class MyWeiShopFragmentTest extends MyShopTestBase {

	private ActivityController<MainActivity> screen;
	private MainActivity main;

	/** Opens the app's main screen, once, and its "my" tab; answers the tab's fragment. */
	private MyWeiShopFragment myTab() {
		// The controller is kept in a field so that a call after recreate() reads the recreated
		// activity instead of building a new one.
		if (screen == null) {
			screen = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
		}
		main = screen.get();
		tap(main, R.id.rdoBtnMy);
		// taps closer than half a second apart count as one (ToolsUtil.isFastDoubleClick)
		TestSupport.settle(600);
		for (Fragment f : main.getFragmentManager().getFragments()) {
			if (f instanceof MyWeiShopFragment) {
				return (MyWeiShopFragment) f;
			}
		}
		// Reached only when no fragment of the tab's class is attached after the tap.
		throw new AssertionError("no my tab");
	}

	@Test
	public void redDotsSummaryAndEntries() throws Exception {
		Object shop = shop("对面店").get("userId");
		synchronized (store) {
			store.table("attentions").add(Store.map("userId", me.get("userId"), "toUserId", shop));
			// A stored version of "12" against the client's 11 is what makes isNewVersion true
			// below; the row is cleared in finally so later tests see no newer version.
			store.table("appVersions").add(Store.map("type", "Android", "version", "12"));
		}
		post("sendDynamicInfo.json", "userId", Store.str(shop), "md5", "x", "content", "上新了");
		try {
			MyWeiShopFragment tab = myTab();
			View view = tab.getView();
			assertEquals("茶具店", text(view, R.id.txtMyName));
			TestSupport.waitFor(() -> view.findViewById(R.id.imgNewBZ).getVisibility() == View.VISIBLE
					&& view.findViewById(R.id.imgNewSys).getVisibility() == View.VISIBLE);

			view.findViewById(R.id.sysSettingsLayout).performClick();
			Intent settings = waitForStart(main);
			assertEquals(SysSetActivity.class.getName(), settings.getComponent().getClassName());
			assertEquals(true, settings.getBooleanExtra("isNewVersion", false));
			// The client version travels as a double extra, compared with a delta of zero.
			assertEquals(11.0d, settings.getDoubleExtra("clientVersion", 0), 0);

			// Waits again so this tap is not merged with the previous one as a double click.
			TestSupport.settle(600);
			view.findViewById(R.id.aboutMyLayout).performClick();
			assertEquals(BusinessZoneActivity.class.getName(), waitForStart(main).getComponent().getClassName());
			// back from the business zone: the dot goes and the visit time is kept
			tab.onActivityResult(2002, Activity.RESULT_CANCELED, null);
			assertEquals(View.GONE, view.findViewById(R.id.imgNewBZ).getVisibility());
			SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("weishang", Context.MODE_PRIVATE);
			// The saved visit time must differ from the default the test supplies, showing that a
			// time was written.
			assertNotEquals("2014-01-01 00:00:00", prefs.getString("lasttimeBusinessZone", "2014-01-01 00:00:00"));
		} finally {
			synchronized (store) {
				store.table("appVersions").clear();
			}
		}
	}

	@Test
	public void logsOutToTheLoginScreen() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("weishang", Context.MODE_PRIVATE);
		// The user id is saved first so that logging out can be seen to remove it.
		prefs.edit().putString("userid", Store.str(me.get("userId"))).commit();
		MyWeiShopFragment tab = myTab();
		tab.getView().findViewById(R.id.btnOutLogin).performClick();
		// In this dialog the negative button is the one that confirms the logout.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// the tab is opened again, and its first copy gone, before the server answers
		tap(main, R.id.rdoBtnMy);
		// Pending fragment transactions run now, so the tab is replaced before the logout answer
		// arrives.
		main.getFragmentManager().executePendingTransactions();
		Intent next = waitForStart(main);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertNull(prefs.getString("userid", null));
	}

	@Test
	public void theTabIsBuiltAgainAfterARotation() {
		myTab();
		// Recreating the activity replaces its fragments; myTab reads screen.get() again and finds
		// the new tab.
		screen.recreate();
		assertEquals("茶具店", text(myTab().getView(), R.id.txtMyName));
	}
}
