/*
 * Drives WeiShopActivity under Robolectric against the Store filled by ShopTestBase's helpers. The
 * first test seeds an owner with a top product, twelve more products and two ratings. It then
 * checks the header, pages the grid by pulling up, opens a product, and follows then unfollows the
 * shop, reading the result from the store through following(). The second test feeds an unreadable
 * first page and checks which links still work with only the intent's userId.
 */
package com.torviria.weishang.shop;

import static com.torviria.weishang.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.torviria.weishang.R;
import com.torviria.weishang.TestSupport;
import com.torviria.weishang.myweishop.MaterialDetailActivity;
import com.torviria.weishang.myweishop.ShopSearchActivity;
import com.torviria.weishang.myweishop.WeiShopActivity;

import weishang.server.Store;

/** J12: a shop shows its owner, score, the product on top and its products page by page, and is followed and unfollowed. */
@RunWith(RobolectricTestRunner.class)
public class WeiShopTest extends ShopTestBase {

	@Test
	public void showsTheShopPageByPageAndFollowsIt() throws Exception {
		Map<String, Object> owner = owner("阿美小店");
		String top = product(owner, "置顶连衣裙", "99.00");
		update(owner, top, "isTop", "T");
		String first = product(owner, "宝贝1", "1.00");
		for (int i = 2; i <= 12; i++) {
			// The 2 ms pause gives each product a later creation time than the one before, and the
			// grid is expected newest first, with 宝贝12 in cell 0.
			Thread.sleep(2);
			product(owner, "宝贝" + i, i + ".00");
		}
		// These two ratings on first are what give the "(2人评价)" count.
		comment(me, first, "不错", "4", null);
		comment(me, first, "很好", "5", null);

		WeiShopActivity shop = Robolectric.buildActivity(WeiShopActivity.class,
				new Intent().putExtra("userId", Store.str(owner.get("userId")))).setup().get();
		GridView grid = (GridView) shop.findViewById(R.id.shopGridView);
		waitFor(() -> grid.getAdapter() != null);
		assertEquals("阿美小店", text(shop.getWindow().getDecorView(), R.id.txtName));
		assertEquals("(2人评价)", text(shop.getWindow().getDecorView(), R.id.txtCommentNum));
		assertEquals(View.VISIBLE, shop.findViewById(R.id.fristLayout).getVisibility());
		assertEquals("置顶连衣裙", text(shop.getWindow().getDecorView(), R.id.txtFirstMName));
		// The first page holds 10 of the 12 plain products; the top product shows only in its own
		// section and never in the grid.
		assertEquals(10, grid.getAdapter().getCount());
		assertEquals("宝贝12", text(cell(grid, 0), R.id.txtMaterialName));

		PullToRefreshScrollView scroll = (PullToRefreshScrollView) shop.findViewById(R.id.refreshScroll);
		// a next page that fails comes on the next pull-up
		TestSupport.whileAnswering("queryStore.json", null, () -> {
			// A null answer makes this pull fail with the timeout toast.
			pull(scroll, PullToRefreshBase.Mode.PULL_FROM_END);
			waitForToast(string(R.string.timeout));
		});
		pull(scroll, PullToRefreshBase.Mode.PULL_FROM_END);
		// Reaching 12 shows that the failed page was asked for again, adding 宝贝2 and 宝贝1, rather
		// than skipped.
		waitFor(() -> grid.getAdapter().getCount() == 12);

		// Cell 11 is the oldest, 宝贝1, so its detail intent carries first's id.
		cell(grid, 11).findViewById(R.id.bg_Layout).performClick();
		Intent detail = started(shop);
		assertEquals(MaterialDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(first, detail.getStringExtra("id"));

		View follow = shop.findViewById(R.id.imgAttention);
		assertEquals(View.VISIBLE, follow.getVisibility());
		// a follow that fails is undone, so the next tap follows again
		TestSupport.whileAnswering("attentionUser.json", null, () -> {
			// Clears the earlier timeout toast so that the wait below can only match a toast from
			// this follow.
			ShadowToast.reset();
			follow.performClick();
			waitForToast(string(R.string.timeout));
		});
		follow.performClick();
		waitFor(() -> following(owner) != null);

		// opened again, the shop shows the follow, and a tap ends it
		WeiShopActivity again = Robolectric.buildActivity(WeiShopActivity.class,
				new Intent().putExtra("userId", Store.str(owner.get("userId")))).setup().get();
		// A fresh activity learns the follow from the server, so the tap below unfollows.
		waitFor(() -> ((GridView) again.findViewById(R.id.shopGridView)).getAdapter() != null);
		again.findViewById(R.id.imgAttention).performClick();
		waitFor(() -> following(owner) == null);
		assertNull(following(owner));
	}

	@Test
	public void anUnreadableFirstPageLeavesSearchAndOwnerReachable() {
		String owner = Store.str(owner("阿美小店").get("userId"));
		WeiShopActivity[] shop = new WeiShopActivity[1];
		// The activity is built inside the lambda so that its first page request gets HTML instead
		// of JSON.
		TestSupport.whileAnswering("queryStore.json", "<html>", () -> {
			shop[0] = Robolectric.buildActivity(WeiShopActivity.class, new Intent().putExtra("userId", owner)).setup().get();
			waitForToast(string(R.string.jsonerror));
		});
		// With no shop data read, tapping the contact link starts nothing.
		shop[0].findViewById(R.id.imgLinkshoper).performClick();
		assertNull(started(shop[0]));
		// Search and the head picture still open, carrying the userId from the starting intent.
		shop[0].findViewById(R.id.imgSearch).performClick();
		Intent search = started(shop[0]);
		assertEquals(ShopSearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals(owner, search.getStringExtra("userId"));
		shop[0].findViewById(R.id.imgHead).performClick();
		assertEquals(owner, started(shop[0]).getStringExtra("userId"));
	}

	/**
	 * Returns the attentions row whose userId is me's and whose toUserId is owner's, or null when
	 * none exists; the lookup holds the store's lock, as every direct store access here does.
	 */
	private Map<String, Object> following(Map<String, Object> owner) {
		synchronized (store) {
			return store.where("attentions", a -> Store.str(me.get("userId")).equals(Store.str(a.get("userId")))
					&& Store.str(owner.get("userId")).equals(Store.str(a.get("toUserId")))).stream().findFirst()
					.orElse(null);
		}
	}
}
