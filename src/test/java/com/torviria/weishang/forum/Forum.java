package com.torviria.weishang.forum;

import java.lang.reflect.Field;
import java.util.Map;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import weishang.server.Store;

import static com.torviria.weishang.TestSupport.server;

/** What the forum tests share: posts put straight into the replacement server, pulls and row taps. */
final class Forum {

	private Forum() {
	}

	/** Stores a post as forum/createPosts.json would; images are comma-joined upload paths or null. */
	static Map<String, Object> post(Object userId, String moduleId, String title, String text, String images, long age) {
		Store store = server().store;
		synchronized (store) {
			long time = System.currentTimeMillis() - age;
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

	/** Pulls a pull-to-refresh view as a finger would: from the start (header) or from the end (footer). */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static void pull(PullToRefreshBase view, PullToRefreshBase.Mode mode) throws Exception {
		field("mCurrentMode").set(view, mode);
		view.setRefreshing(false);
		Object listener = field("mOnRefreshListener").get(view);
		if (listener != null) {
			((PullToRefreshBase.OnRefreshListener) listener).onRefresh(view);
		} else if (mode == PullToRefreshBase.Mode.PULL_FROM_START) {
			((PullToRefreshBase.OnRefreshListener2) field("mOnRefreshListener2").get(view)).onPullDownToRefresh(view);
		} else {
			((PullToRefreshBase.OnRefreshListener2) field("mOnRefreshListener2").get(view)).onPullUpToRefresh(view);
		}
	}

	private static Field field(String name) throws Exception {
		Field f = PullToRefreshBase.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** The row view that the list's adapter makes for a position. */
	static View row(AdapterView<?> list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** Taps a row of a list as a finger would. */
	static void tapRow(AdapterView<?> list, int position) {
		ListAdapter adapter = (ListAdapter) list.getAdapter();
		list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
	}
}
