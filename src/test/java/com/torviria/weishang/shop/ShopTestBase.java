/*
 * Shared setup for the shop screen tests. Before each test it takes the server's store and signs
 * in a fresh viewer, kept in me. Helpers create owners, pictures, products, promotions and
 * comments by posting to the same server endpoints the app uses, so the screens then load real
 * rows. The remaining helpers read the store under its lock and pull rows, cells and started
 * intents out of the screens.
 */
package com.torviria.weishang.shop;

import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.torviria.weishang.ScreenTestBase;
import com.torviria.weishang.TestSupport;
import com.torviria.weishang.net.HttpUtil;

import weishang.server.Store;

/**
 * Shop owners, products and comments made through the calls the app's own screens send
 * (product/createProduct.json, product/updateProduct.json, product/replyProduct.json,
 * createResource.json), and a signed-in viewer.
 */
abstract class ShopTestBase extends ScreenTestBase {

	/**
	 * The running server's store. It is shared with the server, so every read or write here takes
	 * its lock.
	 */
	protected Store store;
	protected Map<String, Object> me;

	@Before
	public void signInViewer() {
		// Taken from the running test server, so the rows the helpers create can be read back
		// here.
		store = TestSupport.server().store;
		me = TestSupport.addUser(phone(), "pw", "看客");
		TestSupport.signIn(me);
	}

	/** A shop owner with a complete profile. */
	protected Map<String, Object> owner(String name) {
		Map<String, Object> u = TestSupport.addUser(phone(), "pw", name);
		// Profile fields are derived from the user id; for example, id 7 gives "wx7" and "107".
		synchronized (store) {
			u.put("userMic", "wx" + u.get("userId"));
			u.put("userQQ", "10" + u.get("userId"));
			u.put("areasCH", "广东 广州");
			u.put("productClassTypesCH", "女装");
			u.put("userContent", name + "的店，诚信经营");
		}
		return u;
	}

	/** Uploads a 40x30 picture as the app does and answers its path. */
	protected static String upload() throws Exception {
		File f = File.createTempFile("product", ".png");
		// A blank 40x30 RGB PNG in a temp file is posted as a multipart part named "fileData" with
		// type product. The path comes from the reply's "path".
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", f);
		Map<String, String> params = new HashMap<>();
		params.put("type", "product");
		return new JSONObject(HttpUtil.post(f.getPath(), HttpUtil.Host + "createResource.json", params, "fileData"))
				.getString("path");
	}

	/** A product created as AddMaterialActivity creates it, of the first type its screens offer; answers its id. */
	protected static String product(Map<String, Object> owner, String name, String price, String... images)
			throws Exception {
		Map<String, String> p = new HashMap<>();
		p.put("userId", Store.str(owner.get("userId")));
		// With no images, both the cover and the list fall back to one placeholder path. Otherwise
		// the first image is the cover and all of them are joined with commas, so a and b give
		// "a,b".
		p.put("facadeImage", images.length > 0 ? images[0] : "upload/none.jpg");
		p.put("productImages", images.length > 0 ? String.join(",", images) : "upload/none.jpg");
		p.put("productName", name);
		p.put("productPrice", price);
		p.put("startCount", "5");
		p.put("productDesc", name + "，质量好");
		p.put("md5", HttpUtil.md5);
		p.put("productClassId", productClass(0, 0, 0));
		p.put("storeId", Store.str(owner.get("storeId")));
		p.put("isTop", "F");
		p.put("isRecommend", "F");
		p.put("isPreferential", "F");
		String reply = HttpUtil.postRequest(HttpUtil.Host + "product/createProduct.json", p);
		// The new id is read from product.id in the reply.
		return new JSONObject(reply).getJSONObject("product").getString("id");
	}

	/** Changes a product as ShopManageActivity and PromotionActivity do (product/updateProduct.json). */
	protected static void update(Map<String, Object> owner, String id, String... keysAndValues) throws Exception {
		Map<String, String> p = new HashMap<>();
		p.put("userId", Store.str(owner.get("userId")));
		p.put("id", id);
		p.put("md5", HttpUtil.md5);
		// Arguments come as key and value pairs. A key that repeats userId, id or md5 overrides
		// the value set above, and an odd count throws on the missing value.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			p.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		HttpUtil.postRequest(HttpUtil.Host + "product/updateProduct.json", p);
	}

	/** A promotion from start to end (epoch ms), as PromotionActivity sets it. */
	protected static void promote(Map<String, Object> owner, String id, String promotion, long start, long end)
			throws Exception {
		// Times are sent as decimal epoch milliseconds, and isPreferential is set along with them.
		update(owner, id, "promotion", promotion, "isPreferential", "T", "startTime", String.valueOf(start),
				"endTime", String.valueOf(end));
	}

	/** A comment as AddMCommentActivity sends it, or with parentId a shop's answer as SManageCommentActivity sends it. */
	protected static String comment(Map<String, Object> user, String productId, String text, String score,
			String parentId) throws Exception {
		Map<String, String> p = new HashMap<>();
		p.put("userId", Store.str(user.get("userId")));
		p.put("md5", HttpUtil.md5);
		p.put("replyContent", text);
		p.put("productId", productId);
		// A top-level comment carries a score and store id "1"; an answer carries only parentId,
		// with no score.
		if (parentId == null) {
			p.put("score", score);
			p.put("storeId", "1");
		} else {
			p.put("parentId", parentId);
		}
		// Answers the new comment's id from data.id.
		return new JSONObject(HttpUtil.postRequest(HttpUtil.Host + "product/replyProduct.json", p))
				.getJSONObject("data").getString("id");
	}

	protected Map<String, Object> row(String table, String key, Object value) {
		synchronized (store) {
			return store.find(table, key, value);
		}
	}

	/** The screen's own adapter of a list or grid, without the pull-to-refresh header. */
	protected static ListAdapter items(AdapterView<?> list) {
		// Pull-to-refresh lists wrap their adapter to add a header; unwrapping keeps indexes
		// aligned with the screen's own rows.
		ListAdapter a = (ListAdapter) list.getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	/** A row or cell built by the adapter, as it would show. */
	protected static View cell(AdapterView<?> list, int index) {
		// Passing no view to reuse builds a fresh row. It is therefore not the object on screen
		// and cannot be used for identity checks.
		return items(list).getView(index, null, list);
	}

	protected static Intent started(Activity from) {
		// Takes the next recorded start, so each call answers a different intent, in the order the
		// screen started them.
		return shadowOf(from).getNextStartedActivity();
	}
}
