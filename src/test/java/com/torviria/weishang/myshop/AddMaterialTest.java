/*
 * Drives AddMaterialActivity under Robolectric against the test backend and checks the product row
 * the server stores after a release. Photos come in through a simulated album pick (pickPhotos) or
 * a simulated camera result, and tapping a grid row makes that photo the cover. fillForm then
 * types the fields and walks the type menus, and release taps the publish button, follows the
 * started AddMCompleteActivity intent and reads the stored row by the "id" extra it carries. The
 * other tests pass an existing product in as a serialized BaoBeiInfo for editing, make compression
 * or upload fail, or leave the form incomplete. Several steps wait for TempFileUtils.getRarPath()
 * to grow, which these tests use as the count of photos already compressed.
 */
package com.torviria.weishang.myshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.GridView;

import com.torviria.weishang.MediaProviderStandIn;
import com.torviria.weishang.R;
import com.torviria.weishang.TestSupport;
import com.torviria.weishang.bean.BaoBeiInfo;
import com.torviria.weishang.bean.ProductType;
import com.torviria.weishang.common.TempFileUtils;
import com.torviria.weishang.common.selectpic.Bimp;
import com.torviria.weishang.myweishop.AddMCompleteActivity;
import com.torviria.weishang.myweishop.AddMaterialActivity;
import com.torviria.weishang.myweishop.MaterialDetailActivity;
import com.torviria.weishang.net.HttpUtil;

import weishang.server.Store;

/** J19: a new product with photos from the album or the camera, a cover, a type and its fields; editing one; the form's checks. */
@RunWith(RobolectricTestRunner.class)
public class AddMaterialTest extends MyShopTestBase {

	/**
	 * Types every field a release needs and picks a type with the first entry at each of three
	 * menu levels; the returned ProductType lets callers compare its id with the stored
	 * productClassId.
	 */
	private ProductType fillForm(ActivityController<AddMaterialActivity> c) {
		AddMaterialActivity a = c.get();
		type(a, R.id.txtInputName, "青花瓷杯");
		type(a, R.id.txtInputPrice, "12.50");
		type(a, R.id.txtInputNum, "20");
		type(a, R.id.txtInputDescription, "景德镇手绘");
		// 女装 -> 连衣裙 -> 雪纺连衣裙: a class with children opens them, one without is handed back
		ProductType type = pickType(c, 0, 0, 0);
		assertEquals("雪纺连衣裙", type.getProductClassName());
		// The chosen leaf name must also show in the type field, which is read through the decor
		// view because the text helper searches a view tree.
		assertEquals("雪纺连衣裙", text(a.getWindow().getDecorView(), R.id.txtInputType));
		return type;
	}

	/**
	 * Taps release and requires the next started activity to be AddMCompleteActivity; the row
	 * lookup depends on the "id" extra of that intent, so the product is read back exactly as the
	 * completion screen would see it.
	 */
	private Map<String, Object> release(AddMaterialActivity a) {
		tap(a, R.id.imgRelease);
		Intent done = waitForStart(a);
		assertEquals(AddMCompleteActivity.class.getName(), done.getComponent().getClassName());
		return row("products", "id", done.getStringExtra("id"));
	}

