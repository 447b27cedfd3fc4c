package com.torviria.weishang;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

/** What a user does on the app's screens, shared by the tests of every area. */
public abstract class ScreenTestBase {

	private static int phones;

	/** A phone number no other test uses. */
	public static synchronized String phone() {
		return String.valueOf(13550000000L + ++phones);
	}

	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Starts the screen the intent names, as the system would. */
	public static Activity start(Intent intent) {
		try {
			return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** Taps a row of a list or a cell of a grid as a finger would. */
	public static void tapRow(AdapterView<?> list, int position) {
		ListAdapter adapter = (ListAdapter) list.getAdapter();
		list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
	}

	/** Waits until the screen starts another one, and answers its intent. */
	public static Intent waitForStart(Activity a) {
		Intent[] next = new Intent[1];
		TestSupport.waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		return next[0];
	}

	public static void waitForToast(String text) {
		TestSupport.waitFor(() -> ShadowToast.showedToast(text));
	}

	public static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Pulls a pull-to-refresh view as a finger would: from the start (header) or from the end (footer). */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void pull(PullToRefreshBase view, PullToRefreshBase.Mode mode) throws Exception {
		field("mCurrentMode").set(view, mode);
		view.setRefreshing(false);
		Object listener = field("mOnRefreshListener").get(view);
		if (listener != null) {
			((PullToRefreshBase.OnRefreshListener) listener).onRefresh(view);
		} else if (mode == PullToRefreshBase.Mode.PULL_FROM_START) {
			((PullToRefreshBase.OnRefreshListener2) field("mOnRefreshListener2").get(view)).onPullDownToRefresh(view);
		} else {
			((PullToRefreshBase.OnRefreshListener2) field("mOnRefreshListener2").get(view)).onPullUpToRefresh(view);
		}
	}

	private static Field field(String name) throws Exception {
		Field f = PullToRefreshBase.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
