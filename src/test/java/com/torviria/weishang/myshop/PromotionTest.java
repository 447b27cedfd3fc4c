/*
 * Sets a promotion on a product reached through the shop management list, then reads back the
 * product row. open seeds one product, waits until the list holds exactly that row, chooses it,
 * taps grid button 1, and starts the screen the list asked for. pick turns only the day wheel, so
 * a picked time is today plus that many days. Times are therefore checked against the clock with
 * bounds, not exact values. Refused saves show up as toasts and an unchanged isPreferential flag.
 */
package com.torviria.weishang.myshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import kankan.wheel.widget.WheelView;

import com.torviria.weishang.R;
import com.torviria.weishang.TestSupport;
import com.torviria.weishang.myweishop.MaterialDetailActivity;
import com.torviria.weishang.myweishop.PromotionActivity;
import com.torviria.weishang.myweishop.ShopManageActivity;

import weishang.server.Store;

/** J20: a promotion price with start and end picked on the time wheels, and the checks on price and times. */
@RunWith(RobolectricTestRunner.class)
public class PromotionTest extends MyShopTestBase {

	/** Opens the promotion screen of the product from the shop management list, as the owner does. */
	private PromotionActivity open(String name, String price) throws Exception {
		// The list loads asynchronously, so the wait requires both an adapter and the single
		// seeded product before a row is tapped.
		product(me, name, price);
		ShopManageActivity manage = start(ShopManageActivity.class, new Intent());
		ListView list = (ListView) manage.findViewById(R.id.shopManageList);
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		tapRow(list, 0);
		// Grid position 1 is the promotion button, the same mapping ShopManageTest checks by the
		// screen it opens.
		tapRow((GridView) manage.findViewById(R.id.buttonGridView), 1);
		return (PromotionActivity) start(waitForStart(manage));
	}

	/** Opens a time picker, turns the day wheel to the day index, and confirms. */
	private void pick(PromotionActivity a, int layout, int day) {
		tap(a, layout);
		// The picker is an overlay layout inside this activity: shown on tap, hidden on confirm,
		// with no dialog or new screen.
		assertEquals(View.VISIBLE, a.findViewById(R.id.selectTimeViewLayout).getVisibility());
		((WheelView) a.findViewById(R.id.wv_day)).setCurrentItem(day);
		// The day index counts from today: 3 on the end wheel gives a date three days ahead,
		// matching the MM月dd日 label checked below.
		tap(a, R.id.btnConfirm);
		assertEquals(View.GONE, a.findViewById(R.id.selectTimeViewLayout).getVisibility());
	}

	@Test
	public void savesPromotionWithPickedTimes() throws Exception {
		PromotionActivity a = open("白瓷碗", "20.00");
		type(a, R.id.txtPrice, "15.00");
		pick(a, R.id.endLayout, 3);
		Calendar end = Calendar.getInstance();
		end.add(Calendar.DAY_OF_YEAR, 3);
		assertEquals(new SimpleDateFormat("MM月dd日").format(end.getTime()), text(a.getWindow().getDecorView(), R.id.txtEndMonth));
		tap(a, R.id.txtComplete);
		TestSupport.waitFor(a::isFinishing);
		// The result code is compared by its plain value, as the promotion screen sets it on
		// finishing.
		assertEquals(1011, shadowOf(a).getResultCode());
		Map<String, Object> p = row("products", "productName", "白瓷碗");
		assertEquals("15.00", p.get("promotion"));
		assertEquals("T", p.get("isPreferential"));
		long start = Long.parseLong(Store.str(p.get("startTime")));
		long stop = Long.parseLong(Store.str(p.get("endTime")));
		// Only bounds are checked. Start must not lie after now, and the end must be more than two
		// full days (2 × 86400000 ms) after it, which an end three days out meets.
		assertTrue(start <= System.currentTimeMillis() && stop - start > 2 * 86400000L);

		// the product's page now shows the promotion price
		MaterialDetailActivity detail = start(MaterialDetailActivity.class,
				new Intent().putExtra("id", Store.str(p.get("id"))));
		TestSupport.waitFor(() -> detail.findViewById(R.id.promotionLayout).getVisibility() == View.VISIBLE);
		// The detail page puts the md_rmb currency text in front of the stored promotion price.
		assertEquals(string(R.string.md_rmb) + "15.00", text(detail.getWindow().getDecorView(), R.id.txtPromotionPrice));
	}

