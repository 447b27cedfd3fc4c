/*
 * Checks the comment list's paging against nine comments on one product. The first page holds the
 * newest seven, and a pull from the end loads the last two. One pull is made to time out first, to
 * show that a failed page leaves the shown rows and the pull state intact and that the same page
 * can be asked for again.
 */
package com.torviria.weishang.shop;

import static com.torviria.weishang.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torviria.weishang.R;
import com.torviria.weishang.TestSupport;
import com.torviria.weishang.myweishop.MaterialCommentActivity;

/** J15: a product's comments, newest first, seven a page, each with the shop's answer under it. */
@RunWith(RobolectricTestRunner.class)
public class MaterialCommentTest extends ShopTestBase {

	@Test
	public void listsCommentsPageByPageWithTheShopsAnswer() throws Exception {
		Map<String, Object> owner = owner("阿芳");
		String id = product(owner, "羊毛衫", "128.00");
		String first = comment(me, id, "第1条评价", "3", null);
		for (int i = 2; i <= 9; i++) {
			// Two milliseconds between comments give each a distinct creation time, so the
			// newest-first order is fixed.
			Thread.sleep(2);
			comment(me, id, "第" + i + "条评价", "5", null);
		}
		// The owner's answer points at the first comment through its parentId. It is shown inside
		// that row rather than as a row of its own, which is why the list ends at nine rows.
		comment(owner, id, "谢谢支持，已补发", null, first);

		PullToRefreshListView refresh = (PullToRefreshListView) Robolectric.buildActivity(MaterialCommentActivity.class,
				new Intent().putExtra("id", id).putExtra("storeId", "1")).setup().get().findViewById(R.id.commentList);
		ListView list = refresh.getRefreshableView();
		// Seven rows on the first page: comments 9 down to 3.
		waitFor(() -> list.getAdapter() != null && items(list).getCount() == 7);
		View newest = cell(list, 0);
		assertEquals("看客:", text(newest, R.id.txtName));
		assertEquals("第9条评价", text(newest, R.id.txtComment));
		assertEquals(View.GONE, newest.findViewById(R.id.shoperExplain).getVisibility());

		// a next page that times out keeps the first page shown, ends the pull and is asked for again
		TestSupport.whileAnswering("product/queryProductReplyForPage.json", "timeout", () -> {
			pull(refresh, PullToRefreshBase.Mode.PULL_FROM_END);
			waitForToast(string(R.string.timeout));
		});
		assertEquals(View.VISIBLE, refresh.getVisibility());
		assertFalse(refresh.isRefreshing());
		assertEquals(7, items(list).getCount());

		pull(refresh, PullToRefreshBase.Mode.PULL_FROM_END);
		waitFor(() -> items(list).getCount() == 9);
		// Index 8 is the ninth row overall, the oldest comment, and the second of the two rows the
		// second page adds.
		View oldest = cell(list, 8);
		assertEquals("第1条评价", text(oldest, R.id.txtComment));
		assertEquals(View.VISIBLE, oldest.findViewById(R.id.shoperExplain).getVisibility());
		assertEquals("谢谢支持，已补发", text(oldest, R.id.txtExplain));
	}
}
