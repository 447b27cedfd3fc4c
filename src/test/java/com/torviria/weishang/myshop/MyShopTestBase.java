/*
 * Before each test, signs in a fresh shop named "茶具店" on the shared test backend and resets
 * UserInfo's static profile fields, so values set by one test do not carry into the next. shop()
 * adds users through TestSupport with the password "123456" and a filled profile, post() calls the
 * server over HTTP as the app does, and product() creates a product through that call. row() and
 * the subclasses read the store only while holding its lock.
 */
package com.torviria.weishang.myshop;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;

import com.torviria.weishang.ScreenTestBase;
import com.torviria.weishang.TestSupport;
import com.torviria.weishang.bean.UserInfo;
import com.torviria.weishang.net.HttpUtil;

import weishang.server.BackendServer;
import weishang.server.Store;

/** Shared steps of the my-shop tests: a signed-in shop, products made through the server, typing, tapping, following screens. */
abstract class MyShopTestBase extends ScreenTestBase {

	protected BackendServer server;
	protected Store store;
	protected Map<String, Object> me;

	@Before
	public void signInShop() {
		server = TestSupport.server();
		store = server.store;
		me = shop("茶具店");
		TestSupport.signIn(me);
		UserInfo.productClassTypes = "1";
		UserInfo.productClassTypesCH = "女装";
		UserInfo.areas = null;
		UserInfo.areasCH = "杭州";
		UserInfo.userMic = "weixin88";
		UserInfo.userImage = null;
		UserInfo.userName = null;
		UserInfo.userQQ = null;
		UserInfo.userContent = null;
		UserInfo.mood = "开张大吉";
		UserInfo.qrCode = null;
	}

	/** A shop with a complete profile, known to the server. */
	protected Map<String, Object> shop(String name) {
		Map<String, Object> user = TestSupport.addUser(phone(), "123456", name);
		// The user map is changed under the store's lock, as every store access in these tests is.
		synchronized (store) {
			user.put("productClassTypes", "1");
			user.put("productClassTypesCH", "女装");
			user.put("areasCH", "杭州");
			user.put("userMic", "weixin88");
			user.put("mood", "开张大吉");
		}
		return user;
	}

	/** Calls the server as the app does and answers the reply. */
	protected static JSONObject post(String call, String... keysAndValues) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		// Arguments alternate key and value; an odd count makes the last key index past the array
		// end and throws.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		// The reply body is parsed as a JSON object, so a reply that is not JSON fails the calling
		// test.
		return new JSONObject(HttpUtil.postRequest(HttpUtil.Host + call, map));
	}

	/** A product of the user, made as AddMaterialActivity makes one, of the first type its screens offer; answers its id. */
	protected String product(Map<String, Object> owner, String name, String price) throws Exception {
		// productClass(0, 0, 0) names the type reached by the first entry at each of three levels,
		// the same one fillForm picks, so tests that compare types agree.
		return post("product/createProduct.json", "userId", Store.str(owner.get("userId")), "facadeImage", "upload/f.jpg",
				"productImages", "upload/f.jpg", "productName", name, "productPrice", price, "startCount", "10",
				"productDesc", "好货", "md5", HttpUtil.md5, "productClassId", productClass(0, 0, 0),
				"storeId", Store.str(owner.get("storeId")), "isTop", "F", "isRecommend", "F", "isPreferential", "F")
				.getJSONObject("product").getString("id");
	}

	protected Map<String, Object> row(String table, String key, Object value) {
		synchronized (store) {
			return store.find(table, key, value);
		}
	}
}
