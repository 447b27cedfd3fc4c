/*
 * Drives the keyword search of shops and products under Robolectric against the test server,
 * seeding shops and products through the BrowseTestBase helpers. Each test starts
 * SearchMianActivity or SearchActivity with the extras "type" (1 for shops, 2 for products) and
 * "keyword". Results load asynchronously, so every check polls with waitFor until the list shows
 * the expected names. Failed pages are produced with TestSupport.whileAnswering, which answers one
 * server call with null while its block runs. products() is the one reader of the result list and
 * returns nothing while the "nothing found" view hides the list.
 */
package com.torviria.weishang.browse;

import static com.torviria.weishang.TestSupport.settle;
import static com.torviria.weishang.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torviria.weishang.R;
import com.torviria.weishang.TestSupport;
import com.torviria.weishang.bean.BaoBeiInfo;
import com.torviria.weishang.bean.WeiShangInfo;
import com.torviria.weishang.myweishop.MaterialDetailActivity;
import com.torviria.weishang.myweishop.WeiShopActivity;
import com.torviria.weishang.weibusiness.SearchActivity;
import com.torviria.weishang.weibusiness.SearchMianActivity;

/** J9: the keyword search of shops and products, its price order and its pages. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends BrowseTestBase {

	@Test
	public void searchFindsProductsAndShopsByKeyword() {
		Map<String, Object> shop = shop("阿香女装", "101", "连衣裙", "1", "北京");
		// This shop's name lacks "女装", so the later shop search by that keyword must list only the
		// first shop.
		shop("男装店", "201", "衬衫", "1", "北京");
		product(shop, "雪纺连衣裙", "150", 0, productClass(0, 0, 0));
		Map<String, Object> knit = product(shop, "针织连衣裙", "120", 0, productClass(0, 0, 1));
		// "纯棉T恤" lacks the keyword, so the product search must return only the two dresses.
		product(shop, "纯棉T恤", "39", 0, productClass(0, 1, 0));

		SearchMianActivity entry = Robolectric.buildActivity(SearchMianActivity.class,
				new Intent().putExtra("from", "index")).setup().get();
		// With the keyword box still empty, tapping search only shows a toast and starts no
		// screen.
		entry.findViewById(R.id.search_tv).performClick();
		assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());
		entry.findViewById(R.id.type_tv).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The popup's button2 switches the search to products: the label becomes "宝贝" and the
		// started intent carries type 2.
		popup.getContentView().findViewById(R.id.button2).performClick();
		assertEquals("宝贝", ((TextView) entry.findViewById(R.id.type_tv)).getText().toString());
		((EditText) entry.findViewById(R.id.search_keyword_edit)).setText(" 连衣裙 ");
		// The keyword was typed with surrounding spaces, and the started intent must carry it
		// trimmed.
		entry.findViewById(R.id.search_tv).performClick();
		Intent found = shadowOf(entry).getNextStartedActivity();
		assertEquals(2, found.getIntExtra("type", 0));
		assertEquals("连衣裙", found.getStringExtra("keyword"));

		SearchActivity products = Robolectric.buildActivity(SearchActivity.class, found).setup().get();
		ListView list = list(products);
		// Before any sort is chosen, the 120 item comes before the 150 item.
		waitFor(() -> products(list).equals(List.of("针织连衣裙", "雪纺连衣裙")));
		// The price is shown with two decimals, so "120" becomes "￥：120.00".
		assertEquals("￥：120.00", text(row(list, 0), R.id.baobei_price_tv));
		assertEquals("北京", text(row(list, 0), R.id.baobei_address_tv));
		products.findViewById(R.id.price_order_layout).performClick(); // first tap: price down
		waitFor(() -> products(list).equals(List.of("雪纺连衣裙", "针织连衣裙")));
		// A second tap on the price order flips the order back to the one the first tap replaced.
		products.findViewById(R.id.price_order_layout).performClick();
		waitFor(() -> products(list).equals(List.of("针织连衣裙", "雪纺连衣裙")));
		// ListView position 1 opens the item that products() reports at index 0, so list positions
		// are one ahead of adapter positions here.
		list.performItemClick(null, 1, 0);
		Intent detail = nextStarted();
		assertEquals(MaterialDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(knit.get("id"), detail.getStringExtra("id"));

		Intent shops = new Intent().putExtra("type", 1).putExtra("keyword", "女装");
		SearchActivity shopSearch = Robolectric.buildActivity(SearchActivity.class, shops).setup().get();
		ListView shopList = list(shopSearch);
		// The adapter is null until the first answer arrives, so it is checked before its count.
		waitFor(() -> shopList.getAdapter() != null && items(shopList).getCount() == 1);
		// A shop search hides the order bar, since only products can be sorted by price.
		assertEquals(View.GONE, shopSearch.findViewById(R.id.search_order_layout).getVisibility());
		// The WeChat line is "微信：wx" followed by the shop owner's userId.
		assertEquals("微信：wx" + shop.get("userId"), text(row(shopList, 0), R.id.weixin_tv));
		shopList.performItemClick(null, 1, 0);
		Intent shopScreen = nextStarted();
		assertEquals(WeiShopActivity.class.getName(), shopScreen.getComponent().getClassName());
		assertEquals(shop.get("userId"), shopScreen.getStringExtra("userId"));
	}

	/**
	 * A sort or a new filter after paging starts from page 1, and the next pull goes on from there;
	 * a sort or a keyword typed on the screen keeps the filter.
	 */
	@Test
	public void newOrderOrFilterStartsFromTheFirstPage() throws Exception {
		Map<String, Object> shop = shop("阿香女装", "101", "连衣裙", "1", "北京");
		for (int i = 1; i <= 12; i++) {
			// Twelve products priced 10 to 120, with even numbers in class (0,0,0) and odd numbers
			// in class (0,0,1); a page holds 10, so the first load shows 10 and one pull adds the
			// last 2.
			product(shop, "裙" + i, String.valueOf(i * 10), 0, i % 2 == 0 ? productClass(0, 0, 0) : productClass(0, 0, 1));
		}
		Intent intent = new Intent().putExtra("type", 2).putExtra("keyword", "裙");
		ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, intent).setup();
		SearchActivity screen = controller.get();
		ListView list = list(screen);
		PullToRefreshListView pull = screen.findViewById(R.id.weishang_or_baobei_listview);
		waitFor(() -> products(list).size() == 10);
		pull(pull, PullToRefreshBase.Mode.PULL_FROM_END);
		waitFor(() -> products(list).size() == 12);

		screen.findViewById(R.id.price_order_layout).performClick();
		// After paging to 12, the price sort reloads from page 1: 10 rows, with "裙12" (price 120)
		// first.
		waitFor(() -> products(list).size() == 10 && products(list).get(0).equals("裙12"));
		pull(pull, PullToRefreshBase.Mode.PULL_FROM_END);
		// The pull after the sort continues in the same order, so the last of the 12 rows is "裙1"
		// (price 10).
		waitFor(() -> products(list).size() == 12 && products(list).get(11).equals("裙1"));
		screen.findViewById(R.id.default_layout).performClick();
		// Going back to the default order also restarts at page 1 rather than keeping the 12 rows.
		waitFor(() -> products(list).size() == 10 && products(list).get(0).equals("裙12"));
		pull(pull, PullToRefreshBase.Mode.PULL_FROM_END);
		waitFor(() -> products(list).size() == 12);

		// A new intent with only a class filter keeps the keyword "裙"; the six even products
		// remain, "裙2" to "裙12".
		controller.newIntent(new Intent().putExtra("proTypeId", productClass(0, 0, 0)));
		waitFor(() -> products(list).size() == 6);
		assertEquals("裙12", products(list).get(0));
		screen.findViewById(R.id.price_order_layout).performClick(); // price up
		// The tap after the default order sorts ascending, so 20, 40, … 120 within the filter.
		waitFor(() -> products(list).equals(List.of("裙2", "裙4", "裙6", "裙8", "裙10", "裙12")));
		enter(screen, "裙1");
		// A keyword typed on the screen keeps both the class filter and the price order: among the
		// even products, only "裙10" and "裙12" contain "裙1".
		waitFor(() -> products(list).equals(List.of("裙10", "裙12")));
	}

	/** A keyword typed on the results screen is searched as typed, "&" in it too, and once per Enter press. */
	@Test
	public void aTypedKeywordIsSearchedOnceAsTyped() {
		Map<String, Object> shop = shop("阿香女装", "101", "连衣裙", "1", "北京");
		product(shop, "黑&白条纹衫", "80", 0, productClass(0, 0, 0));
		product(shop, "黑色外套", "90", 0, productClass(0, 0, 0));
		Intent intent = new Intent().putExtra("type", 2).putExtra("keyword", "黑");
		SearchActivity screen = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		ListView list = list(screen);
		waitFor(() -> products(list).size() == 2);
		enter(screen, "黑&白");
		waitFor(() -> !products(list).isEmpty());
		// The pause gives a second answer time to land, so a search also fired by the key-up would
		// show up in the check below.
		settle(1000);
		// Only the product containing the whole "黑&白" matches, so the keyword must reach the
		// server with its "&" intact.
		assertEquals(List.of("黑&白条纹衫"), products(list));
	}

	/** A page that fails to load ends the loading, so the list takes pulls and touches again. */
	@Test
	public void aFailedPageEndsTheLoading() throws Exception {
		Map<String, Object> shop = shop("阿香女装", "101", "连衣裙", "1", "北京");
		for (int i = 1; i <= 12; i++) {
			// All twelve share a price, so only the count matters in this test.
			product(shop, "裙" + i, "10", 0, productClass(0, 0, 0));
		}
		Intent intent = new Intent().putExtra("type", 2).putExtra("keyword", "裙");
		SearchActivity screen = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		PullToRefreshListView pull = screen.findViewById(R.id.weishang_or_baobei_listview);
		waitFor(() -> products(list(screen)).size() == 10);
		// The next-page call is answered with null; the pull must still end its indicator, and the
		// first 10 rows stay.
		TestSupport.whileAnswering("searchUserOrProduct.json", null, () -> {
			pull(pull, PullToRefreshBase.Mode.PULL_FROM_END);
			waitFor(() -> !pull.isRefreshing());
		});
		assertEquals(10, products(list(screen)).size());
	}

	/** Types the keyword and presses the Enter key, which sends a key-down and a key-up. */
	private static void enter(SearchActivity screen, String keyword) {
		EditText edit = screen.findViewById(R.id.search_keyword_edit);
		edit.setText(keyword);
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	private static ListView list(SearchActivity screen) {
		// The PullToRefreshListView wraps the ListView that holds the adapter and takes the item
		// clicks.
		return ((PullToRefreshListView) screen.findViewById(R.id.weishang_or_baobei_listview)).getRefreshableView();
	}

	/** The names the result list shows (none while the "nothing found" picture shows instead). */
	static List<String> products(ListView list) {
		List<String> names = new ArrayList<>();
		// The grandparent is the container that is hidden while the "nothing found" picture shows,
		// so a stale adapter is not read then.
		if (list.getAdapter() != null && ((View) list.getParent().getParent()).getVisibility() == View.VISIBLE) {
			for (int i = 0; i < items(list).getCount(); i++) {
				Object item = items(list).getItem(i);
				// Product searches hold BaoBeiInfo and shop searches WeiShangInfo; any other item
				// type would fail the cast.
				names.add(item instanceof BaoBeiInfo ? ((BaoBeiInfo) item).getProductName()
						: ((WeiShangInfo) item).getUserRealName());
			}
		}
		return names;
	}

}
