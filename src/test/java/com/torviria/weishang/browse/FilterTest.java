/*
 * Checks that the search screen's results follow what the filter screens pick: a city, a
 * second-level class or a third-level class. Each test builds SearchActivity with an empty
 * keyword, clicks its filter button, and builds FilterActivity from the intent it started. The
 * pick goes back either as an activity result through deliver or, as the class screens send it, as
 * a new intent to the search controller. Results are read through SearchTest.products and waited
 * on, since the search answers arrive later. The last test also calls the server's filter query
 * directly, to pin down how empty and "null" parameters are treated.
 */
package com.torviria.weishang.browse;

import static com.torviria.weishang.TestSupport.waitFor;
import static com.torviria.weishang.browse.SearchTest.products;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torviria.weishang.R;
import com.torviria.weishang.TestSupport;
import com.torviria.weishang.net.HttpUtil;
import com.torviria.weishang.weibusiness.FilterActivity;
import com.torviria.weishang.weibusiness.SearchActivity;
import com.torviria.weishang.weibusiness.SecondProductTypeActivity;
import com.torviria.weishang.weibusiness.ThirdProductTypeActivity;

/** J8: the filter screen's cities and classes narrow the search results. */
@RunWith(RobolectricTestRunner.class)
public class FilterTest extends BrowseTestBase {

