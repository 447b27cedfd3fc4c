/*
 * Opens a product's detail screen against data made through the server calls and checks every
 * field it fills. It then follows the screen's links: to the comment list, to the shop, and from a
 * picture to the image pager, where a long press saves the picture. A second test covers a product
 * with no pictures and an id the server does not know. Each started screen is read with started,
 * which takes the next recorded intent, so the clicks and reads must stay in this order.
 */
package com.torviria.weishang.shop;

import static com.torviria.weishang.TestSupport.settle;
import static com.torviria.weishang.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.torviria.weishang.R;
import com.torviria.weishang.common.photoview.ImagePagerActivity;
import com.torviria.weishang.myweishop.MaterialCommentActivity;
import com.torviria.weishang.myweishop.MaterialDetailActivity;
import com.torviria.weishang.myweishop.WeiShopActivity;

import weishang.server.Store;

/**
 * J14: a product shows its pictures, price, owner, score and newest comment; a picture opens the
 * image pager at that picture, where a long press saves it to the gallery.
 */
@RunWith(RobolectricTestRunner.class)
public class MaterialDetailTest extends ShopTestBase {

	@Test
	public void showsTheProductAndSavesAPictureFromThePager() throws Exception {
		Map<String, Object> owner = owner("老王");
		String a = upload();
		String b = upload();
		String id = product(owner, "真丝围巾", "35.50", a, b);
		// Two comments scored 4 and 5 give the "2人评价" count and the mean of 4.5 checked below. The
		// later one, "颜色正", is the one shown first.
		comment(me, id, "手感很好", "4", null);
		comment(me, id, "颜色正", "5", null);

		MaterialDetailActivity detail = Robolectric.buildActivity(MaterialDetailActivity.class,
				new Intent().putExtra("id", id)).setup().get();
		View page = detail.getWindow().getDecorView();
		ListView photos = (ListView) detail.findViewById(R.id.photoList);
		// Pictures load in the background, so the test waits until both rows and the top picture
		// hold a drawable before reading the screen.
		waitFor(() -> photos.getChildCount() == 2
				&& ((ImageView) photos.getChildAt(0).findViewById(R.id.imgPhoto)).getDrawable() != null
				&& ((ImageView) photos.getChildAt(1).findViewById(R.id.imgPhoto)).getDrawable() != null
				&& ((ImageView) detail.findViewById(R.id.imgFirst)).getDrawable() != null);
		assertEquals("真丝围巾", text(page, R.id.txtProductName));
		assertEquals("￥35.50", text(page, R.id.txtPrice));
		assertEquals("老王", text(page, R.id.txtShoperName));
		assertEquals("2人评价", text(page, R.id.txtCommentCount));
		assertEquals("综合得分4.5", text(page, R.id.txtScore));
		assertEquals("颜色正", text(page, R.id.txtFirstComment));
		// No promotion was set on this product, so its promotion block stays hidden.
		assertEquals(View.GONE, detail.findViewById(R.id.promotionLayout).getVisibility());

		// once the pictures are in, the list is not built again and again, also when it is laid out anew
		View shown = photos.getChildAt(0);
		for (int i = 0; i < 2; i++) {
			photos.requestLayout();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			settle(100);
		}
		assertSame(shown, photos.getChildAt(0));

		detail.findViewById(R.id.viewMoreLayout).performClick();
		Intent comments = started(detail);
		assertEquals(MaterialCommentActivity.class.getName(), comments.getComponent().getClassName());
		// The comment list is given the owner's store, taken from the product, not a fixed id.
		assertEquals(Store.str(owner.get("storeId")), comments.getStringExtra("storeId"));
		detail.findViewById(R.id.imgInShop).performClick();
		assertEquals(WeiShopActivity.class.getName(), started(detail).getComponent().getClassName());

		photos.getChildAt(1).findViewById(R.id.imgPhoto).performClick();
		Intent pager = started(detail);
		assertEquals(ImagePagerActivity.class.getName(), pager.getComponent().getClassName());
		// The pager gets all picture paths in product order plus the index of the tapped one;
		// index 1 of two makes its indicator read "2/2".
		assertArrayEquals(new String[] { a, b }, pager.getStringArrayExtra("image_urls"));
		assertEquals(1, pager.getIntExtra("image_index", -1));

		ImagePagerActivity viewer = Robolectric.buildActivity(ImagePagerActivity.class, pager).setup().get();
		assertEquals("2/2", text(viewer.getWindow().getDecorView(), R.id.indicator));
		ImageView image = (ImageView) ((ViewGroup) viewer.findViewById(R.id.pager)).getChildAt(0)
				.findViewById(R.id.image);
		waitFor(() -> image.getDrawable() != null);
		image.performLongClick();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		menu.getContentView().findViewById(R.id.btn_save).performClick();
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		// The saved picture lands in a "weishang" folder on external storage, and exactly one file
		// is expected there.
		File[] saved = new File(Environment.getExternalStorageDirectory(), "weishang").listFiles();
		assertEquals(1, saved.length);
	}

	@Test
	public void aProductWithoutPicturesShowsAndOneNotFoundShowsNothing() throws Exception {
		String id = product(owner("老李"), "旧围巾", "9.90");
		// The store is shared with the server, so the row is changed under its lock. product()
		// always stores some productImages, so this is the only way here to get a product without
		// them.
		synchronized (store) {
			row("products", "id", id).put("productImages", null);
		}
		MaterialDetailActivity bare = Robolectric.buildActivity(MaterialDetailActivity.class,
				new Intent().putExtra("id", id)).setup().get();
		waitFor(() -> "旧围巾".equals(text(bare.getWindow().getDecorView(), R.id.txtProductName)));
		// A missing picture list gives an empty adapter rather than a failure, while the rest of
		// the product still shows.
		assertEquals(0, ((ListView) bare.findViewById(R.id.photoList)).getAdapter().getCount());

		// a product deleted meanwhile: the server answers without data
		MaterialDetailActivity gone = Robolectric.buildActivity(MaterialDetailActivity.class,
				new Intent().putExtra("id", "no-such-product")).setup().get();
		waitForToast(string(R.string.jsonerror));
		// The wait after the toast gives any late work time to run, so the empty price shows that
		// nothing was filled in afterwards.
		settle(200);
		assertEquals("", text(gone.getWindow().getDecorView(), R.id.txtPrice));
	}
}
