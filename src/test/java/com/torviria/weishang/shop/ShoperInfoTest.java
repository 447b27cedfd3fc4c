/*
 * Drives ShoperInfoActivity under Robolectric against the Store that ShopTestBase's helpers fill,
 * and waits for the page's asynchronous loads before asserting on its views. The first test seeds
 * an owner, a dynamic with two pictures and four products. It then clicks through the tab and the
 * links and checks each intent that started() returns. The second test swaps the product-list
 * answer for canned JSON and checks what still shows.
 */
package com.torviria.weishang.shop;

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

import com.torviria.weishang.R;
import com.torviria.weishang.TestSupport;
import com.torviria.weishang.myweishop.MaterialDetailActivity;
import com.torviria.weishang.myweishop.ShoperInfoActivity;
import com.torviria.weishang.myweishop.UserQRcodeActivity;
import com.torviria.weishang.myweishop.WeiShopActivity;

import weishang.server.Store;

/**
 * J13: the owner's page shows the profile and business-zone pictures, the product on top and the
 * two running promotions that end soonest, and opens the QR code, the shop and a product.
 */
@RunWith(RobolectricTestRunner.class)
public class ShoperInfoTest extends ShopTestBase {

	@Test
	public void showsOwnerTopAndDiscountsAndOpensQrCodeAndShop() throws Exception {
		Map<String, Object> owner = owner("小林");
		synchronized (store) {
			owner.put("qrCode", "upload/qr_" + owner.get("userId") + ".jpg");
			// Its two comma-separated pictures become the two cells the business-zone grid is
			// expected to hold.
			store.table("dynamics").add(Store.map("id", Long.valueOf(store.nextId()), "userId", owner.get("userId"),
					"content", "上新", "images", "upload/d1.jpg,upload/d2.jpg", "forwardId", null,
					"createTime", System.currentTimeMillis()));
		}
		long now = System.currentTimeMillis();
		String top = product(owner, "镇店之宝", "120.00");
		update(owner, top, "isTop", "T");
		String later = product(owner, "晚结束", "80.00");
		// later is created and promoted before sooner, so listing sooner first can only come from
		// comparing end times.
		promote(owner, later, "60.00", now - 60000, now + 3 * 86400000L);
		String ended = product(owner, "已结束", "50.00");
		// This promotion ended a minute ago, so it must not be listed among the two shown.
		promote(owner, ended, "30.00", now - 86400000L, now - 60000);
		String sooner = product(owner, "早结束", "90.00");
		// The extra 30 s keeps more than 1 day 2 h left while the test runs, which gives the
		// expected 01, 02, 01 countdown.
		promote(owner, sooner, "70.00", now - 60000, now + 86400000L + 2 * 3600000L + 30000);

		ShoperInfoActivity info = Robolectric.buildActivity(ShoperInfoActivity.class,
				new Intent().putExtra("userId", Store.str(owner.get("userId")))).setup().get();
		View page = info.getWindow().getDecorView();
		// Waiting for both the name and the first promotion keeps the later assertions off a
		// half-filled page.
		waitFor(() -> text(page, R.id.txtName).equals("小林") && text(page, R.id.txtOneName).length() > 0);
		assertEquals("所在地：广东 广州", text(page, R.id.txtPlace));
		assertEquals("10" + owner.get("userId"), text(page, R.id.txtQQ));
		assertEquals(2, ((GridView) info.findViewById(R.id.busnissZone)).getAdapter().getCount());

		// Opening the recommend tab hides the base-info section, so the top product and promotions
		// are read from the recommend section after this.
		info.findViewById(R.id.recommendLayout).performClick();
		assertEquals(View.VISIBLE, info.findViewById(R.id.recommendLayout_con).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.baseInfoLayout_con).getVisibility());
		assertEquals("120.00", text(page, R.id.txtNewPrice));
		assertEquals("早结束", text(page, R.id.txtOneName));
		// Promotions show the promotional price, 70.00 for sooner rather than its listed 90.00,
		// wrapped in currency text.
		assertEquals("￥70.00元", text(page, R.id.txtOnePPrice));
		assertEquals("01", text(page, R.id.txtOneDay));
		assertEquals("02", text(page, R.id.txtOneHours));
		assertEquals("01", text(page, R.id.txtOneMin));
		assertEquals("晚结束", text(page, R.id.txtTwoName));

		info.findViewById(R.id.imgTCode).performClick();
		Intent qr = started(info);
		assertEquals(UserQRcodeActivity.class.getName(), qr.getComponent().getClassName());
		assertEquals(owner.get("qrCode"), qr.getStringExtra("qrCode"));
		assertEquals("小林", qr.getStringExtra("userRealName"));

		info.findViewById(R.id.imgInshop).performClick();
		Intent shop = started(info);
		assertEquals(WeiShopActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals(Store.str(owner.get("userId")), shop.getStringExtra("userId"));

		info.findViewById(R.id.twoLayout).performClick();
		Intent detail = started(info);
		assertEquals(MaterialDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(later, detail.getStringExtra("id"));
	}

	@Test
	public void aTopProductWithoutFlagAndADiscountWithoutEndShowWhatTheyHave() {
		String owner = Store.str(owner("小周").get("userId"));
		// A one-element array lets the lambda hand the built activity out.
		ShoperInfoActivity[] info = new ShoperInfoActivity[1];
		// The activity is built inside the lambda so that its product request gets this body,
		// whose second item has a null endTime.
		TestSupport.whileAnswering("product/topOrPreferentialProduct.json", "{\"status\":\"successful\",\"datas\":["
				+ "{\"id\":\"1\",\"productName\":\"镇店之宝\",\"productPrice\":\"120.00\",\"isTop\":\"T\"},"
				+ "{\"id\":\"2\",\"productName\":\"限时\",\"productPrice\":\"80.00\",\"isTop\":\"F\","
				+ "\"isPreferential\":\"T\",\"promotion\":\"60.00\",\"endTime\":null}]}", () -> {
					info[0] = Robolectric.buildActivity(ShoperInfoActivity.class, new Intent().putExtra("userId", owner))
							.setup().get();
					waitForToast(string(R.string.jsonerror));
				});
		View page = info[0].getWindow().getDecorView();
		// The top item, read before the broken one, keeps its price, and the profile comes from
		// another request, so it still loads.
		assertEquals("120.00", text(page, R.id.txtNewPrice));
		waitFor(() -> text(page, R.id.txtName).equals("小周"));
	}
}
