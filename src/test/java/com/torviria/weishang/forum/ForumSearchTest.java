package com.torviria.weishang.forum;

import static com.torviria.weishang.TestSupport.addUser;
import static com.torviria.weishang.TestSupport.server;
import static com.torviria.weishang.TestSupport.signIn;
import static com.torviria.weishang.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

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
import com.torviria.weishang.bean.CommunionModel;
import com.torviria.weishang.bean.Invitation;
import com.torviria.weishang.communion.CommunionIndexActivity;
import com.torviria.weishang.communion.CommunionSearchActivity;
import com.torviria.weishang.communion.PostedDeatilsActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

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
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		Forum.row(list, 0).findViewById(R.id.search_model_layout).performClick();
		Intent module = shadowOf(search).getNextStartedActivity();
		assertEquals(CommunionIndexActivity.class.getName(), module.getComponent().getClassName());
		assertEquals("开店经验", ((CommunionModel) module.getSerializableExtra("intent")).getModuleName());

		search(search, "装修心得310");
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
			Forum.post(user.get("userId"), "2", "翻页帖311-" + i, "第" + i + "帖", null, i * 1000L);
		}
		CommunionSearchActivity search = Robolectric.buildActivity(CommunionSearchActivity.class).setup().get();
		ListView list = (ListView) search.findViewById(R.id.search_list_view);
		PullToRefreshScrollView scroll = (PullToRefreshScrollView) search.findViewById(R.id.model_or_posted);
		search.findViewById(R.id.invitation_title_txt).performClick();
		search(search, "翻页帖311");
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
		ScreenTestBase.pull(scroll, PullToRefreshBase.Mode.PULL_FROM_END);
		waitFor(() -> list.getAdapter().getCount() == 12 && !scroll.isRefreshing());
		ScreenTestBase.pull(scroll, PullToRefreshBase.Mode.PULL_FROM_END);
		waitFor(() -> !scroll.isRefreshing());
		assertEquals(12, list.getAdapter().getCount());
	}
}
