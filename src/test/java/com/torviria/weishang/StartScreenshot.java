/*
 * Boots the app through LoadingActivity, then keeps building whichever activity was started last
 * until no more are started, and finally draws the last screen's window into a bitmap.
 */
package com.torviria.weishang;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.torviria.weishang.login.LoadingActivity;

/**
 * Not part of the test run: starts the app from its launcher activity against the backend at the
 * setting weishang.host (default http://127.0.0.1:8080/), follows the screens it opens by itself,
 * and writes a PNG of the screen it reaches to the setting weishang.screenshot (default start.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartScreenshot {

	@Test
	public void start() throws Exception {
		Activity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		// Gives network calls and delayed handlers three seconds to run before checking for a next
		// screen.
		TestSupport.settle(3000);
		Intent next;
		// Each started intent is consumed once; the loop ends when a screen starts no other.
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class);
			activity = Robolectric.buildActivity(type, next).setup().get();
			TestSupport.settle(3000);
		}
		View root = activity.getWindow().getDecorView();
		// Sized from the laid-out decor view, whose size the w360dp-h640dp qualifier fixes.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		String file = System.getProperty("weishang.screenshot", "start.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen of " + activity.getClass().getSimpleName() + " written to " + file);
	}
}
