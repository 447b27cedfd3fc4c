/*
 * Opens PostedDeatilsActivity the way a user does: open lists a module, finds the item with the
 * wanted title and builds the detail screen from the intent its tap starts. The first test checks
 * the post's text, author and image grid, then sends three replies from one input whose target
 * changes: a plain send comments on the post, a send after a row's comment icon answers that
 * comment, and the next send goes back to the post. Before each send TimeUtils.lastClickTime is
 * zeroed by reflection, as sends close together would otherwise be refused. The second test checks
 * that the post still shows when its replies cannot be read.
 */
package com.torviria.weishang.forum;

import static com.torviria.weishang.TestSupport.addUser;
import static com.torviria.weishang.TestSupport.server;
import static com.torviria.weishang.TestSupport.settle;
import static com.torviria.weishang.TestSupport.signIn;
import static com.torviria.weishang.TestSupport.waitFor;
import static com.torviria.weishang.TestSupport.whileAnswering;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.torviria.weishang.R;
import com.torviria.weishang.ScreenTestBase;
import com.torviria.weishang.bean.ReplayInfo;
import com.torviria.weishang.common.TimeUtils;
import com.torviria.weishang.common.photoview.ImagePagerActivity;
import com.torviria.weishang.communion.CommunionIndexActivity;
import com.torviria.weishang.communion.PostedDeatilsActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import weishang.server.Store;

/** J29: a post with its images and replies; a comment on the post and a reply to a reply. */
@RunWith(RobolectricTestRunner.class)
public class PostDetailTest {

	/**
	 * Writes the post through Forum.post and is the target of comments on it.
	 */
	private Map<String, Object> author;
	/**
	 * Signed in, so every reply sent from the screen is this user's.
	 */
	private Map<String, Object> reader;

	@Before
	public void setUp() throws Exception {
		server();
		author = addUser("13900000290", "123456", "发帖人");
		reader = addUser("13900000291", "123456", "回帖人");
		signIn(reader);
		// sends within two seconds of another test's send count as a double tap
		Field last = TimeUtils.class.getDeclaredField("lastClickTime");
		last.setAccessible(true);
		// lastClickTime is static, so setLong takes null as the instance; 0 puts the first send of
		// each test outside the window.
		last.setLong(null, 0);
	}

	/** Opens the post from its module's list, as a user does. */
	static PostedDeatilsActivity open(String moduleId, String title) {
		// The module name only feeds the screen's title; the post is found by module id and title.
		CommunionIndexActivity index = Robolectric.buildActivity(CommunionIndexActivity.class,
				ModulePostsTest.moduleIntent(moduleId, "版块")).setup().get();
		ListView posts = (ListView) index.findViewById(R.id.communion_list_view);
		// Only a non-empty first load is awaited, so the wanted post must be on the first page.
		waitFor(() -> posts.getAdapter().getCount() > 0);
		for (int i = 0; i < posts.getAdapter().getCount(); i++) {
			if (title.equals(((com.torviria.weishang.bean.Invitation) posts.getAdapter().getItem(i)).getPostsTitle())) {
				ScreenTestBase.tapRow(posts, i);
				Intent detail = shadowOf(index).getNextStartedActivity();
				return Robolectric.buildActivity(PostedDeatilsActivity.class, detail).setup().get();
			}
		}
		// No loaded item has that title, which fails the calling test.
		throw new AssertionError("no post " + title);
	}

