/*
 * Drives the module screen against the test server. Each test opens CommunionIndexActivity with a
 * CommunionModel extra and reads its two lists, the stuck list and the normal list, through their
 * adapters. The first test follows the add-post screen's outgoing intent back into the same
 * controller with newIntent, then opens the new post's detail. The second test seeds twelve posts
 * through Forum.post and checks paging by pulling the scroll view from the end and then from the
 * start. setUp starts the server and signs in a fresh user, whose userId is the author of the
 * seeded posts.
 */
package com.torviria.weishang.forum;

import static com.torviria.weishang.TestSupport.addUser;
import static com.torviria.weishang.TestSupport.server;
import static com.torviria.weishang.TestSupport.signIn;
import static com.torviria.weishang.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torviria.weishang.R;
import com.torviria.weishang.ScreenTestBase;
import com.torviria.weishang.bean.CommunionModel;
import com.torviria.weishang.bean.Invitation;
import com.torviria.weishang.communion.AddPostedInvitationActivity;
import com.torviria.weishang.communion.CommunionIndexActivity;
import com.torviria.weishang.communion.PostedDeatilsActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

/** J28: a module's stuck and normal posts, paged; a new post comes back to the module's list. */
@RunWith(RobolectricTestRunner.class)
public class ModulePostsTest {

	/**
	 * The signed-in user's record as addUser returns it; its "userId" entry is passed to
	 * Forum.post.
	 */
	private Map<String, Object> user;

	@Before
	public void setUp() {
		server();
		user = addUser("13900000280", "123456", "版块用户");
		signIn(user);
	}

	/**
	 * Builds the intent the module screen reads: a CommunionModel under the "intent" key, holding
	 * only the module id and name. PostDetailTest reuses it to open a module's list.
	 */
	static Intent moduleIntent(String id, String name) {
		CommunionModel model = new CommunionModel();
		model.setModuleId(id);
		model.setModuleName(name);
		return new Intent().putExtra("intent", model);
	}

	@Test
	public void listsPostsPublishesAndReloads() {
		// setup() takes the activity through create, start and resume, so the lists are polled
		// only once the screen is live.
		ActivityController<CommunionIndexActivity> controller = Robolectric
				.buildActivity(CommunionIndexActivity.class, moduleIntent("3", "货源求购")).setup();
		CommunionIndexActivity index = controller.get();
		ListView sticks = (ListView) index.findViewById(R.id.invitation_stick_list_view);
		ListView posts = (ListView) index.findViewById(R.id.communion_list_view);
		// Nothing here creates a stuck post, so module "3" must already hold exactly one on the
		// server.
		waitFor(() -> sticks.getAdapter().getCount() == 1);
		assertEquals("【版规】货源求购发帖须知", ((Invitation) sticks.getAdapter().getItem(0)).getPostsTitle());

		index.findViewById(R.id.add_communion_edit).performClick();
		// Robolectric records the started intent instead of launching it, so the test builds the
		// add screen itself from that intent, which must carry the module id as "modelId".
		Intent add = shadowOf(index).getNextStartedActivity();
		assertEquals("3", add.getStringExtra("modelId"));
		AddPostedInvitationActivity adding = Robolectric.buildActivity(AddPostedInvitationActivity.class, add).setup().get();
		((EditText) adding.findViewById(R.id.add_posted_title_edt)).setText("求购纯棉T恤280");
		((EditText) adding.findViewById(R.id.posted_content_edt)).setText("要五百件，价格好谈");
		adding.findViewById(R.id.publish_posted_tv).performClick();
		// Publishing runs in the background and the add screen finishes itself afterwards, so
		// isFinishing is the signal that the stored row can be read.
		waitFor(adding::isFinishing);
		Map<String, Object> stored = Forum.rows("posts", p -> "求购纯棉T恤280".equals(p.get("postsTitle"))).get(0);
		assertEquals("3", stored.get("moduleId"));
		// A post without photos is stored with no "images" value at all.
		assertNull(stored.get("images"));

		// The add screen returns by starting the module screen with FLAG_ACTIVITY_CLEAR_TOP and
		// "from" set to "addPosted"; newIntent delivers it to the existing activity, as the system
		// does for an instance kept on top.
		Intent back = shadowOf(adding).getNextStartedActivity();
		assertEquals("addPosted", back.getStringExtra("from"));
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		controller.newIntent(back);
		// The wait covers both the reload triggered by newIntent and the new post landing at
		// position 0.
		waitFor(() -> posts.getAdapter().getCount() > 0
				&& "求购纯棉T恤280".equals(((Invitation) posts.getAdapter().getItem(0)).getPostsTitle()));
		assertEquals("要五百件，价格好谈", ((Invitation) posts.getAdapter().getItem(0)).getPostsContent());

		ScreenTestBase.tapRow(posts, 0);
		Intent detail = shadowOf(index).getNextStartedActivity();
		assertEquals(PostedDeatilsActivity.class.getName(), detail.getComponent().getClassName());
		// The detail intent carries the tapped post under the key "invitaion"; it is matched to
		// the stored row by id.
		assertEquals(stored.get("id"), ((Invitation) detail.getSerializableExtra("invitaion")).getId());
	}

	@Test
	public void pullUpLoadsTheNextPageUntilNoneIsLeft() throws Exception {
		// Twelve posts in module "4" are two more than a first page of ten, so one pull from the
		// end should bring in the last two.
		for (int i = 0; i < 12; i++) {
			Forum.post(user.get("userId"), "4", "闲聊第" + i + "帖", "内容" + i, null, i * 1000L);
		}
		CommunionIndexActivity index = Robolectric.buildActivity(CommunionIndexActivity.class,
				moduleIntent("4", "闲聊灌水")).setup().get();
		ListView posts = (ListView) index.findViewById(R.id.communion_list_view);
		PullToRefreshScrollView scroll = (PullToRefreshScrollView) index.findViewById(R.id.communion_lsit_scrollview);
		// The first load shows one page of ten rows.
		waitFor(() -> posts.getAdapter().getCount() == 10);
		assertEquals("闲聊第0帖", ((Invitation) posts.getAdapter().getItem(0)).getPostsTitle());
		assertEquals("闲聊灌水", ((TextView) index.findViewById(R.id.communion_title_tv)).getText().toString());

		ScreenTestBase.pull(scroll, PullToRefreshBase.Mode.PULL_FROM_END);
		// The wait also needs the refresh to end, so the next pull starts from a finished state.
		waitFor(() -> posts.getAdapter().getCount() == 12 && !scroll.isRefreshing());
		ScreenTestBase.pull(scroll, PullToRefreshBase.Mode.PULL_FROM_END);
		waitFor(() -> !scroll.isRefreshing());
		// With nothing left, a second pull from the end must leave twelve rows, neither repeating
		// the last page nor clearing the list.
		assertEquals(12, posts.getAdapter().getCount());
		ScreenTestBase.pull(scroll, PullToRefreshBase.Mode.PULL_FROM_START);
		// A pull from the start reloads from the first page, dropping back to ten rows.
		waitFor(() -> posts.getAdapter().getCount() == 10 && !scroll.isRefreshing());
	}
}
