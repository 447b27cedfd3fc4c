/*
 * Walks a new user through the shop profile screen that registering leads to. The user picks a
 * head image from the gallery and crops it, chooses a city and two sub-classes as main materials,
 * and fills the name, weixing and email fields. A refused save keeps the screen, and the next save
 * reaches the main screen. The stored row, the uploaded image and a first forum post are then
 * checked on the server. Two smaller tests cover how the sub-class screen answers each caller, and
 * the city list's letter heads, side bar and name filter.
 */
package com.torviria.weishang.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torviria.weishang.R;
import com.torviria.weishang.TestSupport;
import com.torviria.weishang.bean.CityInfo;
import com.torviria.weishang.bean.ProductType;
import com.torviria.weishang.bean.SerializableMap;
import com.torviria.weishang.bean.UserInfo;
import com.torviria.weishang.communion.AddPostedInvitationActivity;
import com.torviria.weishang.communion.CommunionIndexActivity;
import com.torviria.weishang.login.MainMaterialActivity;
import com.torviria.weishang.login.MainMaterialDetailActivity;
import com.torviria.weishang.login.PlaceCityActivity;
import com.torviria.weishang.login.RegisterAcitivity;
import com.torviria.weishang.login.RegisterShopAcitivity;
import com.torviria.weishang.main.MainActivity;
import com.torviria.weishang.myweishop.AddMaterialActivity;
import com.torviria.weishang.net.HttpUtil;

/** J5: completing the shop profile: head image, city, main materials, then the save. */
@RunWith(RobolectricTestRunner.class)
public class ShopProfileTest extends AccountTestBase {