	@Test
	public void priceAndTimesAreChecked() throws Exception {
		PromotionActivity a = open("青瓷盘", "20.00");
		type(a, R.id.txtPrice, "");
		tap(a, R.id.txtComplete);
		assertEquals(string(R.string.promotion_price_hint), ShadowToast.getTextOfLatestToast());
		type(a, R.id.txtPrice, "20.00");
		tap(a, R.id.txtComplete);
		// A promotion equal to the product's 20.00 is refused with hint2, the same toast a zero
		// price gets below.
		assertEquals(string(R.string.promotion_price_hint2), ShadowToast.getTextOfLatestToast());
		// a lone dot reads as zero, as typed and when the field is left
		View price = a.findViewById(R.id.txtPrice);
		// Focus is taken first so that clearing it later runs the field's leave-focus handling.
		assertTrue(price.requestFocus());
		type(a, R.id.txtPrice, ".");
		// The toast is reset so the assertion sees one made by this tap, not the identical toast
		// left by the previous one.
		ShadowToast.reset();
		tap(a, R.id.txtComplete);
		assertEquals(string(R.string.promotion_price_hint2), ShadowToast.getTextOfLatestToast());
		// Leaving the field rewrites a lone "." as "0.00".
		price.clearFocus();
		assertEquals("0.00", text(a.getWindow().getDecorView(), R.id.txtPrice));
		type(a, R.id.txtPrice, "18.00");
		// A start five days ahead with the end left untouched is refused with the time error, and
		// the flag stays F.
		pick(a, R.id.starLayout, 5);
		tap(a, R.id.txtComplete);
		assertEquals(string(R.string.promotion_timeerror_hint), ShadowToast.getTextOfLatestToast());
		assertEquals("F", row("products", "productName", "青瓷盘").get("isPreferential"));
	}

	@Test
	public void aPastPromotionCanBeSetAgain() throws Exception {
		// a promotion that ran last month and was cancelled keeps its old times
		long day = 86400000L;
		String id = product(me, "旧促销", "50.00");
		// Old times 40 and 30 days back, with the flag F, stand for a promotion that ran and was
		// cancelled.
		post("product/updateProduct.json", "userId", Store.str(me.get("userId")), "id", id,
				"promotion", "40.00", "isPreferential", "F",
				"startTime", String.valueOf(System.currentTimeMillis() - 40 * day),
				"endTime", String.valueOf(System.currentTimeMillis() - 30 * day));
		ShopManageActivity manage = start(ShopManageActivity.class, new Intent());
		ListView list = (ListView) manage.findViewById(R.id.shopManageList);
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		tapRow(list, 0);
		tapRow((GridView) manage.findViewById(R.id.buttonGridView), 1);
		PromotionActivity a = (PromotionActivity) start(waitForStart(manage));
		type(a, R.id.txtPrice, "45.00");
		// Confirming the start wheel without turning it picks today and replaces the start from 40
		// days ago. The check allows one day of slack.
		tap(a, R.id.starLayout);
		tap(a, R.id.btnConfirm);
		pick(a, R.id.endLayout, 2);
		tap(a, R.id.txtComplete);
		TestSupport.waitFor(a::isFinishing);
		long start = Long.parseLong(Store.str(row("products", "id", id).get("startTime")));
		assertTrue(start > System.currentTimeMillis() - day);
	}
}
