/*
 * Checks the rules behind posting and reading. A post needs a title and a text, and its author
 * must be allowed to post, both at login (the static UserInfo.statuts) and on the server (the
 * user's store row). Replies come five per page, with pull-to-load paging and a page-jump dialog.
 * publish() fills AddPostedInvitationActivity for module "3", and jump() drives the dialog behind
 * the private "action" view.
 */
package com.torviria.weishang.forum;

import static com.torviria.weishang.TestSupport.addUser;
import static com.torviria.weishang.TestSupport.server;
import static com.torviria.weishang.TestSupport.settle;
import static com.torviria.weishang.TestSupport.signIn;
import static com.torviria.weishang.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.torviria.weishang.R;
import com.torviria.weishang.ScreenTestBase;
import com.torviria.weishang.bean.UserInfo;
import com.torviria.weishang.communion.AddPostedInvitationActivity;
import com.torviria.weishang.communion.PostedDeatilsActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

/** The rules posting and reading rest on: who may post, what a post needs, paging the replies. */
@RunWith(RobolectricTestRunner.class)
public class ForumRulesTest {

	/**
	 * The user's own store row, so a status change to it is seen by the server.
	 */
	private Map<String, Object> user;

	@Before
	public void setUp() {
		server();
		user = addUser("13900000340", "123456", "规则用户");
		signIn(user);
	}

	private static AddPostedInvitationActivity publish(String title, String text) {
		AddPostedInvitationActivity adding = Robolectric.buildActivity(AddPostedInvitationActivity.class,
				new Intent().putExtra("modelId", "3")).setup().get();
		((EditText) adding.findViewById(R.id.add_posted_title_edt)).setText(title);
		((EditText) adding.findViewById(R.id.posted_content_edt)).setText(text);
		adding.findViewById(R.id.publish_posted_tv).performClick();
		return adding;
	}

	@Test
	public void onlyANormalUserPostsATitledNonEmptyPost() {
		publish("", "没有标题");
		// An empty title is refused at once, before any request, so no wait is needed.
		assertEquals("帖子的标题不能为空！！", ShadowToast.getTextOfLatestToast());

		// the app refuses a user the login reported as not normal, and sends nothing
		UserInfo.statuts = "forbidden";
		publish("禁言的人340", "发不出去");
		assertEquals("您已被禁止发帖，如有疑问请联系管理员！", ShadowToast.getTextOfLatestToast());
		// UserInfo.statuts is static, so it is reset here or every later publish would be refused
		// locally as well.
		UserInfo.statuts = "normal";

		publish("没有内容340", "");
		// This refusal arrives asynchronously, hence the wait.
		waitFor(() -> "帖子的内容不能为空".equals(ShadowToast.getTextOfLatestToast()));

		// the server refuses a user forbidden since the login
		synchronized (server().store) {
			user.put("status", "forbidden");
		}
		publish("登录后被禁言340", "也发不出去");
		waitFor(() -> "您已被禁止发帖，如有疑问请联系管理员！".equals(ShadowToast.getTextOfLatestToast()));
		// No post whose title ends in "340" may reach the store, whichever rule refused it.
		assertTrue(Forum.rows("posts", p -> String.valueOf(p.get("postsTitle")).endsWith("340")).isEmpty());
	}

	@Test
	public void repliesComeFivePerPageAndAJumpKeepsOnlyAValidPage() throws Exception {
		Map<String, Object> post = Forum.post(user.get("userId"), "1", "七条回复341", "没有图片的帖子", null, 0);
		for (int i = 0; i < 7; i++) {
			// Seven replies make a page of 5 and a page of 2, so the label reads "2/2页".
			Forum.reply(user.get("userId"), post, "第" + i + "条", i * 1000L);
		}
		PostedDeatilsActivity detail = PostDetailTest.open("1", "七条回复341");
		assertEquals("没有图片的帖子", ((TextView) detail.findViewById(R.id.posted_detils_content)).getText().toString());
		assertEquals(0, ((GridView) detail.findViewById(R.id.posted_detils_photo)).getAdapter().getCount());
		ListView replies = (ListView) detail.findViewById(R.id.reply_list_view);
		PullToRefreshScrollView scroll = (PullToRefreshScrollView) detail.findViewById(R.id.posted_detils_scrollview);
		waitFor(() -> replies.getAdapter() != null && replies.getAdapter().getCount() == 5);

		ScreenTestBase.pull(scroll, PullToRefreshBase.Mode.PULL_FROM_END);
		waitFor(() -> replies.getAdapter().getCount() == 7 && !scroll.isRefreshing());
		ScreenTestBase.pull(scroll, PullToRefreshBase.Mode.PULL_FROM_END);
		// A pull past the last page shows "没有更多数据" and must leave the indicator off.
		assertEquals("没有更多数据", ShadowToast.getTextOfLatestToast());
		assertTrue(!scroll.isRefreshing());

		// a page past the last is refused and the page shown stays as it was
		assertEquals("2/2页", jump(detail, "9"));
		assertEquals("当前页码大于总页码！", ShadowToast.getTextOfLatestToast());
		assertEquals("2/2页", jump(detail, "1"));
		waitFor(() -> replies.getAdapter().getCount() == 5);
		// Jumping to page 1 reloads five replies, starting with "第0条".
		assertEquals("第0条", ((com.torviria.weishang.bean.ReplayInfo) replies.getAdapter().getItem(0)).getReplyContent());
	}

	/** Opens the page-jump dialog from the share menu, reads its page label and submits a page. */
	private static String jump(PostedDeatilsActivity detail, String page) {
		detail.findViewById(R.id.right_share_tv).performClick();
		// The short pause lets the share menu appear before its action view is used.
		settle(50);
		TextView action = (TextView) findAction(detail);
		action.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		String label = ((TextView) dialog.findViewById(R.id.pageNum)).getText().toString();
		((EditText) dialog.findViewById(R.id.pageNumber)).setText(page);
		dialog.findViewById(R.id.action_submit).performClick();
		return label;
	}

	private static Object findAction(PostedDeatilsActivity detail) {
		try {
			// The jump action is held in a private field named "action", so it is read by
			// reflection; a missing field fails the test.
			java.lang.reflect.Field f = PostedDeatilsActivity.class.getDeclaredField("action");
			f.setAccessible(true);
			return f.get(detail);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
