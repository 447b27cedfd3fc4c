/*
 * Opens ProductTypeListActivity for class "1", titled "女装", and checks the shops listed under it
 * against the test server's store. The list is narrowed in three ways: by a sub-class in the grid,
 * by a name search returned from SearchMianActivity, and by a city returned from
 * PlaceCityActivity. Both the search and the city screen are reached through the popup under the
 * head_right icon. Follow icons are checked on the screen and in the store's "attentions" table,
 * which is always read under the store's lock. Failed calls come from whileAnswering, and pages of
 * 10 come from pulling the PullToRefreshScrollView.
 */
package com.torviria.weishang.browse;

import static com.torviria.weishang.TestSupport.waitFor;
import static com.torviria.weishang.TestSupport.whileAnswering;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.torviria.weishang.R;
import com.torviria.weishang.bean.CityInfo;
import com.torviria.weishang.bean.ProductInfo;
import com.torviria.weishang.login.PlaceCityActivity;
import com.torviria.weishang.myweishop.WeiShopActivity;
import com.torviria.weishang.weibusiness.ProductTypeListActivity;
import com.torviria.weishang.weibusiness.SearchMianActivity;

import weishang.server.Store;

/** J7: the shops of a product class, narrowed by sub-class, name and city, and followed from the list. */
@RunWith(RobolectricTestRunner.class)
public class ShopsOfClassTest extends BrowseTestBase {

	@Test
	public void listsTheShopsOfAClassAndNarrowsThem() {
		// The arguments after the name are the class ids, the class names, the area id and the
		// city; the ids "101,201" and "10102" are listed under class "1".
		Map<String, Object> dresses = shop("甲店", "101,201", "连衣裙,衬衫", "1", "北京");
		shop("乙店", "10102", "针织连衣裙", "8", "上海");
		// This shop's only class id is "301", and it must not appear in the list.
		shop("丙店", "301", "女鞋", "1", "北京");
		ProductTypeListActivity screen = open();
		ListView list = screen.findViewById(R.id.product_listview);
		waitFor(() -> names(list).equals(List.of("甲店", "乙店")));
		assertEquals("女装", ((TextView) screen.findViewById(R.id.title)).getText().toString());
		assertEquals("主营产品：连衣裙,衬衫", text(row(list, 0), R.id.main_product_tv));
		assertEquals("所在地：北京", text(row(list, 0), R.id.pro_address_tv));
		// This is a plain ListView, so position 0 is the first shop; no offset applies here.
		list.performItemClick(null, 0, 0);
		Intent shopScreen = nextStarted();
		assertEquals(WeiShopActivity.class.getName(), shopScreen.getComponent().getClassName());
		assertEquals(dresses.get("userId"), shopScreen.getStringExtra("userId"));

		AdapterView<?> subs = screen.findViewById(R.id.type_gridview);
		subs.performItemClick(null, 1, 0); // T恤: no shop
		// The empty result shows the is_not_product view and hides the list, so names() reads
		// nothing until "all" restores it.
		waitFor(() -> screen.findViewById(R.id.is_not_product).getVisibility() == View.VISIBLE);
		screen.findViewById(R.id.type_all).performClick();
		waitFor(() -> list.getVisibility() == View.VISIBLE && names(list).size() == 2);

		popupItem(screen, R.id.pro_search).performClick();
		IntentForResult search = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(SearchMianActivity.class.getName(), search.intent.getComponent().getClassName());
		assertEquals("proList", search.intent.getStringExtra("from"));
		// Request code 1001 with "searchKeyword" narrows the list to names containing "甲".
		shadowOf(screen).receiveResult(search.intent, 1001, new Intent().putExtra("searchKeyword", "甲"));
		waitFor(() -> names(list).equals(List.of("甲店")));

		popupItem(screen, R.id.pro_filter).performClick();
		IntentForResult city = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(PlaceCityActivity.class.getName(), city.intent.getComponent().getClassName());
		CityInfo shanghai = new CityInfo();
		shanghai.setId("8");
		shanghai.setAreaName("上海");
		shanghai.setSortLetters("S");
		// City id "8" leaves only "乙店"; that shop's name lacks "甲", so choosing a city replaces
		// the earlier name search instead of adding to it.
		shadowOf(screen).receiveResult(city.intent, Activity.RESULT_OK, new Intent().putExtra("cityinfo", shanghai));
		waitFor(() -> names(list).equals(List.of("乙店")));
	}

