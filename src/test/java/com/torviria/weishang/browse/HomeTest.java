/*
 * Exercises the home tab of MainActivity, and the class screens below it, against adverts and
 * products written into the emptied store. Adverts of kind home fill the main pager and those of
 * kind productClass fill the class list's pager; tapping a page starts the detail screen with the
 * linked product id. The home grid leads to ProductTypeListActivity or, through its last cell, to
 * MoreProductTypeActivity, whose first-level list switches its second-level grid. Pages appear
 * only after the advert answer and the images arrive, so the tests wait for an adapter and run the
 * main looper with settle before looking at children.
 */
package com.torviria.weishang.browse;

import static com.torviria.weishang.TestSupport.settle;
import static com.torviria.weishang.TestSupport.waitFor;
import static com.torviria.weishang.TestSupport.whileAnswering;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.ProductType;
import com.torviria.weishang.db.ToDoDatabaseHelper;
import com.torviria.weishang.main.MainActivity;
import com.torviria.weishang.myweishop.MaterialDetailActivity;
import com.torviria.weishang.weibusiness.MoreProductTypeActivity;
import com.torviria.weishang.weibusiness.ProductTypeListActivity;

import weishang.server.Store;

/** J6: the home tab's adverts and product classes, and the screens of the levels below. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends BrowseTestBase {

	@Test
	public void homeShowsAdvertsAndClassesAndOpensThem() throws Exception {
		// Two product ids to link; both home adverts share one uploaded image.
		String[] ids = twoProducts();
		String image = upload();
		advert("home", ids[0], image);
		advert("home", ids[1], image);
		advert("productClass", ids[0], image);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		ViewPager pager = main.findViewById(R.id.vwpImage);
		waitFor(() -> pager.getAdapter() != null);
		// The pager reports Integer.MAX_VALUE pages so it can keep cycling. With two adverts it
		// starts at 2 × 50 − 1 = 99, and the assertion below shows page 99 holds the second
		// advert, as 99 mod 2 = 1.
		assertEquals(Integer.MAX_VALUE, pager.getAdapter().getCount());
		assertEquals(2 * 50 - 1, pager.getCurrentItem());
		// One indicator point per advert, not per page.
		assertEquals(2, ((ViewGroup) main.findViewById(R.id.imgPointLayout)).getChildCount());
		shownPage(pager).performClick();
		Intent detail = nextStarted();
		assertEquals(MaterialDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("page 99 shows the second advert", ids[1], detail.getStringExtra("id"));

		GridView grid = main.findViewById(R.id.typeGridView);
		// Eight cells: classes at positions 0 to 6, with 女装 first, and a last cell 更多 that opens
		// the full list.
		assertEquals(8, grid.getAdapter().getCount());
		assertEquals("女装", ((ProductType) grid.getItemAtPosition(0)).getProductClassName());
		assertEquals("更多", text(grid.getAdapter().getView(7, null, grid), R.id.txtType));
		grid.performItemClick(null, 0, 0);
		Intent list = nextStarted();
		assertEquals(ProductTypeListActivity.class.getName(), list.getComponent().getClassName());
		// typeId carries the first-level id as a string, here 1 for 女装.
		assertEquals("1", list.getStringExtra("typeId"));
		assertEquals("女装", list.getStringExtra("typename"));
		grid.performItemClick(null, 7, 0);
		Intent more = nextStarted();
		assertEquals(MoreProductTypeActivity.class.getName(), more.getComponent().getClassName());

		MoreProductTypeActivity moreScreen = Robolectric.buildActivity(MoreProductTypeActivity.class, more).setup().get();
		ListView firsts = moreScreen.findViewById(R.id.more_product_type_listview);
		// Nine first-level classes, and before any pick the grid shows the subclasses of the first
		// one.
		assertEquals(9, firsts.getAdapter().getCount());
		assertEquals(List.of("连衣裙", "T恤", "外套"), names(moreScreen.findViewById(R.id.more_product_type_gird_view)));
		// Picking item 1 switches the grid to that class's own subclasses.
		firsts.performItemClick(null, 1, 0);
		GridView seconds = moreScreen.findViewById(R.id.more_product_type_gird_view);
		assertEquals(List.of("衬衫", "休闲裤"), names(seconds));
		seconds.performItemClick(null, 1, 0);
		Intent sub = nextStarted();
		// The intent carries the parent id 2, the picked subclass id 202 and the parent's name.
		assertEquals("2", sub.getStringExtra("typeId"));
		assertEquals("202", sub.getStringExtra("id"));
		assertEquals("男装", sub.getStringExtra("typename"));
	}

	/** The single-advert pager shows its one image, and a tap opens that advert's product. */
	@Test
	public void aLoneAdvertIsShownAndOpensItsProduct() throws Exception {
		String[] ids = twoProducts();
		advert("home", ids[0], upload());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewPager pager = main.findViewById(R.id.vwpImage);
		waitFor(() -> pager.getAdapter() != null);
		// settle lets the pager lay out its pages once the adapter is set.
		settle(100);
		// A lone advert gives one child, not the three pages the cycling pager keeps.
		assertEquals(1, pager.getChildCount());
		pager.getChildAt(0).performClick();
		assertEquals(ids[0], nextStarted().getStringExtra("id"));

		// An advert with an empty image still yields a class-pager page whose tap opens its
		// product.
		advert("productClass", ids[1], "");
		Intent open = new Intent().putExtra("typeId", "1").putExtra("typename", "女装");
		ProductTypeListActivity types = Robolectric.buildActivity(ProductTypeListActivity.class, open).setup().get();
		ViewPager classPager = types.findViewById(R.id.pro_title_img);
		waitFor(() -> classPager.getAdapter() != null);
		settle(100);
		assertEquals(1, classPager.getChildCount());
		classPager.getChildAt(0).performClick();
		assertEquals(ids[1], nextStarted().getStringExtra("id"));
	}

	/** A seeded advert, as a new user finds it on the home tab, opens the seeded product it links to. */
	@Test
	public void seededAdvertOpensItsProduct() {
		// Brings back the rows held before the test, so what the pager and the detail screen show
		// is the server's seed.
		keepSeed();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewPager pager = main.findViewById(R.id.vwpImage);
		waitFor(() -> pager.getAdapter() != null);
		shownPage(pager).performClick();
		// The started intent is run as a real screen; its name fields fill once the product answer
		// arrives.
		View detail = start(nextStarted()).getWindow().getDecorView();
		waitFor(() -> !text(detail, R.id.txtProductName).isEmpty());
		assertEquals("中长款风衣", text(detail, R.id.txtProductName));
		assertEquals("春风服饰", text(detail, R.id.txtShoperName));
	}

	/** With no advert, or an answer that cannot be read, the home tab still opens, with an empty pager. */
	@Test
	public void noAdvertLeavesThePagerEmpty() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewPager pager = main.findViewById(R.id.vwpImage);
		waitFor(() -> pager.getAdapter() != null);
		// Waits past the answer so a late page would be caught; the count stays 0.
		settle(200);
		assertEquals(0, pager.getAdapter().getCount());
		assertEquals(0, pager.getChildCount());

		// While the advert query is answered with the text timeout, which is no advert list, the
		// pager still gets an empty adapter.
		whileAnswering("queryHomeAdve.json", "timeout", () -> {
			ViewPager unread = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.vwpImage);
			waitFor(() -> unread.getAdapter() != null);
			assertEquals(0, unread.getAdapter().getCount());
		});
	}

	/** Home and class screens left before their adverts load build no pager (and start no auto-scroll) afterwards. */
	@Test
	public void screensLeftBeforeTheirAdvertsLoadBuildNoPager() throws Exception {
		String[] ids = twoProducts();
		advert("home", ids[0], upload());
		advert("productClass", ids[1], upload());
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		ViewPager homePager = home.get().findViewById(R.id.vwpImage);
		// The adapter is still null right after setup, so destroying the screen now leaves it
		// before its adverts load.
		assertNull(homePager.getAdapter());
		home.pause().stop().destroy();
		Intent open = new Intent().putExtra("typeId", "1").putExtra("typename", "女装");
		ActivityController<ProductTypeListActivity> types = Robolectric.buildActivity(ProductTypeListActivity.class, open).setup();
		ViewPager classPager = types.get().findViewById(R.id.pro_title_img);
		assertNull(classPager.getAdapter());
		types.pause().stop().destroy();
		settle(6500); // the images load, or the screens stop waiting for them after 5 s
		// Neither destroyed screen set an adapter during the wait.
		assertNull(homePager.getAdapter());
		assertNull(classPager.getAdapter());
	}

	/**
	 * A sub-class picked on the "more" screen is highlighted on the next screen, which lists the
	 * sub-classes newest first, even where the database's own order differs.
	 */
	@Test
	public void morePositionPointsAtThePickedClassOnTheNextScreen() {
		// Opening and closing the helper once makes the database file exist, which the
		// OPEN_READWRITE open below needs, since it does not create one.
		ToDoDatabaseHelper helper = new ToDoDatabaseHelper(RuntimeEnvironment.getApplication());
		helper.open();
		helper.close();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				RuntimeEnvironment.getApplication().getDatabasePath("weishang.db").getPath(), null,
				SQLiteDatabase.OPEN_READWRITE);
		// Class 104 joins parent 1 directly in the local table; the more screen then lists it
		// after the three subclasses already there.
		db.execSQL("INSERT INTO sys_product_class (id, product_class_name, logo, parent_id, create_time)"
				+ " VALUES (?, ?, ?, ?, ?)", new Object[] {104, "半身裙", "", 1, "2015-04-01 00:00:00"});
		db.close();

		MoreProductTypeActivity more = Robolectric.buildActivity(MoreProductTypeActivity.class).setup().get();
		GridView grid = more.findViewById(R.id.more_product_type_gird_view);
		assertEquals(List.of("连衣裙", "T恤", "外套", "半身裙"), names(grid));
		grid.performItemClick(null, 3, 0);
		Intent open = nextStarted();
		ProductTypeListActivity list = Robolectric.buildActivity(ProductTypeListActivity.class, open).setup().get();
		GridView subs = list.findViewById(R.id.type_gridview);
		// The position extra is read in the next screen's grid, so it must point at 104 in that
		// grid's order; a missing extra gives -1, which points at no item.
		ProductType marked = (ProductType) subs.getItemAtPosition(open.getIntExtra("position", -1));
		assertEquals("104", marked.getId());
	}

	/** Two products of one shop, to be the adverts' links: their ids. */
	private String[] twoProducts() {
		// Both products belong to this shop and share the first two class positions; their scores
		// are 5 and 3.
		java.util.Map<String, Object> owner = shop("广告店", "101", "连衣裙", "1", "北京");
		return new String[] {Store.str(product(owner, "雪纺裙", "99", 5, productClass(0, 0, 0)).get("id")),
				Store.str(product(owner, "针织裙", "120", 3, productClass(0, 0, 1)).get("id"))};
	}

	/**
	 * The pager's page on screen once its scroll to the start page has run (as frames would):
	 * the child laid out at the pager's scroll position.
	 */
	private static View shownPage(ViewPager pager) {
		// Runs a second of main-looper time, so the pager's pending scroll to its start page
		// begins.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		pager.computeScroll(); // to the end of the scroll
		pager.computeScroll(); // and its clean-up
		settle(100);
		assertEquals("pages 98 to 100 stay", 3, pager.getChildCount());
		for (int i = 0; i < pager.getChildCount(); i++) {
			// The page whose left edge equals the pager's scroll offset is the one on screen; the
			// others sit one page width to either side.
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("no page on screen");
	}

	private static List<String> names(AdapterView<?> grid) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// A grid whose items are not ProductType fails here with a ClassCastException.
			names.add(((ProductType) grid.getItemAtPosition(i)).getProductClassName());
		}
		return names;
	}

}
