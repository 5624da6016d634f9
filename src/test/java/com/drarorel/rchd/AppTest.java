/*
 * Base for the rchd tests. Each test gets a freshly launched activity, which is destroyed
 * afterwards. Helpers build PNG input and run posted UI work.
 */
package com.drarorel.rchd;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;

/** Starts rchd as the launcher does before each test, and destroys it after. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected ActivityController<rchd> app;
	protected rchd activity;

	@Before
	public void launch() {
		// setup() takes the activity through create, start and resume and makes it visible, as a
		// launcher start would.
		app = Robolectric.buildActivity(rchd.class).setup();
		activity = app.get();
	}

	@After
	public void close() {
		app.close();
	}

	/** A PNG image of w x h pixels, one colour. */
	protected static byte[] png(int w, int h) {
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xff336699);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the decoded image keeps the exact w and h; DeviceTest feeds a 3 by 2
		// one as a picked image.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Runs what the engine's calls posted to the UI thread. */
	protected static void idleUi() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