	@Test
	public void createsProductWithPhotosAndCover() throws Exception {
		ActivityController<AddMaterialActivity> c = Robolectric.buildActivity(AddMaterialActivity.class, new Intent()).setup();
		AddMaterialActivity a = c.get();
		pickPhotos(a, picture("a1.jpg", 0x336699), picture("a2.jpg", 0x993366), picture("a3.jpg", 0x669933));
		GridView grid = (GridView) a.findViewById(R.id.pictureGridView);
		// the last photo is made the cover and deleted: the photo before it becomes the cover
		tapRow(grid, 2);
		// The delete button comes from a fresh view for position 2, so it removes the third photo,
		// the one just made the cover; a1 and a2 remain, which is why two images are expected
		// below.
		grid.getAdapter().getView(2, null, grid).findViewById(R.id.imgDelete).performClick();
		ProductType type = fillForm(c);
		Map<String, Object> p = release(a);
		assertEquals("青花瓷杯", p.get("productName"));
		assertEquals(type.getId(), p.get("productClassId"));
		assertEquals("20", p.get("startCount"));
		assertEquals(Store.str(me.get("storeId")), p.get("storeId"));
		// The price is compared by prefix so that both "12.5" and "12.50" in the stored row pass.
		assertTrue(Store.str(p.get("productPrice")).startsWith("12.5"));
		String[] images = Store.str(p.get("productImages")).split(",");
		assertEquals(2, images.length);
		// With the cover deleted, the cover falls back to the photo before it, a2, which is index
		// 1 of the two stored images.
		assertEquals(images[1], p.get("facadeImage"));

		// The completion screen is started on its own with the stored id to check that its preview
		// entry opens MaterialDetailActivity for that same product.
		AddMCompleteActivity done = start(AddMCompleteActivity.class, new Intent().putExtra("id", Store.str(p.get("id"))));
		tap(done, R.id.previewLayout);
		Intent detail = waitForStart(done);
		assertEquals(MaterialDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(p.get("id"), detail.getStringExtra("id"));
	}

	@Test
	public void coverStaysOnTheChosenPhotoWhenMorePhotosAreAdded() throws Exception {
		ActivityController<AddMaterialActivity> c = Robolectric.buildActivity(AddMaterialActivity.class, new Intent()).setup();
		AddMaterialActivity a = c.get();
		pickPhotos(a, picture("b1.jpg", 0x112233), picture("b2.jpg", 0x445566));
		// Row 1, the second photo, becomes the cover before two more are appended; the stored
		// cover must still be index 1 of four images, so appending photos must not move it.
		tapRow((GridView) a.findViewById(R.id.pictureGridView), 1);
		pickPhotos(a, picture("b3.jpg", 0x778899), picture("b4.jpg", 0xaabbcc));
		fillForm(c);
		Map<String, Object> p = release(a);
		String[] images = Store.str(p.get("productImages")).split(",");
		assertEquals(4, images.length);
		assertEquals(images[1], p.get("facadeImage"));
	}

	@Test
	public void cameraPhotoIsAddedAndUploadedAndTheCoverStays() throws Exception {
		// The camera path needs mounted external storage, and the installed media object turns the
		// Uri the activity passes as EXTRA_OUTPUT into a file the test can write.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MediaProviderStandIn media = MediaProviderStandIn.install();
		ActivityController<AddMaterialActivity> c = Robolectric.buildActivity(AddMaterialActivity.class, new Intent()).setup();
		AddMaterialActivity a = c.get();
		GridView grid = (GridView) a.findViewById(R.id.pictureGridView);
		pickPhotos(a, picture("c1.jpg", 0x112233), picture("c2.jpg", 0x445566));
		tapRow(grid, 1);
		// The last grid cell is the add cell; its dialog starts the camera from item 0 and the
		// album picker from item 1, as the next test uses.
		tapRow(grid, grid.getAdapter().getCount() - 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = waitForStart(a);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// the camera app writes its JPEG where EXTRA_OUTPUT points and answers RESULT_OK
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.copy(Paths.get(picture("shot.jpg", 0x446688)), media.file(output).toPath(), StandardCopyOption.REPLACE_EXISTING);
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent());
		// Three compressed files are expected: the two album photos plus the camera shot.
		TestSupport.waitFor(() -> TempFileUtils.getRarPath().size() == 3);
		fillForm(c);
		Map<String, Object> p = release(a);
		String[] images = Store.str(p.get("productImages")).split(",");
		assertEquals(images[1], p.get("facadeImage"));
		// images[2] is the camera shot because it was added after the two album photos; it is
		// fetched back from HttpUtil.imgHost to check which file was uploaded.
		try (InputStream in = new URL(HttpUtil.imgHost + images[2]).openStream()) {
			assertEquals(64, ImageIO.read(in).getWidth()); // the 64x48 shot, not the empty file before it
		}
	}

	@Test
	public void anUnreadablePhotoOrAFailedUploadIsReportedAndTheReleaseStillWorks() throws Exception {
		ActivityController<AddMaterialActivity> c = Robolectric.buildActivity(AddMaterialActivity.class, new Intent()).setup();
		AddMaterialActivity a = c.get();
		GridView grid = (GridView) a.findViewById(R.id.pictureGridView);
		String good = picture("e1.jpg", 0x336699);
		// a photo the album still listed but that was deleted before it was picked
		File gone = new File(picture("e0.jpg", 0x993366));
		gone.delete();
		tapRow(grid, grid.getAdapter().getCount() - 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent picker = waitForStart(a);
		// The two paths are put in Bimp.drr before the picker result is delivered, so the activity
		// takes them as the album selection, the deleted file first.
		Bimp.drr.add(gone.getAbsolutePath());
		Bimp.drr.add(good);
		shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent());
		// the missing photo is reported and the next one is still compressed
		waitForToast("图片压缩失败");
		// Only e1 can be compressed, so the list holds a single entry.
		TestSupport.waitFor(() -> TempFileUtils.getRarPath().size() == 1);
		// Deleting row 0 before release leaves a single image, which the last assertion checks in
		// the stored row.
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.imgDelete).performClick();
		fillForm(c);
		// While createResource.json gets no answer, the release must end in the timeout toast and
		// the progress dialog must be closed, so the button can be used again.
		TestSupport.whileAnswering("createResource.json", null, () -> {
			tap(a, R.id.imgRelease);
			waitForToast(string(R.string.timeout));
		});
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The second release, with the server answering normally, must succeed with the photo
		// left.
		Map<String, Object> p = release(a);
		assertEquals(1, Store.str(p.get("productImages")).split(",").length);
	}

