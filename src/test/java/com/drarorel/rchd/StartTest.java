/*
 * Launches the rchd activity under Robolectric and reads EngineLog to check what reached the
 * engine. It checks one create call that ends with the display's width, height and density, then
 * defineEve(rchd). It also checks the language that setDeviceInfo sends, which depends on the
 * locale qualifiers in force at launch.
 */
package com.drarorel.rchd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.DisplayMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** The launcher starts rchd. Run alone, it is the app's start and prints its log. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launchHandsDeviceAndManifestToEngine() throws Exception {
		// Echoes every log line to standard output, so a run of this test alone shows the app's
		// log.
		ShadowLog.stream = System.out;
		ActivityController<rchd> app = Robolectric.buildActivity(rchd.class).setup();
		// Waits half a second before reading the log, for engine calls that may arrive after setup
		// returns.
		Thread.sleep(500);
		DisplayMetrics dm = app.get().getResources().getDisplayMetrics();
		assertEquals(1, EngineLog.calls("create(assets, ").size());
		String create = EngineLog.calls("create(").get(0);
		// For a 480×800 display at 240 dpi, the call must end with ", main, 480, 800, 240)".
		assertTrue(create, create.endsWith(", main, " + dm.widthPixels + ", " + dm.heightPixels + ", " + dm.densityDpi + ")"));
		assertEquals("defineEve(rchd)", EngineLog.calls("defineEve(").get(0));
		app.pause().stop().destroy();
		// Stops echoing, so later tests don't print their logs.
		ShadowLog.stream = null;
	}

	@Test
	public void countryTaiwanSendsLanguageFt() {
		RuntimeEnvironment.setQualifiers("zh-rTW");
		Robolectric.buildActivity(rchd.class).setup().close();
		RuntimeEnvironment.setQualifiers("zh-rCN");
		Robolectric.buildActivity(rchd.class).setup().close();
		// Calls from both launches collect in one log, so index 0 is the zh-rTW launch and index 1
		// the zh-rCN launch.
		List<String> sent = EngineLog.calls("setDeviceInfo(");
		assertTrue(sent.get(0), sent.get(0).endsWith(", ft)"));
		assertTrue(sent.get(1), sent.get(1).endsWith(", zh)"));
	}
}
