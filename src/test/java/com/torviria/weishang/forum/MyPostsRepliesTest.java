/*
 * Seeds a post by the signed-in user and a reply to it by another user, then opens
 * ReplayOrPostedActivity, which lists replies to the signed-in user until its posts tab is tapped.
 * The reply row is checked three ways: the list empties while reloading, the row opens its post
 * only once the post is read, and its reply button sends an answer stored with the original reply
 * as joinId and its author as target. The list is a PullToRefreshListView, so adapter positions
 * start after its header views and every count leaves out headers and footers.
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
import android.widget.TextView;

import com.torviria.weishang.R;
import com.torviria.weishang.ScreenTestBase;
import com.torviria.weishang.bean.Invitation;
import com.torviria.weishang.communion.PostedDeatilsActivity;
import com.torviria.weishang.communion.ReplayOrPostedActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import weishang.server.Store;

/** J30: the replies others wrote to me, answered from there, and my own posts. */
@RunWith(RobolectricTestRunner.class)
public class MyPostsRepliesTest {

	/**
	 * Signed in; every action in the UI is taken as this user.
	 */
	private Map<String, Object> me;
	/**
	 * Only writes the reply, through Forum.reply rather than the screen.
	 */
	private Map<String, Object> other;

	@Before
	public void setUp() {
		server();
		me = addUser("13900000300", "123456", "我自己");
		other = addUser("13900000301", "123456", "别人");
		signIn(me);
	}

	@Test
	public void listsRepliesToMeAnswersThemAndListsMyPosts() throws Exception {
		Map<String, Object> post = Forum.post(me.get("userId"), "1", "我的帖子300", "求推荐好的面料商", null, 0);
		Map<String, Object> reply = Forum.reply(other.get("userId"), post, "可以看看东门市场", 0);

		// Built with no intent, the screen opens on the replies written to the signed-in user.
		ReplayOrPostedActivity mine = Robolectric.buildActivity(ReplayOrPostedActivity.class).setup().get();
		PullToRefreshListView pull = (PullToRefreshListView) mine.findViewById(R.id.replay_or_posted_listview);
		ListView list = pull.getRefreshableView();
		// Header views occupy the first adapter positions, so the first real row is at position
		// headers.
		int headers = list.getHeaderViewsCount();
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() - headers - list.getFooterViewsCount() == 1);
		View row = Forum.row(list, headers);
		assertEquals("可以看看东门市场", ((TextView) row.findViewById(R.id.posted_title_tv)).getText().toString());
		assertEquals("别人", ((TextView) row.findViewById(R.id.posted_user_name_tv)).getText().toString());

		// while a pull from the top reloads, the emptied list shows no old row to tap
		Store store = server().store;
		// Holding the store's monitor keeps the server from answering, so the reload cannot finish
		// and the asserts inside the block see the list in its emptied state.
		synchronized (store) {
			ScreenTestBase.pull(pull, PullToRefreshBase.Mode.PULL_FROM_START);
			settle(300);
			for (int i = 0; i < list.getChildCount(); i++) {
				assertNull(list.getChildAt(i).findViewById(R.id.reply_tv));
			}
		}
		// Once the lock is released the reload must bring back exactly the one reply.
		waitFor(() -> list.getAdapter().getCount() - headers - list.getFooterViewsCount() == 1);

		// the row opens its post once the post is read, and nothing when reading it times out
		whileAnswering("forum/queryByPostsId.json", "timeout", () -> {
			Forum.row(list, headers).findViewById(R.id.reply_layout).performClick();
			// settle(1000) gives the failed lookup time to come back before checking that nothing
			// was started.
			settle(1000);
		});
		assertNull(shadowOf(mine).getNextStartedActivity());
		Forum.row(list, headers).findViewById(R.id.reply_layout).performClick();
		// Outside whileAnswering the lookup succeeds, and the started intent carries the post
		// under "invitaion".
		assertEquals(post.get("id"), ((Invitation) ScreenTestBase.waitForStart(mine).getSerializableExtra("invitaion")).getId());

		row = Forum.row(list, headers);

		row.findViewById(R.id.reply_tv).performClick();
		// The reply button opens the bottom edit bar.
		assertEquals(View.VISIBLE, mine.findViewById(R.id.bottom_edit_layout).getVisibility());
		((EditText) mine.findViewById(R.id.edit_reply_content_edt)).setText("好的谢谢");
		mine.findViewById(R.id.edit_reply_send_btn).performClick();
		// The typed text is stored with a prefix naming the replied-to user, so the match is on
		// the whole prefixed string.
		waitFor(() -> !Forum.rows("replies", x -> "回复别人:好的谢谢".equals(x.get("replyContent"))).isEmpty());
		Map<String, Object> answer = Forum.rows("replies", x -> "回复别人:好的谢谢".equals(x.get("replyContent"))).get(0);
		// joinId ties the answer to the reply it answers, and targetUserId to that reply's author.
		assertEquals(reply.get("id"), answer.get("joinId"));
		assertEquals(other.get("userId"), answer.get("targetUserId"));
		// After a successful send the edit bar is hidden again.
		waitFor(() -> mine.findViewById(R.id.bottom_edit_layout).getVisibility() == View.GONE);

		// This tab switches the same list to the signed-in user's posts; the wait also checks the
		// item type, because the count of one already holds for the reply list.
		mine.findViewById(R.id.posted_title_txt).performClick();
		waitFor(() -> list.getAdapter().getCount() - headers - list.getFooterViewsCount() == 1
				&& list.getAdapter().getItem(headers) instanceof Invitation);
		assertEquals("我的帖子300", ((Invitation) list.getAdapter().getItem(headers)).getPostsTitle());
		// performItemClick takes the adapter position, which includes the headers, not the index
		// among visible rows.
		list.performItemClick(Forum.row(list, headers), headers, 0);
		Intent detail = shadowOf(mine).getNextStartedActivity();
		assertEquals(PostedDeatilsActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(post.get("id"), ((Invitation) detail.getSerializableExtra("invitaion")).getId());
	}
}