	@Test
	public void editingSendsTheChangesAndReturnsTheProduct() throws Exception {
		// The product is first created through the server so its row exists; JsonProduct then
		// builds the same values as the BaoBeiInfo the edit screen receives.
		JsonProduct old = new JsonProduct(post("product/createProduct.json", "userId", Store.str(me.get("userId")),
				"facadeImage", "upload/s2.jpg", "productImages", "upload/s1.jpg,upload/s2.jpg", "productName", "旧名",
				"productPrice", "30.00", "startCount", "5", "productDesc", "旧描述", "productClassId", productClass(0, 0, 0),
				"storeId", Store.str(me.get("storeId")), "isTop", "F", "isRecommend", "F", "isPreferential", "F")
				.getJSONObject("product").getString("id"));
		Bundle bundle = new Bundle();
		bundle.putSerializable("baoBeiInfo", old.info);
		// Passing "baoBeiInfo" puts the screen in edit mode, seen from its title and the prefilled
		// name.
		AddMaterialActivity a = start(AddMaterialActivity.class, new Intent().putExtras(bundle));
		assertEquals(string(R.string.my_editmaterial), text(a.getWindow().getDecorView(), R.id.txtTitle));
		assertEquals("旧名", text(a.getWindow().getDecorView(), R.id.txtInputName));
		type(a, R.id.txtInputName, "新名");
		tap(a, R.id.imgRelease);
		// An edit does not start AddMCompleteActivity; the activity finishes and returns the
		// updated BaoBeiInfo as its result.
		TestSupport.waitFor(a::isFinishing);
		Map<String, Object> p = row("products", "id", old.info.getId());
		assertEquals("新名", p.get("productName"));
		// Images and cover were not touched, so they must be stored exactly as created.
		assertEquals("upload/s2.jpg", p.get("facadeImage"));
		assertEquals("upload/s1.jpg,upload/s2.jpg", p.get("productImages"));
		BaoBeiInfo back = (BaoBeiInfo) shadowOf(a).getResultIntent().getSerializableExtra("baoBeiInfo");
		assertEquals("新名", back.getProductName());
	}

	@Test
	public void incompleteFormIsRefused() {
		AddMaterialActivity a = start(AddMaterialActivity.class, new Intent());
		type(a, R.id.txtInputName, "只有名字");
		EditText price = (EditText) a.findViewById(R.id.txtInputPrice);
		assertTrue(price.requestFocus());
		// A price of a single dot with description, count and type empty must be refused with the
		// hint toast.
		type(a, R.id.txtInputPrice, ".");
		tap(a, R.id.imgRelease);
		waitForToast(string(R.string.my_materialinfo_hint));
		// the lone dot reads as zero, and the price can still be corrected
		assertEquals("0.00", price.getText().toString());
		assertTrue(price.requestFocus());
		// The store is read under its lock, as every store access in these tests is; no product
		// with that name may have been created.
		synchronized (store) {
			assertEquals(0, store.where("products", p -> "只有名字".equals(p.get("productName"))).size());
		}
	}

	/** A product as ShopManageActivity hands it to the edit screen. */
	private static class JsonProduct {
		/**
		 * The BaoBeiInfo handed to the edit screen; its values mirror those posted in the test so
		 * that changes can be compared with the stored row.
		 */
		final BaoBeiInfo info = new BaoBeiInfo();

		JsonProduct(String id) {
			info.setId(id);
			info.setProductName("旧名");
			info.setProductPrice("30.00");
			info.setStartCount("5");
			info.setProductDesc("旧描述");
			info.setProductImages("upload/s1.jpg,upload/s2.jpg");
			info.setFacadeImage("upload/s2.jpg");
			info.setProductClassId(productClass(0, 0, 0));
			info.setProductClassTypeNames("雪纺连衣裙");
			info.setIsTop("F");
			info.setIsRecommend("F");
			info.setIsPreferential("F");
		}
	}
}
