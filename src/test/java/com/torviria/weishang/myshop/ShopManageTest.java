/*
 * Drives the shop management screen: own products in a list inside a pull-to-refresh scroll view,
 * and a grid of buttons that acts on the row last tapped. The tests pin the grid positions by what
 * each does. 0 shares, 1 to 3 open promotion, edit and comments, 4 puts on top, 5 recommends, 6
 * opens the detail page, 7 deletes. Server failures are injected per endpoint with
 * TestSupport.whileAnswering, and each is checked to leave the list and the product unchanged.
 */
package com.torviria.weishang.myshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.torviria.weishang.R;
import com.torviria.weishang.TestSupport;
import com.torviria.weishang.bean.BaoBeiInfo;
import com.torviria.weishang.common.ShareView;
import com.torviria.weishang.myweishop.AddMaterialActivity;
import com.torviria.weishang.myweishop.MaterialDetailActivity;
import com.torviria.weishang.myweishop.PromotionActivity;
import com.torviria.weishang.myweishop.SManageCommentActivity;
import com.torviria.weishang.myweishop.ShopManageActivity;

/** J18: the shop's products, paged, put on top, deleted, and the screens each product opens. */
@RunWith(RobolectricTestRunner.class)
public class ShopManageTest extends MyShopTestBase {

	private ListView list(ShopManageActivity a) {
		return (ListView) a.findViewById(R.id.shopManageList);
	}

	private String name(ShopManageActivity a, int row) {
		// The row is inflated with the list as parent, and its product name is read from
		// txtMaterialName.
		return text(list(a).getAdapter().getView(row, null, list(a)), R.id.txtMaterialName);
	}

	private ShopManageActivity open(int rows) {
		ShopManageActivity a = start(ShopManageActivity.class, new Intent());
		// The list loads asynchronously, so the wait is for an exact count, not just an adapter.
		TestSupport.waitFor(() -> list(a) != null && list(a).getAdapter() != null && list(a).getAdapter().getCount() == rows);
		return a;
	}

	@Test
	public void listsPagesPutsOnTopAndDeletes() throws Exception {
		for (int i = 1; i <= 8; i++) {
			product(me, "宝贝" + i, i + ".00");
		}
		// Eight products, but the first page holds seven, newest first: 宝贝8 at the top.
		ShopManageActivity a = open(7);
		assertEquals("宝贝8", name(a, 0));
		assertEquals("(0人评价)", text(a.getWindow().getDecorView(), R.id.txtCommentNum));
		// a page that times out or fails ends the pull, and the next pull asks for it again
		PullToRefreshScrollView scroll = (PullToRefreshScrollView) a.findViewById(R.id.refreshScroll);
		// A timed-out page and a null answer each leave the seven rows, so the failed page is not
		// counted as loaded.
		for (String reply : new String[] { "timeout", null }) {
			TestSupport.whileAnswering("queryMyProduct.json", reply, () -> {
				pull(scroll, PullToRefreshBase.Mode.PULL_FROM_END);
				TestSupport.waitFor(() -> !scroll.isRefreshing());
			});
			assertEquals(7, list(a).getAdapter().getCount());
		}
		// pull up: the second page is appended
		pull(scroll, PullToRefreshBase.Mode.PULL_FROM_END);
		// The retried page brings the oldest product, 宝贝1, appended at position 7.
		TestSupport.waitFor(() -> list(a).getAdapter().getCount() == 8);
		assertEquals("宝贝1", name(a, 7));

		GridView grid = (GridView) a.findViewById(R.id.buttonGridView);
		tapRow(list(a), 7);
		assertEquals(View.VISIBLE, grid.getVisibility());
		// Button 4 moves 宝贝1 to row 0 and stores isTop as T.
		tapRow(grid, 4);
		TestSupport.waitFor(() -> "宝贝1".equals(name(a, 0)));
		assertEquals("T", row("products", "productName", "宝贝1").get("isTop"));

		tapRow(list(a), 1);
		// The name is read before deleting, since the row will be gone afterwards.
		String deleted = name(a, 1);
		tapRow(grid, 7);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// In this dialog the negative button is the one that confirms the delete.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitForToast("删除成功");
		assertEquals(7, list(a).getAdapter().getCount());
		// The list drops to seven and the product row is gone from the store.
		assertNull(row("products", "productName", deleted));
	}

	@Test
	public void eachButtonOpensItsScreenForTheChosenProduct() throws Exception {
		String id = product(me, "紫砂壶", "88.00");
		ShopManageActivity a = open(1);
		GridView grid = (GridView) a.findViewById(R.id.buttonGridView);
		ShareView share = (ShareView) a.findViewById(R.id.view_share);
		// the shop can be shared before any product is chosen
		tap(a, R.id.imgShare);
		// isVisibility is ShareView's own state, checked instead of the view's visibility.
		assertTrue(share.isVisibility());
		tap(a, R.id.buttonLayout);
		Class<?>[] screens = { PromotionActivity.class, AddMaterialActivity.class, SManageCommentActivity.class };
		for (int i = 0; i < screens.length; i++) {
			// The row is tapped again each round before its button, and each screen must get that
			// product as a serialized BaoBeiInfo.
			tapRow(list(a), 0);
			tapRow(grid, i + 1);
			Intent next = waitForStart(a);
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			assertEquals(id, ((BaoBeiInfo) next.getSerializableExtra("baoBeiInfo")).getId());
		}
		tapRow(list(a), 0);
		tapRow(grid, 6);
		// The detail page gets only the id string, under "id", not the BaoBeiInfo.
		Intent detail = waitForStart(a);
		assertEquals(MaterialDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(id, detail.getStringExtra("id"));

		// a recommend the server refuses, or a top that times out, leaves the product as it was
		TestSupport.whileAnswering("product/updateProduct.json", "{\"status\":\"failed\",\"message\":\"修改失败\"}", () -> {
			// A refusal from the server shows its message as the toast.
			tapRow(list(a), 0);
			tapRow(grid, 5);
			waitForToast("修改失败");
		});
		TestSupport.whileAnswering("product/topProduct.json", "timeout", () -> {
			tapRow(list(a), 0);
			tapRow(grid, 4);
			waitForToast(string(R.string.timeout));
		});
		// Neither success toast appeared during the two failures.
		assertTrue(!ShadowToast.showedToast("推荐成功") && !ShadowToast.showedToast("置顶成功"));
		tapRow(list(a), 0);
		// The labels still offer recommend and top, so the screen's view of the product did not
		// change.
		assertEquals(string(R.string.sm_bt_like), text(grid.getAdapter().getView(5, null, grid), R.id.txtButton));
		assertEquals(string(R.string.sm_bt_top), text(grid.getAdapter().getView(4, null, grid), R.id.txtButton));
		tap(a, R.id.buttonLayout);

		// recommend: the flag is saved and the button offers to take it back
		tapRow(list(a), 0);
		tapRow(grid, 5);
		waitForToast("推荐成功");
		// A successful recommend stores isRecommend as T.
		assertEquals("T", row("products", "id", id).get("isRecommend"));

		// share the product, then the shop from the title bar
		tapRow(list(a), 0);
		// Button 0 shares the product, and the title bar's share button still opens the same view
		// for the shop.
		tapRow(grid, 0);
		assertTrue(share.isVisibility());
		tap(a, R.id.buttonLayout);
		assertTrue(!share.isVisibility());
		tap(a, R.id.imgShare);
		assertTrue(share.isVisibility());
	}
}
