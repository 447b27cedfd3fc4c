/*
 * Tests the comment management screen, which shows unanswered and answered comments in two
 * pull-to-refresh lists fed by the server store. rows unwraps the HeaderViewListAdapter the pull
 * list puts around the screen's adapter, so counts leave out header and footer rows. Comments are
 * posted through the same endpoint the app uses, answered on the screen, and then found in
 * productReplies as a row whose parentId is the comment id. Failures are injected per endpoint
 * with TestSupport.whileAnswering, and the tests rely on its canned answer only inside its block.
 */
package com.torviria.weishang.myshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torviria.weishang.R;
import com.torviria.weishang.TestSupport;
import com.torviria.weishang.bean.BaoBeiInfo;
import com.torviria.weishang.myweishop.SManageCommentActivity;

import weishang.server.Store;

/** J21: a product's unanswered and answered comments, and the owner's answer with text and a face. */
@RunWith(RobolectricTestRunner.class)
public class SManageCommentTest extends MyShopTestBase {

	/**
	 * Callers check for null because the list has no adapter until the screen's first load sets
	 * one.
	 */
	private static ListAdapter rows(SManageCommentActivity a, int list) {
		ListView view = ((PullToRefreshListView) a.findViewById(list)).getRefreshableView();
		ListAdapter adapter = view.getAdapter();
		// Unwrapping matters because header and footer views would otherwise be counted as
		// comments.
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	/** The comment screen of a product, opened as ShopManageActivity opens it. */
	private SManageCommentActivity open(String productId) {
		// Only the id is filled in. It travels as a serialized BaoBeiInfo under "baoBeiInfo", the
		// way the shop list passes a product.
		BaoBeiInfo info = new BaoBeiInfo();
		info.setId(productId);
		Bundle bundle = new Bundle();
		bundle.putSerializable("baoBeiInfo", info);
		return start(SManageCommentActivity.class, new Intent().putExtras(bundle));
	}

	@Test
	public void answerMovesCommentToTheAnsweredList() throws Exception {
		String productId = product(me, "茶盘", "66.00");
		Map<String, Object> buyer = shop("老主顾");
		// The new comment's id is read from data.id of the reply post, and later matched against
		// the answer's parentId.
		String commentId = post("product/replyProduct.json", "userId", Store.str(buyer.get("userId")), "md5", "x",
				"replyContent", "做工不错", "score", "4", "productId", productId,
				"storeId", Store.str(me.get("storeId"))).getJSONObject("data").getString("id");
		SManageCommentActivity a = open(productId);
		// Both lists must have adapters before a row is built, so neither load can land after the
		// answer.
		TestSupport.waitFor(() -> rows(a, R.id.unReplyList) != null && rows(a, R.id.unReplyList).getCount() == 1
				&& rows(a, R.id.replyedList) != null);
		// The row is inflated outside the list with a null parent, yet its answer button still
		// acts on the screen.
		View row = rows(a, R.id.unReplyList).getView(0, null, null);
		assertEquals("老主顾:", text(row, R.id.txtName));
		row.findViewById(R.id.txtReplay).performClick();
		// The answer button opens the input bar sendLatout, where the text and face are typed.
		assertEquals(View.VISIBLE, a.findViewById(R.id.sendLatout).getVisibility());
		// The first entry of the faces array is appended so the stored text shows the face kept as
		// typed.
		String face = a.getResources().getStringArray(R.array.faces)[0];
		type(a, R.id.txtSend, "谢谢惠顾" + face);
		tap(a, R.id.btnSend);
		waitForToast(string(R.string.mc_send_success));

		List<Map<String, Object>> answers;
		// Reads of the shared store are synchronized on it, like every other direct store access
		// in these tests.
		synchronized (store) {
			answers = store.where("productReplies", r -> commentId.equals(Store.str(r.get("parentId"))));
		}
		assertEquals(1, answers.size());
		assertEquals("谢谢惠顾" + face, answers.get(0).get("replyContent"));
		// The answered comment leaves the unanswered list at once, and with that list empty the
		// no-comment layout shows.
		assertEquals(0, rows(a, R.id.unReplyList).getCount());
		assertEquals(View.VISIBLE, a.findViewById(R.id.noCommentLayout).getVisibility());
		tap(a, R.id.txtReplyed);
		View answered = shownAnswer(a);
		assertEquals(View.VISIBLE, answered.findViewById(R.id.shoperExplain).getVisibility());

		// opened again, the server lists it among the answered ones
		SManageCommentActivity again = open(productId);
		TestSupport.waitFor(() -> rows(again, R.id.replyedList) != null && rows(again, R.id.replyedList).getCount() == 1
				&& rows(again, R.id.unReplyList) != null);
		assertEquals(0, rows(again, R.id.unReplyList).getCount());
		tap(again, R.id.txtReplyed);
		assertEquals(View.VISIBLE, shownAnswer(again).findViewById(R.id.shoperExplain).getVisibility());
	}

	/** The first answered comment as the screen shows it: a row laid out in the visible list. */
	private static View shownAnswer(SManageCommentActivity a) {
		ListView shown = ((PullToRefreshListView) a.findViewById(R.id.replyedList)).getRefreshableView();
		// A row counts only once the list is shown and has children past its headers; the first
		// such child is the first answered comment.
		TestSupport.waitFor(() -> shown.isShown() && shown.getChildCount() > shown.getHeaderViewsCount());
		return shown.getChildAt(shown.getHeaderViewsCount());
	}

	@Test
	public void aCommentWithoutScoreShowsTheScoreError() throws Exception {
		String productId = product(me, "茶巾", "6.00");
		synchronized (store) {
			// Inserted straight into the store so that score can be null, which the post endpoint
			// is never given here.
			store.table("productReplies").add(Store.map("id", store.nextId(), "userId", me.get("userId"),
					"replyContent", "旧评论", "score", null, "productId", productId, "createTime", System.currentTimeMillis()));
		}
		SManageCommentActivity a = open(productId);
		TestSupport.waitFor(() -> rows(a, R.id.unReplyList) != null && rows(a, R.id.unReplyList).getCount() == 1);
		// Building the row is what reads the score, so the toast appears only after getView; just
		// the "分数异常" part is checked.
		rows(a, R.id.unReplyList).getView(0, null, null);
		assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).contains("分数异常"));
	}

	@Test
	public void failedLoadsNeitherSkipAPageNorStopAnAnswer() throws Exception {
		String productId = product(me, "茶杯", "12.00");
		Map<String, Object> buyer = shop("回头客");
		// 21 comments fill one page of 20 and leave a second page of one.
		for (int i = 1; i <= 21; i++) {
			post("product/replyProduct.json", "userId", Store.str(buyer.get("userId")), "md5", "x",
					"replyContent", "好评" + i, "score", "5", "productId", productId,
					"storeId", Store.str(me.get("storeId")));
		}
		SManageCommentActivity[] a = new SManageCommentActivity[1];
		PullToRefreshListView[] unreplied = new PullToRefreshListView[1];
		// isReplyProduct answers null throughout, so the answered list never loads and a timeout
		// toast appears.
		TestSupport.whileAnswering("product/isReplyProduct.json", null, () -> {
			a[0] = open(productId);
			TestSupport.waitFor(() -> rows(a[0], R.id.unReplyList) != null && rows(a[0], R.id.unReplyList).getCount() == 20);
			waitForToast(string(R.string.timeout));
			// a next page that times out ends the pull, and the next pull asks for it again
			unreplied[0] = (PullToRefreshListView) a[0].findViewById(R.id.unReplyList);
			// Only this pull sees the timeout. The pull after it succeeds, and 21 rows prove page
			// two was asked for again rather than page three.
			TestSupport.whileAnswering("product/notReplyProduct.json", "timeout", () -> pullUp(unreplied[0]));
			pullUp(unreplied[0]);
			TestSupport.waitFor(() -> rows(a[0], R.id.unReplyList).getCount() == 21);
		});
		// The failed and retried pulls both ended their refresh state.
		assertTrue(!unreplied[0].isRefreshing());

		// the answered list never loaded: an answer still moves its comment there
		rows(a[0], R.id.unReplyList).getView(0, null, null).findViewById(R.id.txtReplay).performClick();
		// The comment moves to the answered list even though that list's own load failed.
		type(a[0], R.id.txtSend, "谢谢");
		tap(a[0], R.id.btnSend);
		waitForToast(string(R.string.mc_send_success));
		tap(a[0], R.id.txtReplyed);
		assertEquals(View.VISIBLE, shownAnswer(a[0]).findViewById(R.id.shoperExplain).getVisibility());
	}

	private static void pullUp(PullToRefreshListView list) {
		// Waiting until refreshing ends means callers see the list after the load, whether it
		// succeeded or failed.
		pull(list, PullToRefreshBase.Mode.PULL_FROM_END);
		TestSupport.waitFor(() -> !list.isRefreshing());
	}
}
