/*
 * Checks the two ranking screens against rows written into the emptied store. PopularityActivity
 * lists the ten best-scored products in score order and opens a product or the search screen.
 * AttentionListActivity lists only shops with at least one follower, most followed first, and
 * opens a shop. Followers are made by the follow helper, which writes attentions rows under the
 * store's lock.
 */
package com.torviria.weishang.browse;

import static com.torviria.weishang.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.torviria.weishang.R;
import com.torviria.weishang.bean.BaoBeiInfo;
import com.torviria.weishang.bean.WeiShangInfo;
import com.torviria.weishang.myweishop.MaterialDetailActivity;
import com.torviria.weishang.myweishop.WeiShopActivity;
import com.torviria.weishang.weibusiness.AttentionListActivity;
import com.torviria.weishang.weibusiness.PopularityActivity;
import com.torviria.weishang.weibusiness.SearchMianActivity;

import weishang.server.Store;

/** J10 and J11: the products with the best scores and the shops with the most followers. */
@RunWith(RobolectricTestRunner.class)
public class RankingTest extends BrowseTestBase {

	@Test
	public void popularityShowsTheTenBestScoredProducts() {
		Map<String, Object> shop = shop("甲店", "101", "连衣裙", "1", "北京");
		Map<String, Object> best = null;
		// Eleven products with scores 1 to 11 and price score × 10; the one with score 8 is kept
		// to be raised.
		for (int score = 1; score <= 11; score++) {
			Map<String, Object> p = product(shop, "裙" + score, String.valueOf(score * 10), score, productClass(0, 0, 0));
			best = score == 8 ? p : best;
		}
		synchronized (store) {
			// The score is changed after the row was added, so the screen must read the current
			// value. Scores then rank 50, 11, 10, 9, 7, 6, 5, 4, 3, 2: 裙8 is first, 裙11 second, 裙2
			// tenth, and 裙1 is left out.
			best.put("score", 50L);
		}
		PopularityActivity screen = Robolectric.buildActivity(PopularityActivity.class).setup().get();
		GridView grid = screen.findViewById(R.id.popularity_gridview);
		waitFor(() -> grid.getAdapter() != null);
		assertEquals(10, grid.getAdapter().getCount());
		assertEquals("裙8", ((BaoBeiInfo) grid.getItemAtPosition(0)).getProductName());
		assertEquals("裙11", ((BaoBeiInfo) grid.getItemAtPosition(1)).getProductName());
		assertEquals("裙2", ((BaoBeiInfo) grid.getItemAtPosition(9)).getProductName());
		View first = grid.getAdapter().getView(0, null, grid);
		assertEquals("1", text(first, R.id.popularity_ranking_tv));
		// Rank counts from 1, and 裙8's price of 8 × 10 = 80 is shown with two decimals.
		assertEquals("￥80.00", text(first, R.id.popularity_product_price_tv));
		grid.performItemClick(null, 0, 0);
		Intent detail = nextStarted();
		assertEquals(MaterialDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(best.get("id"), detail.getStringExtra("id"));
		screen.findViewById(R.id.attention_search).performClick();
		Intent search = nextStarted();
		assertEquals(SearchMianActivity.class.getName(), search.getComponent().getClassName());
		// The search button opens the search screen marked as coming from index.
		assertEquals("index", search.getStringExtra("from"));
	}

	@Test
	public void attentionRankingOrdersShopsByFollowers() {
		Map<String, Object> few = shop("少关注", "101", "连衣裙", "1", "北京");
		// Four classes: the row below shows the first two and then an ellipsis.
		Map<String, Object> many = shop("多关注", "101,102,103,201", "连衣裙,T恤,外套,衬衫", "1", "北京");
		shop("没关注", "101", "连衣裙", "1", "北京");
		// These follows give 多关注 two followers, 少关注 one and 没关注 none, which keeps 没关注 off the
		// list.
		follow(me, few);
		follow(me, many);
		follow(few, many);
		AttentionListActivity screen = Robolectric.buildActivity(AttentionListActivity.class).setup().get();
		ListView list = screen.findViewById(R.id.attention_listview);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("多关注", ((WeiShangInfo) list.getItemAtPosition(0)).getUserRealName());
		View top = list.getAdapter().getView(0, null, list);
		assertEquals("2", text(top, R.id.attention_hot_count));
		assertEquals("主营商品：连衣裙,T恤...", text(top, R.id.main_product_type_txt));
		// Item 1 is the shop with one follower, and its user id goes to the shop screen.
		list.performItemClick(null, 1, 0);
		Intent shopScreen = nextStarted();
		assertEquals(WeiShopActivity.class.getName(), shopScreen.getComponent().getClassName());
		assertEquals(few.get("userId"), shopScreen.getStringExtra("userId"));
	}

	private void follow(Map<String, Object> from, Map<String, Object> to) {
		synchronized (store) {
			// One row per follow, from userId to toUserId.
			store.table("attentions").add(Store.map("userId", from.get("userId"), "toUserId", to.get("userId")));
		}
	}

}
