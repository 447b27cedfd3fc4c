/*
 * Tests BusinessZoneActivity, the list of dynamics from followed shops, and AddNewDynamic, against
 * the test backend. Each test seeds a followed shop by adding an "attentions" row and posting a
 * dynamic through the server, then opens the screen and waits for the adapter to reach an expected
 * row count. Rows are read by building views straight from the unwrapped adapter, and forward or
 * reply taps open a shared send bar whose text goes out through btnSend. Results are checked in
 * the store's "dynamics" and "dynamicReplies" tables, failures are simulated with
 * TestSupport.whileAnswering, and photo picking fills Bimp.drr before the picker result is
 * delivered.
 */
package com.torviria.weishang.myshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torviria.weishang.R;
import com.torviria.weishang.TestSupport;
import com.torviria.weishang.common.TempFileUtils;
import com.torviria.weishang.common.selectpic.Bimp;
import com.torviria.weishang.myweishop.businesszone.AddNewDynamic;
import com.torviria.weishang.myweishop.businesszone.BusinessZoneActivity;

import weishang.server.Store;

/** J26: the dynamics of followed shops, forwarding, replying, and a new dynamic with a photo. */
@RunWith(RobolectricTestRunner.class)
public class BusinessZoneTest extends MyShopTestBase {