	/** Following from the list is stored for the viewer, shows on the next visit, and can be undone; not oneself. */
	@Test
	public void followStateIsTheViewersOwn() {
		Map<String, Object> shop = shop("甲店", "101", "连衣裙", "1", "北京");
		Map<String, Object> other = shop("乙店", "102", "T恤", "1", "北京");
		// The store is changed under its lock so that no request handled meanwhile sees half the
		// setup.
		synchronized (store) {
			store.table("attentions").add(Store.map("userId", other.get("userId"), "toUserId", shop.get("userId")));
			me.put("userRealName", "我的店");
			// Class "103" puts the viewer's own shop in the class-"1" list, making three rows.
			me.put("productClassTypes", "103");
			me.put("productClassTypesCH", "外套");
		}
		ProductTypeListActivity screen = open();
		ListView list = screen.findViewById(R.id.product_listview);
		waitFor(() -> names(list).size() == 3);
		// the viewer's own shop comes first, as the oldest user
		assertEquals("followed by another user only", R.drawable.is_attend, icon(row(list, 1)));

		row(list, 1).findViewById(R.id.isattend_img).performClick();
		waitFor(() -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(follows(me, shop));
		// A fresh screen proves the follow was read back from the server, as attentionStatus
		// "true" and the no_attend icon.
		ListView again = open().findViewById(R.id.product_listview);
		waitFor(() -> names(again).size() == 3);
		assertEquals("true", ((ProductInfo) again.getItemAtPosition(1)).getAttentionStatus());
		assertEquals(R.drawable.no_attend, icon(row(again, 1)));

		row(again, 1).findViewById(R.id.isattend_img).performClick();
		waitFor(() -> "取消关注".equals(ShadowToast.getTextOfLatestToast()));
		// Unfollowing removes only the viewer's row; the other user's follow stays.
		assertTrue(!follows(me, shop) && follows(other, shop));

		row(again, 0).findViewById(R.id.isattend_img).performClick();
		// The viewer's own row is refused with a toast right away, and the table still holds only
		// the other user's follow.
		assertEquals("不能关注自己", ShadowToast.getTextOfLatestToast());
		assertEquals(1, store.table("attentions").size());
	}

	/** After paging, "all" and a new sub-class start again from page 1. */
	@Test
	public void allStartsAgainFromTheFirstPage() throws Exception {
		for (int i = 1; i <= 12; i++) {
			// Twelve shops fill a page of 10 plus a second page of 2.
			shop("店" + i, "101", "连衣裙", "1", "北京");
		}
		ProductTypeListActivity screen = open();
		ListView list = screen.findViewById(R.id.product_listview);
		PullToRefreshScrollView scroll = screen.findViewById(R.id.product_lsit_scrollview);
		waitFor(() -> names(list).size() == 10);
		pull(scroll, PullToRefreshBase.Mode.PULL_FROM_END);
		waitFor(() -> names(list).size() == 12);
		screen.findViewById(R.id.type_all).performClick();
		waitFor(() -> names(list).size() == 10);
		// "all" after paging reloads page 1, which starts again at "店1".
		assertEquals("店1", names(list).get(0));
		pull(scroll, PullToRefreshBase.Mode.PULL_FROM_END);
		waitFor(() -> names(list).size() == 12);
		((AdapterView<?>) screen.findViewById(R.id.type_gridview)).performItemClick(null, 0, 0);
		waitFor(() -> names(list).size() == 10);
	}

	/** A failed follow or unfollow says so and leaves the shop as it was, on the screen as on the server. */
	@Test
	public void aFailedFollowOrUnfollowIsUndone() {
		Map<String, Object> shop = shop("甲店", "101", "连衣裙", "1", "北京");
		synchronized (store) {
			// The viewer already follows the shop, so the first tap below is an unfollow.
			store.table("attentions").add(Store.map("userId", me.get("userId"), "toUserId", shop.get("userId")));
		}
		ListView list = open().findViewById(R.id.product_listview);
		waitFor(() -> names(list).size() == 1);
		// The text of the timeout string resource is the toast the app shows for a failed call.
		String timeout = string(R.string.timeout);
		// With cancelAttention answered null, the icon must return to the followed state and the
		// store row must remain.
		whileAnswering("cancelAttention.json", null, () -> {
			row(list, 0).findViewById(R.id.isattend_img).performClick();
			waitFor(() -> timeout.equals(ShadowToast.getTextOfLatestToast()));
		});
		assertEquals(R.drawable.no_attend, icon(row(list, 0)));
		assertTrue(follows(me, shop));

		row(list, 0).findViewById(R.id.isattend_img).performClick();
		// A successful unfollow first, so the next tap is a follow.
		waitFor(() -> "取消关注".equals(ShadowToast.getTextOfLatestToast()));
		// With attentionUser answered null, the icon must go back to is_attend and no follow row
		// may be left in the store.
		whileAnswering("attentionUser.json", null, () -> {
			row(list, 0).findViewById(R.id.isattend_img).performClick();
			waitFor(() -> timeout.equals(ShadowToast.getTextOfLatestToast()));
		});
		assertEquals(R.drawable.is_attend, icon(row(list, 0)));
		assertTrue(!follows(me, shop));
	}

	/**
	 * A failed pull-down of the class's shops, of a search by name or of a city's shops ends its
	 * indicator; a name with "&" is searched as a whole.
	 */
	@Test
	public void failedRefreshesEndAndNamesAreSearchedWhole() throws Exception {
		shop("甲&乙店", "101", "连衣裙", "1", "北京");
		// Both names contain "甲", so only a search that keeps the whole "甲&乙" returns just the
		// first shop.
		shop("甲店", "101", "连衣裙", "8", "上海");
		ProductTypeListActivity screen = open();
		ListView list = screen.findViewById(R.id.product_listview);
		waitFor(() -> names(list).size() == 2);
		// Each failed pull-down is tried in the mode it follows, so the test covers all three
		// loaders.
		failedPullDown(screen, "queryUserByProductType.json");

		popupItem(screen, R.id.pro_search).performClick();
		IntentForResult search = shadowOf(screen).getNextStartedActivityForResult();
		shadowOf(screen).receiveResult(search.intent, 1001, new Intent().putExtra("searchKeyword", "甲&乙"));
		waitFor(() -> names(list).equals(List.of("甲&乙店")));
		failedPullDown(screen, "searchUserByProductClassAndUserRealName.json");

		popupItem(screen, R.id.pro_filter).performClick();
		IntentForResult city = shadowOf(screen).getNextStartedActivityForResult();
		CityInfo shanghai = new CityInfo();
		shanghai.setId("8");
		// Only the id is set; that is all the city filter needs here.
		shadowOf(screen).receiveResult(city.intent, Activity.RESULT_OK, new Intent().putExtra("cityinfo", shanghai));
		waitFor(() -> names(list).equals(List.of("甲店")));
		failedPullDown(screen, "searchUserByProductClassAndAreaId.json");
	}

	/**
	 * Answers the named call with null while pulling from the top, then waits until the scroll
	 * view stops refreshing; a failure to end the indicator makes waitFor fail. An exception from
	 * pull is rethrown as an AssertionError so that it fails the test.
	 */
	private static void failedPullDown(ProductTypeListActivity screen, String call) {
		PullToRefreshScrollView scroll = screen.findViewById(R.id.product_lsit_scrollview);
		whileAnswering(call, null, () -> {
			try {
				pull(scroll, PullToRefreshBase.Mode.PULL_FROM_START);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			waitFor(() -> !scroll.isRefreshing());
		});
	}

	private static ProductTypeListActivity open() {
		// typeId selects the class whose shops are listed, and typename becomes the screen title.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductTypeListActivity.class)
				.putExtra("typeId", "1").putExtra("typename", "女装");
		return Robolectric.buildActivity(ProductTypeListActivity.class, intent).setup().get();
	}

	/** Opens the search icon's menu and answers one of its items. */
	private static View popupItem(ProductTypeListActivity screen, int id) {
		// Tapping the icon opens the popup, and the latest popup window holding the menu is then
		// read from the application's shadow.
		screen.findViewById(R.id.head_right).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return popup.getContentView().findViewById(id);
	}

	private boolean follows(Map<String, Object> from, Map<String, Object> to) {
		synchronized (store) {
			// Exactly one matching row counts as following, so a duplicate follow row would also
			// make this false.
			return store.where("attentions", a -> a.get("userId").equals(from.get("userId"))
							&& a.get("toUserId").equals(to.get("userId"))).size() == 1;
		}
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		// Returns an empty list while there is no adapter or while the list is hidden behind the
		// "no shop" view.
		if (list.getAdapter() != null && list.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				names.add(((ProductInfo) list.getItemAtPosition(i)).getUserRealName());
			}
		}
		return names;
	}

	private static int icon(View row) {
		ImageView attend = row.findViewById(R.id.isattend_img);
		// The shadow records which drawable resource made the image, so icons are compared by
		// resource id.
		return shadowOf(attend.getDrawable()).getCreatedFromResId();
	}

}
