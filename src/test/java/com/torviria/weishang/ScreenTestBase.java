/*
 * Helpers that drive Robolectric activities the way a user would: they start screens from the
 * intents those screens fire, type into and tap views, pull lists, and wait on the main looper
 * through TestSupport. The higher-level steps build on each other. addProduct uses pickPhotos and
 * pickType, and productClass caches what pickType answers, so a single walk through the type
 * screens serves every test that asks for the same rows. The static counter and the cache are
 * shared by all tests in the JVM and are only reached through synchronized methods.
 */
package com.torviria.weishang;

import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.torviria.weishang.bean.ProductType;
import com.torviria.weishang.common.TempFileUtils;
import com.torviria.weishang.common.selectpic.Bimp;
import com.torviria.weishang.myweishop.AddMaterialActivity;

/** What a user does on the app's screens, shared by the tests of every area. */
public abstract class ScreenTestBase {

	private static int phones;
	/**
	 * Keyed by the rows as Arrays.toString prints them, e.g. "[0, 2]"; each value is the id of the
	 * type those rows pick.
	 */
	private static final Map<String, String> pickedClasses = new HashMap<>();

	/** A phone number no other test uses. */
	public static synchronized String phone() {
		// The first call gives 13550000001 and the next 13550000002, counting on for the life of
		// the JVM.
		return String.valueOf(13550000000L + ++phones);
	}

	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup takes the activity through create, start, resume and visible before it is
		// returned.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Starts the screen the intent names, as the system would. */
	public static Activity start(Intent intent) {
		try {
			// The intent must name its class explicitly; an intent without a component fails here.
			return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sets the text directly, so no key events are sent.
	 */
	public static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** Taps a row of a list or a cell of a grid as a finger would. */
	public static void tapRow(AdapterView<?> list, int position) {
		ListAdapter adapter = (ListAdapter) list.getAdapter();
		// getView with a null convertView builds a fresh row, so the click handler gets a view
		// that is not the one laid out on screen.
		list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
	}

	/** Waits until the screen starts another one, and answers its intent. */
	public static Intent waitForStart(Activity a) {
		// A one-element array lets the lambda hand the intent back out.
		Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so each started screen is answered
		// only once.
		TestSupport.waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		return next[0];
	}

	public static void waitForToast(String text) {
		TestSupport.waitFor(() -> ShadowToast.showedToast(text));
	}

	public static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Pulls a pull-to-refresh view as a finger would: from the start (header) or from the end (footer). */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void pull(PullToRefreshBase view, PullToRefreshBase.Mode mode) {
		try {
			// The mode is set by reflection before any listener runs, so the listener can see
			// which end was pulled.
			field("mCurrentMode").set(view, mode);
			view.setRefreshing(false);
			Object listener = field("mOnRefreshListener").get(view);
			// A single-callback listener takes precedence. Otherwise the two-way listener gets
			// pull-down for PULL_FROM_START and pull-up for any other mode.
			if (listener != null) {
				((PullToRefreshBase.OnRefreshListener) listener).onRefresh(view);
			} else if (mode == PullToRefreshBase.Mode.PULL_FROM_START) {
				((PullToRefreshBase.OnRefreshListener2) field("mOnRefreshListener2").get(view)).onPullDownToRefresh(view);
			} else {
				((PullToRefreshBase.OnRefreshListener2) field("mOnRefreshListener2").get(view)).onPullUpToRefresh(view);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Picks photos from the album as the picker hands them back (through Bimp), and waits for their compressed copies. */
	public static void pickPhotos(AddMaterialActivity a, String... paths) {
		GridView grid = (GridView) a.findViewById(R.id.pictureGridView);
		// Counted before tapping, so the wait below is for exactly paths.length new compressed
		// copies.
		int expected = TempFileUtils.getRarPath().size() + paths.length;
		// The last grid cell is the one that adds pictures; dialog item 1 chooses the album.
		tapRow(grid, grid.getAdapter().getCount() - 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent picker = waitForStart(a);
		for (String path : paths) {
			// The paths go into Bimp.drr before the result arrives, because that is where the
			// screen reads the picks from.
			Bimp.drr.add(path);
		}
		shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent());
		TestSupport.waitFor(() -> TempFileUtils.getRarPath().size() == expected);
	}

	/**
	 * Picks the product's type on AddMaterialActivity as a user does: taps these rows on
	 * MainMaterialActivity and on each level below it, until a type is handed back; answers it.
	 */
	public static ProductType pickType(ActivityController<AddMaterialActivity> form, int... rows) {
		tap(form.get(), R.id.txtInputType);
		Activity screen = start(waitForStart(form.get()));
		for (int row : rows) {
			tapRow((AdapterView<?>) screen.findViewById(R.id.typeList), row);
			Intent next = waitForStart(screen);
			// A type has been chosen once a type screen starts AddMaterialActivity again; that
			// intent is then delivered to the form as a new intent.
			if (AddMaterialActivity.class.getName().equals(next.getComponent().getClassName())) {
				form.newIntent(next);
				return (ProductType) next.getSerializableExtra("ProductType");
			}
			screen = start(next);
		}
		// Reached when every row only opened another level.
		throw new AssertionError("no type handed back after rows " + Arrays.toString(rows));
	}

	/** The id of the product type that these rows pick on AddMaterialActivity's type screens. */
	public static synchronized String productClass(int... rows) {
		// The first request for a given set of rows walks the type screens on a throwaway form;
		// later requests reuse the cached id.
		return pickedClasses.computeIfAbsent(Arrays.toString(rows),
				k -> pickType(Robolectric.buildActivity(AddMaterialActivity.class, new Intent()).setup(), rows).getId());
	}

	/**
	 * Adds a product as the signed-in shop does on AddMaterialActivity: a photo from the album, its
	 * fields, and the type these rows pick; answers its id.
	 */
	public static String addProduct(String name, String price, int... typeRows) throws Exception {
		ActivityController<AddMaterialActivity> form = Robolectric.buildActivity(AddMaterialActivity.class, new Intent()).setup();
		AddMaterialActivity a = form.get();
		// The file name comes from the product name, so two products with the same name share one
		// picture file.
		pickPhotos(a, picture(name + ".jpg", 0x336699));
		type(a, R.id.txtInputName, name);
		type(a, R.id.txtInputPrice, price);
		type(a, R.id.txtInputNum, "10");
		type(a, R.id.txtInputDescription, name);
		pickType(form, typeRows);
		tap(a, R.id.imgRelease);
		// The id is read from the screen started after release.
		return waitForStart(a).getStringExtra("id");
	}

	/** A small real JPEG picture file, as the gallery or the camera leaves one. */
	public static String picture(String name, int rgb) throws Exception {
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 48; y++) {
				// Adding x*y spreads the colour over nearby values so the JPEG is not flat; at
				// (63, 47), 0x336699 + 2961 gives 0x33722A.
				image.setRGB(x, y, rgb + x * y);
			}
		}
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery");
		// A file with the same name is overwritten.
		dir.mkdirs();
		File file = new File(dir, name);
		ImageIO.write(image, "jpg", file);
		return file.getAbsolutePath();
	}

	private static Field field(String name) throws ReflectiveOperationException {
		// Looked up on PullToRefreshBase itself, since the fields are declared there and
		// getDeclaredField searches neither subclasses nor superclasses.
		Field f = PullToRefreshBase.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