	@Test
	public void aCityThenASubClassNarrowTheShops() {
		// Three shops: two in city 8 and two with class 101, so each filter step below removes
		// exactly one of them.
		shop("甲店", "101", "连衣裙", "1", "北京");
		shop("乙店", "101", "连衣裙", "8", "上海");
		shop("丙店", "201", "衬衫", "8", "上海");
		// Type 1 lists shops and opens the filter as "1"; type 2, in the next test, lists products
		// and opens it as "2".
		ActivityController<SearchActivity> search = search(1);
		ListView list = list(search.get());
		waitFor(() -> products(list).size() == 3);

		FilterActivity filter = openFilter(search.get(), "1");
		ListView cities = filter.findViewById(R.id.address_listView);
		// Row 0 shows its section header, row 1 starts section C, and row 2 shares row 1's
		// section, so its header is hidden.
		assertEquals(14, cities.getAdapter().getCount());
		assertEquals(View.VISIBLE, row(cities, 0).findViewById(R.id.catalog).getVisibility());
		assertEquals("C", text(row(cities, 1), R.id.catalog));
		assertEquals(View.GONE, row(cities, 2).findViewById(R.id.catalog).getVisibility());
		EditText name = filter.findViewById(R.id.filter_search_edit);
		// Typing a name and pressing search narrows the list to the one matching city, whose id 8
		// comes back in the result.
		name.setText("上");
		name.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(1, cities.getAdapter().getCount());
		cities.performItemClick(row(cities, 0), 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
		assertEquals("8", shadowOf(filter).getResultIntent().getStringExtra("cityId"));
		// The finished filter's result is handed back here explicitly, as an activity result for
		// the search screen.
		deliver(search.get(), filter);
		// Only the two shops of city 8 remain.
		waitFor(() -> products(list).equals(List.of("乙店", "丙店")));

		filter = openFilter(search.get(), "1");
		// Class picking starts from the type tab; item 0 of its first-level list opens the
		// second-level screen for a result.
		filter.findViewById(R.id.type_tv).performClick();
		((ListView) filter.findViewById(R.id.product_type_listview)).performItemClick(null, 0, 0);
		Intent second = shadowOf(filter).getNextStartedActivityForResult().intent;
		assertEquals(SecondProductTypeActivity.class.getName(), second.getComponent().getClassName());
		SecondProductTypeActivity secondScreen = Robolectric.buildActivity(SecondProductTypeActivity.class, second).setup().get();
		AdapterView<?> grid = secondScreen.findViewById(R.id.second_typeGrid);
		assertEquals("连衣裙", text(grid.getAdapter().getView(0, null, grid), R.id.txtTypeName));
		// Picking on the second level returns no result: it starts SearchActivity afresh and
		// finishes, so the class reaches the search screen through newIntent.
		grid.performItemClick(null, 0, 0);
		Intent back = shadowOf(secondScreen).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(secondScreen.isFinishing());
		search.newIntent(back);
		// Only 乙店 is left, which shows the earlier city filter still holds; without it, 甲店 (city
		// 1, class 101) would be listed too.
		waitFor(() -> products(list).equals(List.of("乙店")));
	}

	/** Products added in the app, their types picked as a user does, are found by the class picked through the three filter screens. */
	@Test
	public void aThirdLevelClassNarrowsTheProducts() throws Exception {
		// The products are added while signed in as the shop; the viewer then signs back in to
		// search.
		TestSupport.signIn(shop("甲店", "101", "连衣裙", "1", "北京"));
		addProduct("雪纺长裙", "99", 0, 0, 0);
		// The two calls differ only in their last argument, and the products are later told apart
		// only at the third class level.
		addProduct("针织长裙", "99", 0, 0, 1);
		TestSupport.signIn(me);
		ActivityController<SearchActivity> search = search(2);
		ListView list = list(search.get());
		waitFor(() -> products(list).size() == 2);

		FilterActivity filter = openFilter(search.get(), "2");
		filter.findViewById(R.id.type_tv).performClick();
		((ListView) filter.findViewById(R.id.product_type_listview)).performItemClick(null, 0, 0);
		Intent second = shadowOf(filter).getNextStartedActivityForResult().intent;
		SecondProductTypeActivity secondScreen = Robolectric.buildActivity(SecondProductTypeActivity.class, second).setup().get();
		((AdapterView<?>) secondScreen.findViewById(R.id.second_typeGrid)).performItemClick(null, 0, 0);
		// Here the second-level pick is not the end: the screen starts the third-level screen
		// instead of going back to the search.
		Intent third = shadowOf(secondScreen).getNextStartedActivity();
		assertEquals(ThirdProductTypeActivity.class.getName(), third.getComponent().getClassName());
		ThirdProductTypeActivity thirdScreen = Robolectric.buildActivity(ThirdProductTypeActivity.class, third).setup().get();
		AdapterView<?> grid = thirdScreen.findViewById(R.id.third_typeGrid);
		assertEquals(List.of("雪纺连衣裙", "针织连衣裙"), List.of(text(grid.getAdapter().getView(0, null, grid), R.id.txtTypeName),
				text(grid.getAdapter().getView(1, null, grid), R.id.txtTypeName)));
		// Item 1 is 针织连衣裙, which leaves only the product added with last argument 1.
		grid.performItemClick(null, 1, 0);
		search.newIntent(shadowOf(thirdScreen).getNextStartedActivity());
		waitFor(() -> products(list).equals(List.of("针织长裙")));
	}

	/** "All cities" clears the filter; ids the app sends as "" or "null" filter nothing; a shop's own search keeps to its products. */
	@Test
	public void emptyFilterParametersFilterNothing() throws Exception {
		Map<String, Object> a = shop("甲店", "101", "连衣裙", "1", "北京");
		Map<String, Object> b = shop("乙店", "201", "衬衫", "8", "上海");
		product(a, "雪纺长裙", "99", 0, productClass(0, 0, 0));
		product(b, "商务衬衫", "99", 0, productClass(1, 0, 0));
		ActivityController<SearchActivity> search = search(1);
		ListView list = list(search.get());
		waitFor(() -> products(list).size() == 2);
		// A proTypeId extra sent as a new intent narrows the shops to the one with class 201.
		search.newIntent(new Intent().putExtra("proTypeId", "201"));
		waitFor(() -> products(list).equals(List.of("乙店")));
		FilterActivity filter = openFilter(search.get(), "1");
		// All cities clears the city and also the class set through proTypeId, as the count going
		// back to 2 shows.
		filter.findViewById(R.id.all_city).performClick();
		deliver(search.get(), filter);
		waitFor(() -> products(list).size() == 2);

		// A direct query for type 2 with an empty condition; the lines below vary only the class,
		// area and user parameters.
		String query = "dressingUserOrProduct.json?md5=x&condition=&currPage=1&pageSize=10&type=2&order=0";
		// The text null for both ids filters nothing, so both products are found.
		assertEquals(2, found(query + "&productClassId=null&areaId=null"));
		// An empty area filters nothing, so the class alone leaves one product.
		assertEquals(1, found(query + "&productClassId=" + productClass(1, 0, 0) + "&areaId="));
		// Likewise, an empty class with area 8 leaves only the product of the shop in city 8.
		assertEquals(1, found(query + "&productClassId=&areaId=8"));
		// A userId keeps the search to that shop's own products.
		assertEquals(1, found(query + "&userId=" + a.get("userId")));
	}

	private static int found(String call) throws Exception {
		JSONObject answer = new JSONObject(HttpUtil.getRequest(HttpUtil.Host + call));
		JSONArray products = answer.getJSONArray("products");
		// The server's count must equal the array's length, so an answer whose count differs from
		// its products fails here.
		assertEquals(answer.getInt("count"), products.length());
		return products.length();
	}

	private static ActivityController<SearchActivity> search(int type) {
		// The empty keyword makes the search list everything before any filter is applied.
		Intent intent = new Intent().putExtra("type", type).putExtra("keyword", "");
		return Robolectric.buildActivity(SearchActivity.class, intent).setup();
	}

	private static FilterActivity openFilter(SearchActivity search, String filterType) {
		search.findViewById(R.id.filter_tv).performClick();
		IntentForResult open = shadowOf(search).getNextStartedActivityForResult();
		// Checks that the search screen tells the filter which list it narrows: "1" for shops, "2"
		// for products.
		assertEquals(filterType, open.intent.getStringExtra("filterType"));
		return Robolectric.buildActivity(FilterActivity.class, open.intent).setup().get();
	}

	/** Hands the filter screen's result back to the search screen that opened it. */
	private static void deliver(SearchActivity search, FilterActivity filter) {
		// receiveResult looks up the pending request by this intent, so it names the
		// FilterActivity the search screen started; the code and data come from the finished
		// filter.
		Intent opened = new Intent(search, FilterActivity.class);
		shadowOf(search).receiveResult(opened, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
	}

	private static ListView list(SearchActivity screen) {
		// The results live in the inner ListView of the pull-to-refresh view.
		return ((PullToRefreshListView) screen.findViewById(R.id.weishang_or_baobei_listview)).getRefreshableView();
	}

}
