/*
 * Drives the whole add-comment path end to end. It opens a product's empty comment list and starts
 * the add screen from it. There it fills in a score, text and an emoticon, picks two photos
 * through the gallery screen, and submits. Each screen is built by hand from the intent the
 * previous one started, and results are passed back with receiveResult, so the steps must follow
 * the real hand-offs between screens. The saved row and the product's counters are then read
 * straight from the server's store, and the list screen is checked after it gets the add screen's
 * result.
 */
package com.torviria.weishang.shop;

import static com.torviria.weishang.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torviria.weishang.MediaProviderStandIn;
import com.torviria.weishang.R;
import com.torviria.weishang.common.selectpic.SelectPicActivity;
import com.torviria.weishang.myweishop.AddMCommentActivity;
import com.torviria.weishang.myweishop.MaterialCommentActivity;

import weishang.server.Store;

/**
 * J16: a comment with a score, text with an emoticon and two photos from the gallery picker is
 * uploaded photo by photo, kept with the product's new count and mean score, and heads the list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddCommentTest extends ShopTestBase {

	/**
	 * Writes a 64x48 JPEG at quality 90 into the app's cache directory and answers its path, so
	 * the picker has real image files to list and decode.
	 */
	private static String photo(String name) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file.getPath();
	}

	@Test
	public void addsACommentWithScoreEmoticonAndPhotos() throws Exception {
		Map<String, Object> owner = owner("阿珍");
		String id = product(owner, "棉麻长裙", "88.00");
		Activity comments = Robolectric.buildActivity(MaterialCommentActivity.class,
				new Intent().putExtra("id", id).putExtra("storeId", Store.str(owner.get("storeId")))).setup().get();
		// The new product has no comments, so the empty layout turning visible marks the end of
		// the first load; opening the add screen before that could race with it.
		waitFor(() -> comments.findViewById(R.id.noCommentLayout).getVisibility() == View.VISIBLE);
		comments.findViewById(R.id.imgAddNew).performClick();
		Intent add = started(comments);
		AddMCommentActivity adding = Robolectric.buildActivity(AddMCommentActivity.class, add).setup().get();

		// Submitting with no text must be refused with a toast before anything is sent.
		adding.findViewById(R.id.txtComplete).performClick();
		assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());

		adding.findViewById(R.id.imgStar4).performClick();
		EditText input = (EditText) adding.findViewById(R.id.txtInputComment);
		input.setText("质量很好!");
		input.setSelection(input.length());
		input.performClick();
		adding.findViewById(R.id.faceLayout).performClick();
		PopupWindow faces = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(faces.isShowing());
		// The back key on the emoticon panel deletes one character before the cursor, which sits
		// at the end, so "质量很好!" loses its "!". The emoticon picked next is appended, giving the
		// text asserted below.
		faces.getContentView().findViewById(R.id.imgBack).performClick();
		ViewPager pages = (ViewPager) faces.getContentView().findViewById(R.id.emoticons_pager);
		// Builds the first page through the pager's adapter, so its cells can be clicked without
		// the pager laying it out.
		GridView firstPage = (GridView) pages.getAdapter().instantiateItem((View) pages, 0);
		cell(firstPage, 1).findViewById(R.id.item).performClick();
		assertEquals("质量很好[撇嘴]", input.getText().toString());

		// The two files registered here are what the gallery screen has to offer once it is built
		// below.
		MediaProviderStandIn media = MediaProviderStandIn.install();
		media.pictures.add(photo("c1.jpg"));
		media.pictures.add(photo("c2.jpg"));
		GridView grid = (GridView) adding.findViewById(R.id.pictureGridView);
		grid.performItemClick(cell(grid, 0), 0, 0);
		// Item 1 of the menu opened from the first grid cell starts the gallery picker, as the
		// next assertion checks.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
		Intent pick = started(adding);
		assertEquals(SelectPicActivity.class.getName(), pick.getComponent().getClassName());
		SelectPicActivity picker = Robolectric.buildActivity(SelectPicActivity.class, pick).setup().get();
		GridView gallery = (GridView) picker.findViewById(R.id.gridview);
		gallery.performItemClick(cell(gallery, 0), 0, 0);
		gallery.performItemClick(cell(gallery, 1), 1, 1);
		// The button counts picks against a limit of three, so two chosen cells give "完成(2/3)".
		assertEquals("完成(2/3)", text(picker.getWindow().getDecorView(), R.id.bt));
		picker.findViewById(R.id.bt).performClick();
		assertTrue(picker.isFinishing());
		// The result carries no data intent, so the add screen gets the picked paths by some route
		// other than the result. The grid then holds three cells: the two photos and one more.
		shadowOf(adding).receiveResult(pick, Activity.RESULT_OK, null);
		assertEquals(3, grid.getAdapter().getCount());

		adding.findViewById(R.id.txtComplete).performClick();
		// The test relies on the send being done once the screen finishes, so that the store reads
		// below see the saved row.
		waitFor(adding::isFinishing);
		Map<String, Object> saved = row("productReplies", "productId", id);
		assertEquals("4", saved.get("score"));
		assertEquals("质量很好[撇嘴]", saved.get("replyContent"));
		// The two uploaded photos are kept as one comma-joined string of paths.
		assertEquals(2, Store.str(saved.get("replyImages")).split(",").length);
		// One comment scored 4 gives a count of 1 and a mean of 4.0.
		assertEquals("1", Store.str(row("products", "id", id).get("replyCount")));
		assertEquals("4.0", Store.str(row("products", "id", id).get("score")));

		// Hands the add screen's own result code and intent back to the list screen, which then
		// shows the list with the new comment at the top.
		shadowOf(comments).receiveResult(add, shadowOf(adding).getResultCode(), shadowOf(adding).getResultIntent());
		ListView list = ((PullToRefreshListView) comments.findViewById(R.id.commentList)).getRefreshableView();
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals("质量很好[撇嘴]", text(cell(list, 0), R.id.txtComment));
	}
}
