/*
 * Covers the photo path of the add-post screen. openPicker taps the grid's last tile and the
 * dialog's second item, photo writes small JPEG files into the cache directory, and their paths
 * are put into Bimp.drr before the picker's result is delivered. The test then publishes once
 * while createPosts fails and again normally, polling the screen's private photoUpdateList while
 * holding the server store, so it can see the moment uploads are back but the post is not yet
 * published. Finally the stored post is compared with what queryByPostsId answers. NATIVE graphics
 * mode lets Bitmap encode real JPEG bytes.
 */
package com.torviria.weishang.forum;

import static com.torviria.weishang.TestSupport.addUser;
import static com.torviria.weishang.TestSupport.server;
import static com.torviria.weishang.TestSupport.signIn;
import static com.torviria.weishang.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.torviria.weishang.R;
import com.torviria.weishang.ScreenTestBase;
import com.torviria.weishang.TestSupport;
import com.torviria.weishang.common.selectpic.Bimp;
import com.torviria.weishang.common.selectpic.SelectPicActivity;
import com.torviria.weishang.communion.AddPostedInvitationActivity;
import com.torviria.weishang.net.HttpUtil;

import org.json.JSONObject;

import weishang.server.Store;

/**
 * A post's photos: the picker offers only what is left of the three, the photos are uploaded
 * apart and come back at the end of the post's text, the progress dialog stays up until the
 * post is published, and a publish tapped again after a failure goes through.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostPhotosTest {

	@Before
	public void setUp() {
		server();
		signIn(addUser("13900000330", "123456", "晒图用户"));
	}

	/**
	 * A 64 by 48 image at JPEG quality 90; try-with-resources closes the stream before the path is
	 * returned, so the file is complete when read.
	 */
	private static String photo(String name) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file.getPath();
	}

	/** Taps the add tile and picks "from the album"; answers the picker's intent. */
	private static Intent openPicker(AddPostedInvitationActivity adding) {
		GridView grid = (GridView) adding.findViewById(R.id.add_post_img_gv);
		// The add tile is always the grid's last cell, after any chosen photos.
		ScreenTestBase.tapRow(grid, grid.getAdapter().getCount() - 1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
		// Item index 1 is the dialog's second entry, the album choice.
		shadow.clickOnItem(1);
		Intent picker = shadowOf(adding).getNextStartedActivity();
		assertEquals(SelectPicActivity.class.getName(), picker.getComponent().getClassName());
		return picker;
	}

	@Test
	public void photosTravelApartAndTheDialogStaysUntilPublished() throws Exception {
		AddPostedInvitationActivity adding = Robolectric.buildActivity(AddPostedInvitationActivity.class,
				new Intent().putExtra("modelId", "3")).setup().get();
		Intent picker = openPicker(adding);
		Bimp.drr.add(photo("p330a.jpg"));
		Bimp.drr.add(photo("p330b.jpg"));
		// The paths go into the static Bimp.drr first, so the screen finds the chosen photos there
		// when RESULT_OK arrives with no data.
		shadowOf(adding).receiveResult(picker, Activity.RESULT_OK, null);
		GridView grid = (GridView) adding.findViewById(R.id.add_post_img_gv);
		// Two photos plus the add tile make three cells.
		assertEquals(3, grid.getAdapter().getCount());

		// two chosen of three: the picker may add one more
		SelectPicActivity pick = Robolectric.buildActivity(SelectPicActivity.class, openPicker(adding)).setup().get();
		// The label reads zero chosen of one allowed: three photos at most, minus the two already
		// in Bimp.drr.
		assertEquals("完成(0/1)", ((TextView) pick.findViewById(R.id.bt)).getText().toString());
		// Closing the picker without choosing leaves the two photos as they were.
		pick.finish();

		((EditText) adding.findViewById(R.id.add_posted_title_edt)).setText("样品实拍330");
		((EditText) adding.findViewById(R.id.posted_content_edt)).setText("两张实拍图");
		// a publish that fails after the uploads, then tapped again
		TestSupport.whileAnswering("forum/createPosts.json", null, () -> {
			adding.findViewById(R.id.publish_posted_tv).performClick();
			// The uploads go through but createPosts fails, which shows the timeout string as a
			// toast.
			ScreenTestBase.waitForToast(ScreenTestBase.string(R.string.timeout));
		});
		adding.findViewById(R.id.publish_posted_tv).performClick();
		// The latest dialog is the progress dialog opened by this second tap.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		Field uploaded = AddPostedInvitationActivity.class.getDeclaredField("photoUpdateList");
		uploaded.setAccessible(true);
		Store store = server().store;
		// Polling stops after 20 seconds even if the uploads never come back.
		long end = System.currentTimeMillis() + 20000;
		// photoUpdateList is private, so it is read by reflection; it stays empty until the
		// uploads return.
		while (((List<?>) uploaded.get(adding)).isEmpty() && System.currentTimeMillis() < end) {
			// Sleeping outside the lock lets the server answer the uploads.
			Thread.sleep(20);
			// while the store is held, the server answers nothing, so the post cannot be published
			synchronized (store) {
				// Idling the main looper inside the lock runs every queued callback, including any
				// that would close the dialog, while createPosts cannot yet be answered.
				shadowOf(Looper.getMainLooper()).idle();
				if (!((List<?>) uploaded.get(adding)).isEmpty()) {
					assertTrue("dialog closed while uploading", progress.isShowing());
				}
			}
		}
		// Once the loop ends the lock is free, so the publish completes and the screen finishes,
		// dismissing the dialog.
		waitFor(adding::isFinishing);
		assertTrue(!progress.isShowing());

		Map<String, Object> post = Forum.rows("posts", p -> "样品实拍330".equals(p.get("postsTitle"))).get(0);
		// The two uploaded paths are stored as one comma-separated value.
		String[] images = ((String) post.get("images")).split(",");
		assertEquals(2, images.length);
		assertEquals("两张实拍图", post.get("postsContent"));
		// The stored text holds no images, while the query answer appends the paths, e.g. the text
		// followed by "$images{" + the comma-separated paths + "}".
		assertEquals("两张实拍图$images{" + post.get("images") + "}", readContent((String) post.get("id")));
	}

	/** The post's text as forum/queryByPostsId.json answers it. */
	private static String readContent(String id) throws Exception {
		// Asks through the app's own HttpUtil for page 1 with a page size of 1, then reads
		// data.postsContent.
		String json = HttpUtil.getRequest(HttpUtil.Host + "forum/queryByPostsId.json?postsId=" + id + "&currPage=1&pageSize=1");
		return new JSONObject(json).getJSONObject("data").getString("postsContent");
	}
}
