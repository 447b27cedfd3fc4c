/*
 * Drives CommunionSearchActivity: a keyword searches boards (modules) by name on one tab and posts
 * by title on the other. Switching tabs repeats the search on that tab. Posts come 10 per page
 * through pulls on the PullToRefreshScrollView, while boards are never paged. Failed or delayed
 * answers are made with whileAnswering or by routing a server call through a handler that waits on
 * a latch, and each test checks that results land on the right tab and open the right screen.
 */
package com.torviria.weishang.forum;

import static com.torviria.weishang.TestSupport.addUser;
import static com.torviria.weishang.TestSupport.server;
import static com.torviria.weishang.TestSupport.settle;
import static com.torviria.weishang.TestSupport.signIn;
import static com.torviria.weishang.TestSupport.waitFor;
import static com.torviria.weishang.TestSupport.whileAnswering;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.torviria.weishang.R;
import com.torviria.weishang.ScreenTestBase;
import com.torviria.weishang.TestSupport;
import com.torviria.weishang.bean.CommunionModel;
import com.torviria.weishang.bean.Invitation;
import com.torviria.weishang.communion.CommunionIndexActivity;
import com.torviria.weishang.communion.CommunionSearchActivity;
import com.torviria.weishang.communion.PostedDeatilsActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import weishang.server.BackendServer;
import weishang.server.Store;

/** J31: modules found by name, posts found by title, paged. */
@RunWith(RobolectricTestRunner.class)
public class ForumSearchTest {

	private Map<String, Object> user;

	@Before
	public void setUp() {
		server();
		user = addUser("13900000310", "123456", "搜索用户");
		signIn(user);
	}

	private static void search(CommunionSearchActivity search, String keyword) {
		((EditText) search.findViewById(R.id.invitation_search_edit)).setText(keyword);
		search.findViewById(R.id.invitation_search_btn).performClick();
	}

	@Test
	public void findsModulesAndPosts() {
		Forum.post(user.get("userId"), "2", "装修心得310", "省钱的装修办法", null, 0);
		CommunionSearchActivity search = Robolectric.buildActivity(CommunionSearchActivity.class).setup().get();
		ListView list = (ListView) search.findViewById(R.id.search_list_view);
		search(search, "开店");
		// "开店" matches one board, the seeded "开店经验".
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		Forum.row(list, 0).findViewById(R.id.search_model_layout).performClick();
		Intent module = shadowOf(search).getNextStartedActivity();
		assertEquals(CommunionIndexActivity.class.getName(), module.getComponent().getClassName());
		assertEquals("开店经验", ((CommunionModel) module.getSerializableExtra("intent")).getModuleName());

		search(search, "装修心得310");
		// The board tab finds no board for a post title and shows is_not_communcation; the post
		// tab then finds the post with the same keyword.
		waitFor(() -> search.findViewById(R.id.is_not_communcation).getVisibility() == View.VISIBLE);
		search.findViewById(R.id.invitation_title_txt).performClick();
		waitFor(() -> list.getAdapter().getCount() == 1 && list.getAdapter().getItem(0) instanceof Invitation);
		ScreenTestBase.tapRow(list, 0);
		Intent post = shadowOf(search).getNextStartedActivity();
		assertEquals(PostedDeatilsActivity.class.getName(), post.getComponent().getClassName());
		assertEquals("省钱的装修办法", ((Invitation) post.getSerializableExtra("invitaion")).getPostsContent());
	}

	/** The footer's spinner ends whether or not another page came. */
	@Test
	public void pullUpPagesPostsAndEndsOnTheLastPage() throws Exception {
		for (int i = 0; i < 12; i++) {
			// Twelve posts a second apart make a page of 10 and a page of 2.
			Forum.post(user.get("userId"), "2", "翻页帖311-" + i, "第" + i + "帖", null, i * 1000L);
		}
		CommunionSearchActivity search = Robolectric.buildActivity(CommunionSearchActivity.class).setup().get();
		ListView list = (ListView) search.findViewById(R.id.search_list_view);
		PullToRefreshScrollView scroll = (PullToRefreshScrollView) search.findViewById(R.id.model_or_posted);
		search.findViewById(R.id.invitation_title_txt).performClick();
		search(search, "翻页帖311");
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
		// a next page that fails to load comes with the next pull
		TestSupport.whileAnswering("forum/searchPostsByTitle.json", null, () -> {
			ScreenTestBase.pull(scroll, PullToRefreshBase.Mode.PULL_FROM_END);
			waitFor(() -> !scroll.isRefreshing());
		});
		ScreenTestBase.pull(scroll, PullToRefreshBase.Mode.PULL_FROM_END);
		// The page that failed is requested again, so this pull brings the count to 12 and not
		// beyond.
		waitFor(() -> list.getAdapter().getCount() == 12 && !scroll.isRefreshing());
		ScreenTestBase.pull(scroll, PullToRefreshBase.Mode.PULL_FROM_END);
		waitFor(() -> !scroll.isRefreshing());
		// A pull on the last page ends the spinner and adds nothing.
		assertEquals(12, list.getAdapter().getCount());

		// a new search on the same tab starts again at the first page
		search(search, "翻页帖311-1");
		// Only "-1", "-10" and "-11" contain "翻页帖311-1", and the result replaces the 12 rows
		// instead of adding to them.
		waitFor(() -> list.getAdapter().getCount() == 3);
	}