	@Test
	public void showsPostAndImagesAndTakesReplies() throws Exception {
		// The images argument is one comma-separated string of two paths, giving two grid cells.
		Map<String, Object> post = Forum.post(author.get("userId"), "1", "看图说话290", "两张样品图",
				"upload/a290.jpg,upload/b290.jpg", 0);
		PostedDeatilsActivity detail = open("1", "看图说话290");
		assertEquals("两张样品图", ((TextView) detail.findViewById(R.id.posted_detils_content)).getText().toString());
		assertEquals("发帖人", ((TextView) detail.findViewById(R.id.posted_detils_user_name)).getText().toString());
		GridView images = (GridView) detail.findViewById(R.id.posted_detils_photo);
		assertEquals(2, images.getAdapter().getCount());
		// Tapping the second cell must open the pager with both paths in order and the tapped
		// position as start index 1.
		ScreenTestBase.tapRow(images, 1);
		Intent pager = shadowOf(detail).getNextStartedActivity();
		assertEquals(ImagePagerActivity.class.getName(), pager.getComponent().getClassName());
		assertArrayEquals(new String[] { "upload/a290.jpg", "upload/b290.jpg" }, pager.getStringArrayExtra("image_urls"));
		assertEquals(1, pager.getIntExtra("image_index", -1));

		// a comment on the post
		ListView replies = (ListView) detail.findViewById(R.id.reply_list_view);
		((EditText) detail.findViewById(R.id.reply_content_edt)).setText("样品不错");
		detail.findViewById(R.id.reply_send_btn).performClick();
		waitFor(() -> replies.getAdapter() != null && replies.getAdapter().getCount() == 1);
		ReplayInfo first = (ReplayInfo) replies.getAdapter().getItem(0);
		assertEquals("样品不错", first.getReplyContent());
		// The stored comment names the post as its parent class and targets the post's author, not
		// the signed-in reader.
		List<Map<String, Object>> stored = Forum.rows("replies", x -> post.get("id").equals(x.get("postsId")));
		assertEquals("posts", stored.get(0).get("parentClass"));
		assertEquals(author.get("userId"), stored.get(0).get("targetUserId"));

		// a reply to that comment, from its row's comment icon; a failed send keeps the text
		Field last = TimeUtils.class.getDeclaredField("lastClickTime");
		last.setAccessible(true);
		// Cleared again because the previous send set a fresh click time.
		last.setLong(null, 0);
		// The comment icon of row 0 switches the input to answering that comment.
		Forum.row(replies, 0).findViewById(R.id.pinglun).performClick();
		EditText input = (EditText) detail.findViewById(R.id.reply_content_edt);
		input.setText("谢谢");
		// With the reply request answered by null the send fails with a toast, and the input must
		// keep its text for another try.
		whileAnswering("forum/reply.json", null, () -> {
			detail.findViewById(R.id.reply_send_btn).performClick();
			ScreenTestBase.waitForToast("回复评论失败！");
		});
		assertEquals("谢谢", input.getText().toString());
		last.setLong(null, 0);
		detail.findViewById(R.id.reply_send_btn).performClick();
		waitFor(() -> replies.getAdapter().getCount() == 2);
		// The newest reply is at position 0; its target is the reader, who wrote the first
		// comment, so the prefix names the reader.
		assertEquals("回复回帖人:谢谢", ((ReplayInfo) replies.getAdapter().getItem(0)).getReplyContent());
		Map<String, Object> answer = Forum.rows("replies", x -> "回复回帖人:谢谢".equals(x.get("replyContent"))).get(0);
		// joinId ties the answer to the first comment's id.
		assertEquals(first.getId(), answer.get("joinId"));
		assertEquals(reader.get("userId"), answer.get("targetUserId"));

		// the next send is a comment on the post again
		last.setLong(null, 0);
		input.setText("顶");
		detail.findViewById(R.id.reply_send_btn).performClick();
		waitFor(() -> replies.getAdapter().getCount() == 3);
		// A null joinId on the third stored reply for this post shows the target went back to the
		// post after the answer was sent.
		Map<String, Object> again = Forum.rows("replies", x -> post.get("id").equals(x.get("postsId"))).get(2);
		assertEquals("顶", again.get("replyContent"));
		assertNull(again.get("joinId"));

		// while a pull from the top reloads, the emptied list shows no old row to tap
		Store store = server().store;
		// Holding the store keeps the reload unanswered, so the emptied list can be inspected
		// before it refills.
		synchronized (store) {
			ScreenTestBase.pull((PullToRefreshScrollView) detail.findViewById(R.id.posted_detils_scrollview),
					PullToRefreshBase.Mode.PULL_FROM_START);
			settle(300);
			for (int i = 0; i < replies.getChildCount(); i++) {
				assertNull(replies.getChildAt(i).findViewById(R.id.pinglun));
			}
		}
		// After the lock is released the reload brings back all three replies.
		waitFor(() -> replies.getAdapter().getCount() == 3);
	}

	/** A post opened while its replies cannot be read shows the post, with no replies. */
	@Test
	public void opensWhenRepliesCannotBeRead() {
		Forum.post(author.get("userId"), "1", "读不到回复292", "正文292", null, 0);
		// The lookup fails for the whole open, and the assertion runs inside the lambda while it
		// still fails; settle lets the failed request come back first.
		whileAnswering("forum/queryByPostsId.json", null, () -> {
			PostedDeatilsActivity detail = open("1", "读不到回复292");
			settle(1000);
			assertEquals("正文292", ((TextView) detail.findViewById(R.id.posted_detils_content)).getText().toString());
		});
	}
}