	/**
	 * The PullToRefreshListView wraps the ListView that holds the adapter; getRefreshableView
	 * answers that inner list.
	 */
	private static ListView list(BusinessZoneActivity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.mainList)).getRefreshableView();
	}

	private static ListAdapter rows(BusinessZoneActivity a) {
		ListAdapter adapter = list(a).getAdapter();
		// When the list has headers the adapter is a HeaderViewListAdapter; unwrapping it gives
		// positions of the wrapped adapter without the list's headers.
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	private static View row(BusinessZoneActivity a, int position) {
		// A fresh view is built for each call, so it shows the adapter's current data and carries
		// the click listeners the adapter sets.
		return rows(a).getView(position, null, list(a));
	}

	/** A shop the signed-in user follows, with one dynamic; answers the shop. */
	private Map<String, Object> followedShopWithDynamic(String name, String content) throws Exception {
		Map<String, Object> shop = shop(name);
		synchronized (store) {
			// The follow goes straight into the store under its lock; the dynamic is then posted
			// through the server as the followed shop's user.
			store.table("attentions").add(Store.map("userId", me.get("userId"), "toUserId", shop.get("userId")));
		}
		post("sendDynamicInfo.json", "userId", Store.str(shop.get("userId")), "md5", "x", "content", content);
		return shop;
	}

	private BusinessZoneActivity open(int rows) {
		BusinessZoneActivity a = start(BusinessZoneActivity.class, new Intent());
		// The count includes one row besides the dynamics: a single followed dynamic is opened
		// with open(2), and that dynamic sits at position 1.
		TestSupport.waitFor(() -> rows(a) != null && rows(a).getCount() == rows);
		return a;
	}

	private void send(BusinessZoneActivity a, String text) {
		// The send bar must already be visible, opened by a forward or reply tap, before its text
		// is typed.
		assertEquals(View.VISIBLE, a.findViewById(R.id.sendLatout).getVisibility());
		type(a, R.id.txtSend, text);
		tap(a, R.id.btnSend);
	}

	private static void pull(BusinessZoneActivity a, PullToRefreshBase.Mode mode) {
		pull((PullToRefreshListView) a.findViewById(R.id.mainList), mode);
	}

	/** AddNewDynamic with these album pictures picked in one go. */
	private static AddNewDynamic pickedOnNewDynamic(String... paths) {
		AddNewDynamic add = start(AddNewDynamic.class, new Intent());
		// Cell 0 of the still empty grid is the add cell; item 1 of its dialog starts the album
		// picker.
		tapRow((GridView) add.findViewById(R.id.pictureGridView), 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent picker = waitForStart(add);
		for (String path : paths) {
			Bimp.drr.add(path);
		}
		shadowOf(add).receiveResult(picker, Activity.RESULT_OK, new Intent());
		return add;
	}

	private List<Map<String, Object>> rowsOf(String table, String key, Object value) {
		synchronized (store) {
			return store.where(table, r -> Store.str(value).equals(Store.str(r.get(key))));
		}
	}

	@Test
	public void listsFollowedDynamicsForwardsAndReplies() throws Exception {
		Map<String, Object> shop = followedShopWithDynamic("瓷器坊", "新品青花上架");
		// A dynamic from a shop the user does not follow must not be listed, so two rows are
		// expected, not three.
		post("sendDynamicInfo.json", "userId", Store.str(shop("陌生店").get("userId")), "md5", "x", "content", "不相干");
		BusinessZoneActivity a = open(2);
		assertEquals("新品青花上架", text(row(a, 1), R.id.txtContent));
		assertEquals("瓷器坊", text(row(a, 1), R.id.txtIssueName));
		String dynamicId = rowsOf("dynamics", "content", "新品青花上架").get(0).get("id").toString();

		// Forwarding switches the send button to the forward caption; once sent, it stores a
		// dynamic whose forwardId names the original.
		row(a, 1).findViewById(R.id.txtForward).performClick();
		assertEquals(string(R.string.bz_btn_forward), ((Button) a.findViewById(R.id.btnSend)).getText().toString());
		send(a, "值得一看");
		waitForToast(string(R.string.bz_send_successful));
		Map<String, Object> forward = rowsOf("dynamics", "content", "值得一看").get(0);
		assertEquals(dynamicId, Store.str(forward.get("forwardId")));
		// The forward now sits at row 1 and shows the original's text, which moves the original to
		// row 2.
		assertEquals("新品青花上架", text(row(a, 1), R.id.txtForWardContent));

		row(a, 2).findViewById(R.id.txtComent_re).performClick();
		send(a, "多少钱一套");
		TestSupport.waitFor(() -> rowsOf("dynamicReplies", "content", "多少钱一套").size() == 1);
		Map<String, Object> reply = rowsOf("dynamicReplies", "content", "多少钱一套").get(0);
		// A reply to the original must be addressed to its shop's user and carry the dynamic's id.
		assertEquals(Store.str(shop.get("userId")), reply.get("toUserId"));
		assertEquals(dynamicId, Store.str(reply.get("dynamicId")));
		// The next step answers this reply and expects its id as parentId, so the test waits until
		// the adapter's reply has the id the server gave it.
		TestSupport.waitFor(() -> rows(a).getItem(2) != null && ((com.torviria.weishang.bean.UserDynamicDto) rows(a)
				.getItem(2)).getReplys().get(0).getId() != null);

		// answering that reply names its author
		((LinearLayout) row(a, 2).findViewById(R.id.commentLayout)).getChildAt(0).performClick();
		send(a, "包邮吗");
		TestSupport.waitFor(() -> rowsOf("dynamicReplies", "content", "包邮吗").size() == 1);
		assertEquals(Store.str(reply.get("id")), rowsOf("dynamicReplies", "content", "包邮吗").get(0).get("parentId"));

		// pulled down, the list comes from the server again
		((PullToRefreshListView) a.findViewById(R.id.mainList)).setRefreshing(false);
		// After the refresh the list holds three rows, and the original's comment layout has both
		// replies; the second names the signed-in shop, "茶具店", as the one answering.
		TestSupport.waitFor(() -> rows(a).getCount() == 3 && ((LinearLayout) row(a, 2).findViewById(R.id.commentLayout)).getChildCount() == 2);
		String second = ((TextView) ((LinearLayout) row(a, 2).findViewById(R.id.commentLayout)).getChildAt(1)).getText().toString();
		assertTrue(second, second.contains("回复 茶具店") && second.contains("包邮吗"));
	}

	@Test
	public void newDynamicWithPhotoShowsOnTop() throws Exception {
		followedShopWithDynamic("木器行", "红木家具");
		BusinessZoneActivity zone = open(2);
		tap(zone, R.id.imgAddNew);
		Intent open = waitForStart(zone);
		AddNewDynamic add = (AddNewDynamic) start(open);

		GridView grid = (GridView) add.findViewById(R.id.pictureGridView);
		tapRow(grid, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent picker = waitForStart(add);
		Bimp.drr.add(picture("d1.jpg", 0x556677));
		shadowOf(add).receiveResult(picker, Activity.RESULT_OK, new Intent());
		// One compressed file must exist before the dynamic is issued.
		TestSupport.waitFor(() -> TempFileUtils.getRarPath().size() == 1);
		type(add, R.id.txtContent, "今日到货");
		tap(add, R.id.txtIssue);
		TestSupport.waitFor(add::isFinishing);
		Map<String, Object> posted = rowsOf("dynamics", "content", "今日到货").get(0);
		assertTrue(Store.str(posted.get("images")).startsWith("upload/"));

		// The add screen's result code and intent are handed to the zone by hand; the zone must
		// then show the new dynamic at row 1 without reloading, giving three rows.
		shadowOf(zone).receiveResult(open, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		assertEquals(3, rows(zone).getCount());
		assertEquals("今日到货", text(row(zone, 1), R.id.txtContent));
	}

	@Test
	public void aFailedPullDownKeepsRowsAndLateAnswersLand() throws Exception {
		followedShopWithDynamic("竹器铺", "竹篮新到");
		BusinessZoneActivity a = open(2);
		row(a, 1).findViewById(R.id.txtForward).performClick();
		send(a, "转给朋友");
		// pulled down before the forward is answered, and the list does not come
		TestSupport.whileAnswering("queryAttentionDynamicByUserId.json", null, () -> {
			pull(a, PullToRefreshBase.Mode.PULL_FROM_START);
			waitForToast(string(R.string.timeout));
		});
		// The forward's success toast must still appear even though the refresh that followed it
		// failed.
		assertTrue(ShadowToast.showedToast(string(R.string.bz_send_successful)));
		// the rows still shown can be forwarded and answered
		assertEquals(3, rows(a).getCount());
		row(a, 2).findViewById(R.id.txtForward).performClick();
		send(a, "再转一次");
		row(a, 3).findViewById(R.id.txtComent_re).performClick();
		send(a, "还有货吗");
		TestSupport.waitFor(() -> rowsOf("dynamics", "content", "再转一次").size() == 1
				&& rowsOf("dynamicReplies", "content", "还有货吗").size() == 1);
	}

	@Test
	public void aPageThatFailedToLoadComesWithTheNextPullUp() throws Exception {
		Map<String, Object> shop = followedShopWithDynamic("纸品店", "宣纸 0");
		// Twenty-one dynamics are posted, but open waits for 21 rows, twenty dynamics plus the
		// extra row, so the first page holds twenty; the failed pull-up must not skip a page, and
		// the next pull-up brings the twenty-first, giving 22 rows.
		for (int i = 1; i <= 20; i++) {
			post("sendDynamicInfo.json", "userId", Store.str(shop.get("userId")), "md5", "x", "content", "宣纸 " + i);
		}
		BusinessZoneActivity a = open(21);
		TestSupport.whileAnswering("queryAttentionDynamicByUserId.json", null, () -> {
			pull(a, PullToRefreshBase.Mode.PULL_FROM_END);
			waitForToast(string(R.string.timeout));
		});
		pull(a, PullToRefreshBase.Mode.PULL_FROM_END);
		TestSupport.waitFor(() -> rows(a).getCount() == 22);
	}

	@Test
	public void aRefusedPostCanBeIssuedAgain() throws Exception {
		AddNewDynamic add = pickedOnNewDynamic(picture("e1.jpg", 0x778899));
		TestSupport.waitFor(() -> TempFileUtils.getRarPath().size() == 1);
		type(add, R.id.txtContent, "周末特价");
		// The server answers a failed status with a message; the screen shows the message and
		// stays open, so the second tap posts once, with the single uploaded image.
		TestSupport.whileAnswering("sendDynamicInfo.json", "{\"status\":\"failed\",\"message\":\"发布失败\"}", () -> {
			tap(add, R.id.txtIssue);
			waitForToast("发布失败");
		});
		tap(add, R.id.txtIssue);
		TestSupport.waitFor(add::isFinishing);
		String images = Store.str(rowsOf("dynamics", "content", "周末特价").get(0).get("images"));
		assertTrue(images, images.startsWith("upload/") && !images.contains(","));
	}

	@Test
	public void unreadableAndDeletedPhotosLeaveTheRestToPost() throws Exception {
		// the last picture was removed from the phone after it was picked
		File gone = new File(picture("f0.jpg", 0));
		gone.delete();
		// Six paths: five readable pictures and the deleted file last.
		String[] photos = new String[6];
		for (int i = 0; i < 5; i++) {
			photos[i] = picture("f" + (i + 1) + ".jpg", 0x101010 * (i + 1));
		}
		photos[5] = gone.getPath();
		AddNewDynamic add = pickedOnNewDynamic(photos);
		// the fifth photo is deleted while the ones before it are still being compressed
		GridView grid = (GridView) add.findViewById(R.id.pictureGridView);
		grid.getAdapter().getView(4, null, grid).findViewById(R.id.imgDelete).performClick();
		waitForToast("图片压缩失败");
		// f1 to f4 are compressed; f5 was deleted and f0 cannot be read, so four files remain.
		assertEquals(4, TempFileUtils.getRarPath().size());
		// After the first delete, the missing picture moved up from position 5 to 4; deleting it
		// leaves the four compressed photos to post.
		grid.getAdapter().getView(4, null, grid).findViewById(R.id.imgDelete).performClick();
		type(add, R.id.txtContent, "四张图");
		tap(add, R.id.txtIssue);
		TestSupport.waitFor(add::isFinishing);
		assertEquals(4, Store.str(rowsOf("dynamics", "content", "四张图").get(0).get("images")).split(",").length);
	}
}
