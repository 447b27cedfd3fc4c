/*
 * Gives each browse test a known server state. Before a test, it copies aside the rows of four
 * tables, empties them, then adds and signs in a fresh viewer; after the test, it puts back
 * exactly the copied rows. Subclasses fill the tables through shop, product and advert, which
 * write straight into the store under its lock, and may call keepSeed to bring back the earlier
 * rows next to their own. The static helpers read list rows as the screen's own adapter builds
 * them and take the next activity the application started.
 */
package com.torviria.weishang.browse;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.torviria.weishang.ScreenTestBase;
import com.torviria.weishang.TestSupport;
import com.torviria.weishang.net.HttpUtil;

import weishang.server.Store;

/**
 * Shared set-up of the browse tests: the server's browse tables start empty for each test (and
 * are put back afterwards), a signed-in viewer, and shops and products made as the account and
 * my-shop screens store them.
 */
abstract class BrowseTestBase extends ScreenTestBase {

	/**
	 * Only these tables are emptied and restored; any other server table keeps its rows across
	 * tests.
	 */
	private static final String[] TABLES = {"users", "products", "attentions", "adverts"};
	private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAACCAIAAADwyuo0AAAAEElEQVR4nGM4Y2wMRwzIHACBMgmRGdaeqwAAAABJRU5ErkJggg==";

	protected Store store;
	protected Map<String, Object> me;
	/**
	 * Per-table copies of the rows held before the test; both restoreTables and keepSeed read
	 * them.
	 */
	private final Map<String, List<Map<String, Object>>> saved = new HashMap<>();

	@Before
	public void emptyTables() {
		store = TestSupport.server().store;
		synchronized (store) {
			for (String t : TABLES) {
				// The copy is taken before clearing, since the live list itself is cleared on the
				// next line.
				saved.put(t, new ArrayList<>(store.table(t)));
				store.table(t).clear();
			}
		}
		// The viewer is added after the clearing, so it is the only user at the start of every
		// test.
		me = TestSupport.addUser(phone(), "pw", null);
		TestSupport.signIn(me);
	}

	@After
	public void restoreTables() {
		synchronized (store) {
			for (String t : TABLES) {
				// Clearing first drops whatever the test added, so each table ends holding the
				// saved rows and nothing else.
				store.table(t).clear();
				store.table(t).addAll(saved.get(t));
			}
		}
	}

	/** Puts back the rows the server held before the test, its seed among them. */
	protected void keepSeed() {
		synchronized (store) {
			for (String t : TABLES) {
				// Adds rather than replaces, so rows the test already made stay next to the seed;
				// a second call would add the saved rows twice.
				store.table(t).addAll(saved.get(t));
			}
		}
	}

	/** A shop: a user with a complete profile whose main materials are the given class ids. */
	protected Map<String, Object> shop(String name, String classIds, String classNames, String areaId, String areaCH) {
		Map<String, Object> u = TestSupport.addUser(phone(), "pw", name);
		synchronized (store) {
			// userMic is built from the user id, so every shop gets a distinct value.
			u.put("productClassTypes", classIds);
			u.put("productClassTypesCH", classNames);
			u.put("areas", areaId);
			u.put("areasCH", areaCH);
			u.put("userMic", "wx" + u.get("userId"));
		}
		return u;
	}

	/** A product row as product/createProduct.json stores it. */
	protected Map<String, Object> product(Map<String, Object> owner, String name, String price, long score, String classId) {
		synchronized (store) {
			// createTime adds the table's current size to the clock, so products made within one
			// millisecond still get distinct, rising times: three rows made at time t get t, t+1
			// and t+2.
			Map<String, Object> p = Store.map("id", store.nextId(), "userId", owner.get("userId"),
					"facadeImage", "upload/none.jpg", "productImages", "upload/none.jpg", "productName", name,
					"productPrice", price, "startCount", "5", "productDesc", name, "md5", HttpUtil.md5,
					"productClassId", classId, "storeId", owner.get("storeId"), "isTop", "F", "isRecommend", "F",
					"isPreferential", "F", "createTime", System.currentTimeMillis() + store.table("products").size(),
					"score", score, "replyCount", 0);
			store.table("products").add(p);
			return p;
		}
	}

	protected void advert(String kind, String link, String image) {
		synchronized (store) {
			// storeId is null, so the advert belongs to no store; the title is built from the
			// link.
			store.table("adverts").add(Store.map("id", store.nextId(), "kind", kind, "title", "广告" + link,
					"image", image, "link", link, "storeId", null));
		}
	}

	/** Uploads a small picture through createResource.json and answers its path. */
	protected String upload() throws Exception {
		File f = File.createTempFile("advert", ".png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			// The temp file holds the decoded picture, so the upload sends a real image file.
			out.write(Base64.getDecoder().decode(PNG));
		}
		Map<String, String> params = new HashMap<>();
		params.put("type", "advert");
		return new JSONObject(HttpUtil.post(f.getPath(), HttpUtil.Host + "createResource.json", params, "fileData"))
				.getString("path");
	}

	/** The screen's own adapter of a list, without the pull-to-refresh header. */
	protected static ListAdapter items(ListView list) {
		ListAdapter a = list.getAdapter();
		// Pull-to-refresh lists wrap the screen's adapter in a HeaderViewListAdapter that counts
		// the header row; unwrapping makes index 0 the first real item.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	/** A row built by the list's adapter, as it would show. */
	protected static View row(ListView list, int index) {
		// A null convert view makes the adapter build a fresh row on every call.
		return items(list).getView(index, null, list);
	}

	protected static Intent nextStarted() {
		// Reads the application's shadow, so it finds activities started from any screen; each
		// call takes one intent off the queue.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
