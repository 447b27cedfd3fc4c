/*
 * Shared helpers for the forum tests: they write posts and replies straight into the test server's
 * store with the fields the app reads back, query its tables, and build row views from list
 * adapters. Every store access happens inside synchronized(store), the same lock the tests take
 * when they change rows themselves.
 */
package com.torviria.weishang.forum;

import java.util.Map;

import android.view.View;
import android.widget.AdapterView;

import weishang.server.Store;

import static com.torviria.weishang.TestSupport.server;

/** What the forum tests share: posts put straight into the replacement server, pulls and row taps. */
final class Forum {

	/**
	 * Only static helpers, so no instances.
	 */
	private Forum() {
	}

	/** Stores a post as forum/createPosts.json would; images are comma-joined upload paths or null. */
	static Map<String, Object> post(Object userId, String moduleId, String title, String text, String images, long age) {
		Store store = server().store;
		synchronized (store) {
			// age is in milliseconds before now, so callers passing i * 1000 get items one second
			// apart in creation time.
			long time = System.currentTimeMillis() - age;
			// userId is stored through Store.str, and the post starts with postsCount 0 and isDel
			// "0".
			Map<String, Object> post = Store.map("id", store.nextId(), "userId", Store.str(userId), "moduleId", moduleId,
					"postsTitle", title, "postsContent", text, "images", images, "postsStatus", "common",
					"postsCount", 0L, "isDel", "0", "createTime", time, "modifyTime", time);
			store.table("posts").add(post);
			return post;
		}
	}

	/** Stores a comment on a post, as forum/reply.json would. */
	static Map<String, Object> reply(Object userId, Map<String, Object> post, String text, long age) {
		Store store = server().store;
		synchronized (store) {
			long time = System.currentTimeMillis() - age;
			// The reply hangs on the post as both postsId and parentId, and names the post's
			// author as its target.
			Map<String, Object> reply = Store.map("id", store.nextId(), "userId", Store.str(userId),
					"postsId", post.get("id"), "parentClass", "posts", "parentId", post.get("id"), "joinId", null,
					"replyContent", text, "targetUserId", post.get("userId"), "isDel", "0",
					"createTime", time, "modifyTime", time);
			store.table("replies").add(reply);
			return reply;
		}
	}

	/** The rows the server holds in a table that match, read under its lock. */
	static java.util.List<Map<String, Object>> rows(String table, java.util.function.Predicate<Map<String, Object>> test) {
		Store store = server().store;
		synchronized (store) {
			return store.where(table, test);
		}
	}

	/** The row view that the list's adapter makes for a position. */
	static View row(AdapterView<?> list, int position) {
		// A null convertView makes the adapter build a fresh row, which is not the view on screen
		// but carries the same bound data.
		return list.getAdapter().getView(position, null, list);
	}

}