	/** Boards are not paged: a pull on the board tab keeps all of them, whatever the last post search counted. */
	@Test
	public void pullUpOnBoardsKeepsAllBoards() throws Exception {
		List<Map<String, Object>> added = new ArrayList<>();
		Store store = server().store;
		synchronized (store) {
			// Eleven boards and eleven posts are written under one lock hold, so the search sees
			// all of them.
			for (int i = 0; i < 11; i++) {
				Map<String, Object> module = Store.map("moduleId", "350" + i, "moduleName", "版块350-" + i, "moduleInfo", "",
						"logo", null, "userId", "1", "userPhone", null, "isDel", "0", "createTime", 0L, "modifyTime", 0L);
				store.table("modules").add(module);
				added.add(module);
				Forum.post(user.get("userId"), "2", "帖350-" + i, "第" + i + "帖", null, i * 1000L);
			}
		}
		try {
			CommunionSearchActivity search = Robolectric.buildActivity(CommunionSearchActivity.class).setup().get();
			ListView list = (ListView) search.findViewById(R.id.search_list_view);
			PullToRefreshScrollView scroll = (PullToRefreshScrollView) search.findViewById(R.id.model_or_posted);
			search.findViewById(R.id.invitation_title_txt).performClick();
			search(search, "帖350");
			// A post search of 11 posts is made first, so the screen has counted a paged result
			// before the switch to boards.
			waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
			search.findViewById(R.id.bbs_title_txt).performClick();
			search(search, "版块350");
			waitFor(() -> list.getAdapter().getCount() == 11 && list.getAdapter().getItem(0) instanceof CommunionModel);
			ScreenTestBase.pull(scroll, PullToRefreshBase.Mode.PULL_FROM_END);
			waitFor(() -> !scroll.isRefreshing());
			// All 11 boards stay after the pull; paging by the earlier post count would change
			// this number.
			assertEquals(11, list.getAdapter().getCount());
		} finally {
			synchronized (store) {
				// The extra boards are removed even on failure, so later reads of the modules
				// table see only the rows that were there before.
				store.table("modules").removeAll(added);
			}
		}
	}

	/**
	 * A failed board search shows nothing; one answered after the switch to the post tab shows no
	 * boards there, and the posts found open as posts.
	 */
	@Test
	public void boardResultsStayOffThePostTab() {
		Forum.post(user.get("userId"), "2", "开店经验376", "开店的经验", null, 0);
		CommunionSearchActivity search = Robolectric.buildActivity(CommunionSearchActivity.class).setup().get();
		ListView list = (ListView) search.findViewById(R.id.search_list_view);
		// With the board search answered null, no adapter is ever set.
		whileAnswering("forum/searchModule.json", null, () -> {
			search(search, "开店经验");
			settle(500);
		});
		assertNull(list.getAdapter());

		CountDownLatch answer = new CountDownLatch(1);
		BackendServer.Handler[] kept = new BackendServer.Handler[1];
		// route returns the handler it replaces, kept in a one-element array so the new handler
		// can call it after the latch opens; this holds the post answer back.
		kept[0] = server().route("forum/searchPostsByTitle.json", r -> {
			answer.await();
			return kept[0].handle(r);
		});
		try {
			search(search, "开店经验");
			// The board answer can now arrive after the switch to the post tab, and it must not
			// fill the list there.
			search.findViewById(R.id.invitation_title_txt).performClick();
			settle(1000);
			assertTrue(list.getAdapter() == null || list.getAdapter().getCount() == 0);
		} finally {
			// The latch is opened and the old handler restored even if the check fails, so no
			// request stays blocked.
			answer.countDown();
			server().route("forum/searchPostsByTitle.json", kept[0]);
		}
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		// The post answer arrives once released, and its first row must open the post's detail
		// screen.
		ScreenTestBase.tapRow(list, 0);
		Intent post = shadowOf(search).getNextStartedActivity();
		assertEquals(PostedDeatilsActivity.class.getName(), post.getComponent().getClassName());
	}
}
