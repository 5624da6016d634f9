package com.drarorel.rchd;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts rchd as the launcher does before each test, and destroys it after. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected ActivityController<rchd> app;
	protected rchd activity;

	@Before
	public void launch() {
		app = Robolectric.buildActivity(rchd.class).setup();
		activity = app.get();
	}

	@After
	public void close() {
		app.close();
	}

	/** Runs what the engine's calls posted to the UI thread. */
	protected static void idleUi() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