	@Test
	public void completedProfileIsSavedAndLeadsToMain() throws Exception {
		// a new user, as RegisterAcitivity leaves the app: signed in with what registering answers
		String phone = phone();
		RegisterAcitivity register = start(RegisterAcitivity.class, null);
		register(register, phone);
		// Built with a controller rather than start, so that newIntent can later be delivered to
		// this same screen.
		ActivityController<RegisterShopAcitivity> controller =
				Robolectric.buildActivity(RegisterShopAcitivity.class, waitForStart(register)).setup();
		RegisterShopAcitivity shop = controller.get();

		// head image: from the gallery, then cropped
		tap(shop, R.id.imgHead);
		// Item 1, the second entry of the picture dialog, is the gallery.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		IntentForResult pick = nextForResult(shop);
		// The gallery answers with a content URI; on receiving it the screen asks for a crop,
		// which is the next result request.
		shadowOf(shop).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		IntentForResult crop = nextForResult(shop);
		Bitmap head = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
		head.eraseColor(Color.RED);
		// The crop answers with the bitmap itself in the data extra, here an 80 by 80 red square.
		shadowOf(shop).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", head));

		// city
		tap(shop, R.id.txtPlace);
		IntentForResult cityRequest = nextForResult(shop);
		PlaceCityActivity city = (PlaceCityActivity) start(cityRequest.intent);
		ListView cities = (ListView) city.findViewById(R.id.cityList);
		int shanghai = 0;
		// Searches the rows in order for the one whose area name is 上海; the index found is the row
		// tapped.
		while (!"上海".equals(((CityInfo) cities.getAdapter().getItem(shanghai)).getAreaName())) {
			shanghai++;
		}
		// Tapping sets the city screen's result, which is then handed to the shop screen by hand.
		tapRow(cities, shanghai);
		shadowOf(shop).receiveResult(cityRequest.intent, shadowOf(city).getResultCode(),
				shadowOf(city).getResultIntent());

		// main materials: first class 女装, its sub-classes 连衣裙 and 外套, handed back by "complete"
		tap(shop, R.id.txtMainMaterial);
		// The class list is opened as a plain start, but it opens the sub-class screen for a
		// result.
		MainMaterialActivity classes = (MainMaterialActivity) start(shadowOf(shop).getNextStartedActivity());
		tapRow((ListView) classes.findViewById(R.id.typeList), 0);
		MainMaterialDetailActivity detail = (MainMaterialDetailActivity) start(
				nextForResult(classes).intent);
		ListView subClasses = (ListView) detail.findViewById(R.id.typeList);
		tapRow(subClasses, 0);
		// Rows 0 and 2 of 女装's sub-classes are 连衣裙 and 外套, ids 101 and 103; row 1 is left
		// unticked.
		tapRow(subClasses, 2);
		tap(detail, R.id.txtComplete);
		// The sub-class screen hands the choice back by starting the shop screen with CLEAR_TOP,
		// not by a result.
		Intent handBack = shadowOf(detail).getNextStartedActivity();
		assertEquals(RegisterShopAcitivity.class.getName(), handBack.getComponent().getClassName());
		assertTrue((handBack.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// newIntent delivers that intent to the existing shop screen, as CLEAR_TOP would reuse
		// that screen on a device.
		controller.newIntent(handBack);
		// The chosen names are joined with a comma, in row order.
		assertEquals("连衣裙,外套", ((TextView) shop.findViewById(R.id.txtMainMaterial)).getText().toString());

		type(shop, R.id.txtInputName, "陈三");
		type(shop, R.id.txtInputWeixing, "chen_san");
		type(shop, R.id.txtInputEmail, "chen@example.com");
		// a save the server refuses keeps the screen
		TestSupport.whileAnswering("updateUserInfo.json", "{\"status\":\"failed\",\"message\":\"用户不存在\",\"user\":\"\"}", () -> {
			tap(shop, R.id.imgComplete);
			waitForToast("用户不存在");
		});
		assertNull(shadowOf(shop).getNextStartedActivity());
		// Once normal answers are back, the same filled form saves.
		tap(shop, R.id.imgComplete);
		assertEquals(MainActivity.class.getName(), waitForStart(shop).getComponent().getClassName());

		Map<String, Object> user = user(phone);
		assertEquals("陈三", user.get("userRealName"));
		assertEquals("chen_san", user.get("userMic"));
		assertEquals("chen@example.com", user.get("userEmail"));
		// The ids and names in the row follow the ticked rows 0 and 2.
		assertEquals("101,103", user.get("productClassTypes"));
		assertEquals("连衣裙,外套", user.get("productClassTypesCH"));
		assertEquals("上海", user.get("areasCH"));
		assertEquals(user.get("qrCode"), UserInfo.qrCode);
		// The image is stored as a path relative to HttpUtil.imgHost; fetching it shows the
		// cropped bitmap was uploaded.
		String image = (String) user.get("userImage");
		assertTrue(image, image.startsWith("upload/"));
		try (InputStream in = new URL(HttpUtil.imgHost + image).openStream()) {
			assertTrue(in.readAllBytes().length > 0);
		}

		// right away, the new shop posts in a forum module
		withMain(main -> {
			main.findViewById(R.id.rdoBtnInteractive).performClick();
			// The module list may not exist yet when the interactive tab opens, and its rows come
			// later, so both are waited for.
			TestSupport.waitFor(() -> main.findViewById(R.id.communion_model_list_view) != null
					&& ((ListView) main.findViewById(R.id.communion_model_list_view)).getCount() > 0);
			tapRow((ListView) main.findViewById(R.id.communion_model_list_view), 0);
			CommunionIndexActivity index = (CommunionIndexActivity) start(shadowOf(main).getNextStartedActivity());
			tap(index, R.id.add_communion_edit);
			AddPostedInvitationActivity adding = (AddPostedInvitationActivity) start(shadowOf(index).getNextStartedActivity());
			type(adding, R.id.add_posted_title_edt, "新店开张");
			type(adding, R.id.posted_content_edt, "欢迎光临");
			tap(adding, R.id.publish_posted_tv);
			// The add screen finishes once the post has been sent.
			TestSupport.waitFor(adding::isFinishing);
		});
		synchronized (store) {
			// The post is filed under the new user's id, with the typed title.
			assertEquals("新店开张", store.find("posts", "userId", user.get("userId")).get("postsTitle"));
		}
	}

	@Test
	public void subClassChoiceGoesBackAsEachCallerReadsIt() {
		// Opened from a product: class 2, 男装, with AddMaterialActivity as the caller.
		Intent open = new Intent().putExtra("id", "2").putExtra("name", "男装").putExtra("from", "AddMaterialActivity");
		MainMaterialDetailActivity forProduct = start(MainMaterialDetailActivity.class, open);
		// Row 1, 休闲裤, has its own sub-classes, so tapping it opens another sub-class screen
		// instead of answering.
		tapRow((ListView) forProduct.findViewById(R.id.typeList), 1);
		// 休闲裤 has sub-classes: they open, and one of them goes back to the product
		MainMaterialDetailActivity subClasses = (MainMaterialDetailActivity) start(shadowOf(forProduct).getNextStartedActivity());
		assertEquals("休闲裤", text(subClasses.getWindow().getDecorView(), R.id.txtTitle));
		tapRow((ListView) subClasses.findViewById(R.id.typeList), 0);
		// A leaf row goes straight to AddMaterialActivity, with the chosen ProductType as an
		// extra.
		Intent toProduct = shadowOf(subClasses).getNextStartedActivity();
		assertEquals(AddMaterialActivity.class.getName(), toProduct.getComponent().getClassName());
		ProductType chosen = (ProductType) toProduct.getSerializableExtra("ProductType");
		assertEquals("20201", chosen.getId());
		assertEquals("牛仔裤", chosen.getProductClassName());

		SerializableMap earlier = new SerializableMap();
		earlier.getMap().put("101", "连衣裙");
		// Opened for the profile, with an earlier choice of 101 passed in selectedmap.
		open = new Intent().putExtra("id", "2").putExtra("name", "男装").putExtra("from", "PersonalInfoActivity")
				.putExtra("selectedmap", earlier);
		MainMaterialDetailActivity forProfile = start(MainMaterialDetailActivity.class, open);
		tapRow((ListView) forProfile.findViewById(R.id.typeList), 0);
		// Returning sets the result, with a map holding both the earlier choice and 衬衫, id 201,
		// the row just tapped.
		tap(forProfile, R.id.imgReturn);
		SerializableMap back = (SerializableMap) shadowOf(forProfile).getResultIntent()
				.getSerializableExtra("selectedmap");
		assertEquals("{101=连衣裙, 201=衬衫}", back.getMap().toString());
	}

	@Test
	public void citiesHaveOneLetterHeadPerSectionAndAreFoundByNameOrLetter() {
		PlaceCityActivity city = start(PlaceCityActivity.class, null);
		ListView list = (ListView) city.findViewById(R.id.cityList);
		int count = list.getAdapter().getCount();
		int firstS = -1;
		for (int i = 0; i < count; i++) {
			String letter = ((CityInfo) list.getAdapter().getItem(i)).getSortLetters();
			// A row heads its section when it is the first row or its letter differs from the row
			// above.
			boolean head = i == 0 || !letter.equals(((CityInfo) list.getAdapter().getItem(i - 1)).getSortLetters());
			// A fresh row is built for each position, since convertView is null, so its head
			// visibility depends on this position alone.
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(head ? View.VISIBLE : View.GONE, row.findViewById(R.id.catalog).getVisibility());
			if (firstS < 0 && letter.equals("S")) {
				firstS = i;
			}
		}

		View sideBar = city.findViewById(R.id.sidrbar);
		// 18.5/26 of the side bar's height is the middle of the nineteenth of 26 equal bands, the
		// band for S in A to Z, where the first S row is expected to come to the top.
		float y = sideBar.getHeight() * 18.5f / 26;
		// A down event followed by an up event at x = 5 makes a tap on that letter.
		sideBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
		sideBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y, 0));
		// Gives the list 50 ms to scroll.
		TestSupport.settle(50);
		assertEquals(firstS, list.getFirstVisiblePosition());

		type(city, R.id.txtInputCity, "州");
		// Typing 州 filters the list down to the four matching cities, and clearing the field
		// restores the full count.
		assertEquals(4, list.getAdapter().getCount());
		type(city, R.id.txtInputCity, "");
		assertEquals(count, list.getAdapter().getCount());
	}
}
