/*
 * Searches the seller's own products on the search screen, which is started with the seller's
 * userId and lists results in a pull-to-refresh list. The first test searches by the keyboard
 * action and by the search button, sorts by price, and filters through three FilterActivity
 * screens whose last intent comes back as a new intent. The second test checks paging. A failed
 * page is asked for again, and a sort or a new search starts again from page one.
 */
package com.torviria.weishang.myshop;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Intent;
import android.widget.AdapterView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torviria.weishang.R;
import com.torviria.weishang.TestSupport;
import com.torviria.weishang.myweishop.ShopSearchActivity;
import com.torviria.weishang.weibusiness.FilterActivity;

import weishang.server.Store;

/** J22: searching the own shop by keyword, sorted by price, filtered by type. */
@RunWith(RobolectricTestRunner.class)
public class ShopSearchTest extends MyShopTestBase {

	private static ListAdapter rows(ShopSearchActivity a) {
		ListAdapter adapter = ((PullToRefreshListView) a.findViewById(R.id.weishang_or_baobei_listview))
				.getRefreshableView().getAdapter();
		// Unwrapped so header and footer rows are not counted as results.
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	private static String first(ShopSearchActivity a) {
		return text(rows(a).getView(0, null, null), R.id.baobei_name_tv);
	}

	private static void waitForRows(ShopSearchActivity a, int count, String first) {
		// Count and first name are checked together because sorting keeps the count. After a sort,
		// only the first row shows that the new result has arrived.
		TestSupport.waitFor(() -> rows(a) != null && rows(a).getCount() == count && first.equals(first(a)));
	}

	@Test
	public void searchesOwnProductsSortsAndFilters() throws Exception {
		// Only 茶壶 differs in the last argument, and the type filter below finds only it.
		addProduct("茶杯", "12.00", 0, 0, 0);
		addProduct("茶壶", "30.00", 0, 0, 1);
		addProduct("盘子", "8.00", 0, 0, 0);
		// Another shop's 茶叶 matches 茶 but never shows, since results are limited to the userId
		// passed.
		product(shop("别家"), "茶叶", "5.00");
		ActivityController<ShopSearchActivity> search = Robolectric.buildActivity(ShopSearchActivity.class,
				new Intent().putExtra("userId", Store.str(me.get("userId")))).setup();
		ShopSearchActivity a = search.get();

		type(a, R.id.search_keyword_edit, "盘");
		((EditText) a.findViewById(R.id.search_keyword_edit)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// 盘 matches only 盘子.
		waitForRows(a, 1, "盘子");

		type(a, R.id.search_keyword_edit, "茶");
		tap(a, R.id.txtSearch);
		// 茶 matches 茶杯 and 茶壶, and not the other shop's 茶叶.
		TestSupport.waitFor(() -> rows(a).getCount() == 2);
		// The first tap puts the dearest first (茶壶 at 30.00); the second reverses it (茶杯 at
		// 12.00).
		tap(a, R.id.price_order_layout);
		waitForRows(a, 2, "茶壶");
		tap(a, R.id.price_order_layout);
		waitForRows(a, 2, "茶杯");

		tap(a, R.id.filter_tv);
		Intent filter = waitForStart(a);
		assertEquals(FilterActivity.class.getName(), filter.getComponent().getClassName());
		// "where" is set to shopSearch so the filter screens send their choice back to this
		// search.
		assertEquals("shopSearch", filter.getStringExtra("where"));
		// 女装 -> 连衣裙 -> 针织连衣裙, the type 茶壶 was given when it was added
		FilterActivity types = start(FilterActivity.class, filter);
		// Index 0 is picked on the first two levels and index 1 on the third, the type 茶壶 was
		// added with.
		tapRow((AdapterView<?>) types.findViewById(R.id.product_type_listview), 0);
		Activity second = start(waitForStart(types));
		tapRow((AdapterView<?>) second.findViewById(R.id.second_typeGrid), 0);
		Activity third = start(waitForStart(second));
		tapRow((AdapterView<?>) third.findViewById(R.id.third_typeGrid), 1);
		// The third screen's outgoing intent is delivered to the same search instance as a new
		// intent.
		search.newIntent(waitForStart(third));
		waitForRows(a, 1, "茶壶");
	}

	@Test
	public void pagesAreNotSkippedAfterAFailureASortOrANewSearch() throws Exception {
		// Twelve matching products and one that does not match, in pages of ten: 10 rows, then 2.
		for (int i = 1; i <= 12; i++) {
			product(me, "碗" + i, i + ".00");
		}
		product(me, "杯子", "3.00");
		ShopSearchActivity a = start(ShopSearchActivity.class, new Intent().putExtra("userId", Store.str(me.get("userId"))));
		PullToRefreshListView list = (PullToRefreshListView) a.findViewById(R.id.weishang_or_baobei_listview);
		EditText keyword = (EditText) a.findViewById(R.id.search_keyword_edit);
		type(a, R.id.search_keyword_edit, "碗");
		keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		TestSupport.waitFor(() -> rows(a) != null && rows(a).getCount() == 10);
		// the second page fails to load, and the next pull-up asks for it again
		TestSupport.whileAnswering("dressingUserOrProduct.json", null, () -> {
			pull(list, PullToRefreshBase.Mode.PULL_FROM_END);
			waitForToast(string(R.string.timeout));
		});
		// The retry gives 12, so the failed second page was asked for again, not skipped.
		pull(list, PullToRefreshBase.Mode.PULL_FROM_END);
		TestSupport.waitFor(() -> rows(a).getCount() == 12);
		// Sorting reloads from page one: ten rows with 碗12, the dearest, first. The next pull
		// again reaches 12, so paging restarted.
		tap(a, R.id.price_order_layout);
		waitForRows(a, 10, "碗12");
		pull(list, PullToRefreshBase.Mode.PULL_FROM_END);
		TestSupport.waitFor(() -> rows(a).getCount() == 12);
		type(a, R.id.search_keyword_edit, "杯");
		keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// A new keyword replaces the list with its single match.
		waitForRows(a, 1, "杯子");
	}
}
