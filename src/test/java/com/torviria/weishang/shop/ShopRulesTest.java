/*
 * Checks the shop screens' rules one at a time against products made through the server calls. The
 * detail helper waits for the product name, so each check reads a fully loaded screen. The tests
 * cover a promotion inside and outside its window, and how the owner's page and the shop page fill
 * their top and discount slots. They also cover how emoticon text gets image spans, and that a
 * screen handed a new intent drops what it showed before.
 */
package com.torviria.weishang.shop;

import static com.torviria.weishang.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;
import android.graphics.Paint;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.tencent.tauth.Tencent;
import com.torviria.weishang.R;
import com.torviria.weishang.common.ImageUtil;
import com.torviria.weishang.myweishop.MaterialDetailActivity;
import com.torviria.weishang.myweishop.ShoperInfoActivity;
import com.torviria.weishang.myweishop.WeiShopActivity;

import weishang.server.Store;

/**
 * The rules the shop screens rest on: which price and countdown a promotion shows, the order in
 * which the owner's page fills its top and discount slots, emoticon text shown as pictures, and a
 * reused screen (CLEAR_TOP|SINGLE_TOP) showing what its new intent names.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopRulesTest extends ShopTestBase {

	/**
	 * One day in epoch milliseconds; the promotion windows below are built from it.
	 */
	private static final long DAY = 86400000L;

	/**
	 * Answers the controller's activity once its product name reads name, since the detail loads
	 * in the background.
	 */
	private static MaterialDetailActivity detail(ActivityController<MaterialDetailActivity> c, String name) {
		MaterialDetailActivity a = c.get();
		waitFor(() -> text(a.getWindow().getDecorView(), R.id.txtProductName).equals(name));
		return a;
	}

	@Test
	public void promotionShowsOnlyInsideItsWindowButAlwaysPricesTheShare() throws Exception {
		Map<String, Object> owner = owner("促销店");
		long now = System.currentTimeMillis();
		String running = product(owner, "进行中", "20.00");
		// Ends one day, two hours, three minutes and thirty seconds from now. The extra thirty
		// seconds leave about 3.5 minutes, which shows as 04, so a started minute counts as a
		// whole one.
		promote(owner, running, "15.00", now - 60000, now + DAY + 2 * 3600000L + 3 * 60000L + 30000);
		String ended = product(owner, "已过期", "30.00");
		// Ended a day ago, a day after it began, so the whole window lies in the past.
		promote(owner, ended, "25.00", now - 2 * DAY, now - DAY);

		MaterialDetailActivity a = detail(Robolectric.buildActivity(MaterialDetailActivity.class,
				new Intent().putExtra("id", running)).setup(), "进行中");
		View page = a.getWindow().getDecorView();
		assertEquals(View.VISIBLE, a.findViewById(R.id.promotionLayout).getVisibility());
		// Inside the window the promotion block shows and the transparent layout is hidden.
		assertEquals(View.GONE, a.findViewById(R.id.transparentLayout).getVisibility());
		assertEquals("￥15.00", text(page, R.id.txtPromotionPrice));
		assertEquals("￥20.00", text(page, R.id.txtoldPrice));
		// The old price must be struck through, which is read from the paint flags.
		assertTrue((((TextView) a.findViewById(R.id.txtoldPrice)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertEquals("01 02 04", text(page, R.id.txtDay) + " " + text(page, R.id.txtHours) + " "
				+ text(page, R.id.txtMinute));

		MaterialDetailActivity b = detail(Robolectric.buildActivity(MaterialDetailActivity.class,
				new Intent().putExtra("id", ended)).setup(), "已过期");
		assertEquals(View.GONE, b.findViewById(R.id.promotionLayout).getVisibility());
		assertEquals("￥30.00", text(b.getWindow().getDecorView(), R.id.txtPrice));
		// Even outside the window the share caption uses the promotion price, 25.00 rather than
		// 30.00.
		b.findViewById(R.id.view_share).findViewById(R.id.txtQQ).performClick();
		assertEquals("新品上架!已过期只要25.00元,快来选购!", Tencent.SHARED.get(Tencent.SHARED.size() - 1).getString("title"));
	}

	@Test
	public void withoutATopProductTheDiscountsTakeTheFirstSlots() throws Exception {
		Map<String, Object> owner = owner("无置顶");
		long now = System.currentTimeMillis();
		String only = product(owner, "唯一优惠", "10.00");
		// Promoted but not top, so the owner's page has no top product.
		promote(owner, only, "8.00", now - 60000, now + DAY);
		ShoperInfoActivity info = Robolectric.buildActivity(ShoperInfoActivity.class,
				new Intent().putExtra("userId", Store.str(owner.get("userId")))).setup().get();
		waitFor(() -> text(info.getWindow().getDecorView(), R.id.txtOneName).equals("唯一优惠"));
		// Without a top product, the one discount takes the first slot, and the price block and
		// second slot stay hidden.
		assertEquals(View.GONE, info.findViewById(R.id.priceLayout).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.twoLayout).getVisibility());

		// a top product on promotion is priced at its promotion, on the owner's page and in the shop
		update(owner, only, "isTop", "T");
		ShoperInfoActivity again = Robolectric.buildActivity(ShoperInfoActivity.class,
				new Intent().putExtra("userId", Store.str(owner.get("userId")))).setup().get();
		waitFor(() -> text(again.getWindow().getDecorView(), R.id.txtNewPrice).equals("8.00"));
		assertEquals(View.GONE, again.findViewById(R.id.oneDownLayout).getVisibility());
		WeiShopActivity shop = Robolectric.buildActivity(WeiShopActivity.class,
				new Intent().putExtra("userId", Store.str(owner.get("userId")))).setup().get();
		// The shop page writes the same price with a space after the currency sign.
		waitFor(() -> text(shop.getWindow().getDecorView(), R.id.txtFirstMPrice).equals("￥ 8.00"));
		assertEquals(View.GONE, shop.findViewById(R.id.imgNoInfo).getVisibility());
	}

	@Test
	public void emoticonTextBecomesPictures() {
		// Known codes become image spans over their bracketed text while the text itself stays the
		// same; the unknown code stays plain.
		CharSequence shown = ImageUtil.replaceString("好[微笑]啊[色][不存在]", RuntimeEnvironment.getApplication());
		assertEquals("好[微笑]啊[色][不存在]", shown.toString());
		ImageSpan[] spans = ((Spanned) shown).getSpans(0, shown.length(), ImageSpan.class);
		assertEquals(2, spans.length);
		// Span ends are exclusive: "[微笑]" covers characters 1 to 4, ending at 5, and "[色]" covers
		// 6 to 8, ending at 9.
		assertEquals("1-5 6-9", ((Spanned) shown).getSpanStart(spans[0]) + "-" + ((Spanned) shown).getSpanEnd(spans[0])
				+ " " + ((Spanned) shown).getSpanStart(spans[1]) + "-" + ((Spanned) shown).getSpanEnd(spans[1]));
		// Null input gives an empty text, not an exception.
		assertEquals("", ImageUtil.replaceString(null, RuntimeEnvironment.getApplication()).toString());
	}

	@Test
	public void aReusedScreenShowsWhatItsNewIntentNames() throws Exception {
		Map<String, Object> owner = owner("甲店");
		long now = System.currentTimeMillis();
		String x = product(owner, "甲宝贝", "20.00");
		promote(owner, x, "15.00", now - 60000, now + DAY);
		comment(me, x, "甲的评价", "5", null);
		String y = product(owner, "乙宝贝", "9.00");
		ActivityController<MaterialDetailActivity> detail = Robolectric.buildActivity(MaterialDetailActivity.class,
				new Intent().putExtra("id", x)).setup();
		detail(detail, "甲宝贝");
		// Delivers y through onNewIntent on the same activity, with the flags a reused screen
		// gets.
		detail.newIntent(new Intent().putExtra("id", y)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
		MaterialDetailActivity a = detail(detail, "乙宝贝");
		assertEquals(View.GONE, a.findViewById(R.id.promotionLayout).getVisibility());
		// y has no comments, so the comment on x must not stay in the first-comment slot.
		assertEquals("暂无评论", text(a.getWindow().getDecorView(), R.id.txtFirstComment));

		Map<String, Object> other = owner("乙店");
		product(other, "乙店宝贝", "5.00");
		// x becomes top in the first shop, so a reused shop screen must not keep showing it for
		// the second shop.
		update(owner, x, "isTop", "T");
		ActivityController<WeiShopActivity> shop = Robolectric.buildActivity(WeiShopActivity.class,
				new Intent().putExtra("userId", Store.str(owner.get("userId")))).setup();
		waitFor(() -> text(shop.get().getWindow().getDecorView(), R.id.txtName).equals("甲店"));
		shop.newIntent(new Intent().putExtra("userId", Store.str(other.get("userId"))));
		waitFor(() -> text(shop.get().getWindow().getDecorView(), R.id.txtName).equals("乙店"));
		GridView grid = (GridView) shop.get().findViewById(R.id.shopGridView);
		// The second shop has one product and no top product, so its grid holds one item and the
		// top block is hidden.
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals(View.GONE, shop.get().findViewById(R.id.fristLayout).getVisibility());

		ActivityController<ShoperInfoActivity> info = Robolectric.buildActivity(ShoperInfoActivity.class,
				new Intent().putExtra("userId", Store.str(owner.get("userId")))).setup();
		waitFor(() -> text(info.get().getWindow().getDecorView(), R.id.txtName).equals("甲店"));
		// The owner's info screen is checked the same way, through its name field alone.
		info.newIntent(new Intent().putExtra("userId", Store.str(other.get("userId"))));
		waitFor(() -> text(info.get().getWindow().getDecorView(), R.id.txtName).equals("乙店"));
	}
}
