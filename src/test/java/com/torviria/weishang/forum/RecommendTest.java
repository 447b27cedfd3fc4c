/*
 * Tests the recommend tab of MainActivity. setUp builds the main screen, taps the recommend button
 * and waits until the fragment holds one day's group. days() reads RecommendFragment's private
 * dayGroups by reflection, a list with one inner list per loaded day, so tests can check each
 * day's size and date. One test re-creates the activity and reopens its tabs, one opens the first
 * recommendation in RecommendDetilActivity, and one pulls up three times to load earlier days.
 */
package com.torviria.weishang.forum;

import static com.torviria.weishang.TestSupport.addUser;
import static com.torviria.weishang.TestSupport.server;
import static com.torviria.weishang.TestSupport.signIn;
import static com.torviria.weishang.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torviria.weishang.R;
import com.torviria.weishang.ScreenTestBase;
import com.torviria.weishang.bean.RecommendInfo;
import com.torviria.weishang.main.MainActivity;
import com.torviria.weishang.recommend.RecommendDetilActivity;
import com.torviria.weishang.recommend.RecommendFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

/** J32: the recommend tab lists the recommendations day by day; a tap shows one. */
@RunWith(RobolectricTestRunner.class)
public class RecommendTest {

	/**
	 * Kept so recreate can rebuild the activity; main and pull are refreshed by openRecommendTab
	 * afterwards.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private PullToRefreshListView pull;

	@Before
	public void setUp() {
		server();
		signIn(addUser("13900000320", "123456", "推荐读者"));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		openRecommendTab();
	}

	private void openRecommendTab() {
		// Read from the controller each time, as recreate replaces the activity instance.
		main = controller.get();
		main.findViewById(R.id.rdoBtnRecommend).performClick();
		// Idling runs the tab switch's queued main-thread work before the list is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		pull = (PullToRefreshListView) main.findViewById(R.id.recommendList);
		// days() is null until a RecommendFragment is attached, hence the null check.
		waitFor(() -> days() != null && days().size() == 1);
	}

	/**
	 * The system re-creates the screen and its home, recommend and forum tabs, as on a rotation;
	 * the recommend and forum tabs load again.
	 */
	@Test
	public void recreatedScreenShowsItsTabsAgain() {
		// The forum tab is opened before recreate, so the re-created screen has that tab to
		// rebuild as well.
		main.findViewById(R.id.rdoBtnInteractive).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		controller.recreate();
		openRecommendTab();
		main.findViewById(R.id.rdoBtnInteractive).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView modules = (ListView) main.findViewById(R.id.communion_model_list_view);
		// The server is expected to list four modules.
		waitFor(() -> modules.getAdapter() != null && modules.getAdapter().getCount() == 4);
	}

	@SuppressWarnings("unchecked")
	private ArrayList<ArrayList<RecommendInfo>> days() {
		try {
			for (android.app.Fragment fragment : main.getFragmentManager().getFragments()) {
				if (fragment instanceof RecommendFragment) {
					Field f = RecommendFragment.class.getDeclaredField("dayGroups");
					f.setAccessible(true);
					return (ArrayList<ArrayList<RecommendInfo>>) f.get(fragment);
				}
			}
			// No RecommendFragment is attached yet.
			return null;
		} catch (ReflectiveOperationException e) {
			// A reflection failure fails the test at once instead of leaving waitFor to time out.
			throw new AssertionError(e);
		}
	}

	private static String day(int daysBefore) {
		// The date daysBefore days of 86400000 ms before now, in the default time zone; day(2) is
		// the date 48 hours ago. The long literal keeps the product from overflowing int.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - daysBefore * 86400000L));
	}

	@Test
	public void showsTodayAndOpensARecommendation() {
		ListView list = pull.getRefreshableView();
		// The first row after the headers is today's group.
		View row = Forum.row(list, list.getHeaderViewsCount());
		assertEquals("本周热门货源", ((TextView) row.findViewById(R.id.txtTopTitle)).getText().toString());
		assertEquals("小店如何做好陈列", ((TextView) row.findViewById(R.id.txtFirst)).getText().toString());
		assertEquals(View.GONE, row.findViewById(R.id.thirdLayout).getVisibility());

		row.findViewById(R.id.fristLayout).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		// The first recommendation's id is passed under the "id" extra.
		assertEquals("502", open.getStringExtra("id"));
		RecommendDetilActivity detail = Robolectric.buildActivity(RecommendDetilActivity.class, open).setup().get();
		TextView title = (TextView) detail.findViewById(R.id.txtTitle);
		// Details load in the background, so the title is awaited before it is checked.
		waitFor(() -> title.getText().length() > 0);
		assertEquals("小店如何做好陈列", title.getText().toString());
		assertTrue(((TextView) detail.findViewById(R.id.txtContent)).getText().toString().startsWith("把主推款"));
		assertEquals(View.GONE, detail.findViewById(R.id.progress_bar).getVisibility());
	}

	/** Each pull-up asks for the day before the day last returned; a day with none is skipped. */
	@Test
	public void pullUpLoadsEarlierDaysSkippingEmptyOnes() throws Exception {
		// No recommendations exist three days back, so the pull after day(2) must land on day(4);
		// sizes holds the expected count for each of those days.
		String[] expected = { day(0), day(1), day(2), day(4) };
		int[] sizes = { 3, 4, 1, 2 };
		for (int i = 1; i < expected.length; i++) {
			// n is a fresh copy per pass for the lambda; after pull i there are i + 1 groups.
			int n = i + 1;
			ScreenTestBase.pull(pull, PullToRefreshBase.Mode.PULL_FROM_END);
			waitFor(() -> days().size() == n && !pull.isRefreshing());
		}
		for (int i = 0; i < expected.length; i++) {
			assertEquals(sizes[i], days().get(i).size());
			assertEquals(expected[i], new SimpleDateFormat("yyyy-MM-dd")
					.format(new Date(Long.valueOf(days().get(i).get(0).getCreateTime()))));
		}
	}
}
