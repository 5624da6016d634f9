/*
 * Checks rchd's own lifecycle work and the GBox3 entry points the engine calls, on the activity
 * AppTest launches for each test. Results are read from EngineLog's list of native calls, from
 * Robolectric shadows of system services, or from activity and window state. Work that GBox3 posts
 * to the UI thread takes effect only after idleUi(). The update and pause loops run on their own
 * timers, so those tests sleep real time.
 */
package com.drarorel.rchd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.android.gbox3.GBox3;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.security.Permission;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The activity's own work and the GBox3 calls that the engine makes. */
public class ActivityTest extends AppTest {

	@Test
	public void updateLoopStepsWhileActiveAndEndsOnDestroy() throws Exception {
		// Lets the update loop run while active; 400 ms is enough for at least two step(0) calls.
		Thread.sleep(400);
		assertTrue(EngineLog.calls("step(0)").size() >= 2);
		app.pause();
		Thread.sleep(1100);
		// The 1100 ms wait lets any step already under way finish. Clearing ShadowLog then empties
		// what EngineLog reports, so the next 300 ms show only steps made while paused.
		ShadowLog.clear();
		Thread.sleep(300);
		assertEquals(0, EngineLog.calls("step(").size());
		app.resume();
		// After resume, the loop must start stepping again within 1300 ms.
		Thread.sleep(1300);
		assertFalse(EngineLog.calls("step(0)").isEmpty());
		// Destroy, unlike pause, must end the loop thread itself; the same wait, clear and check
		// follow.
		app.pause().stop().destroy();
		GBox3.s_AppActive = true; // as the next activity would: a running loop would step again
		Thread.sleep(1300);
		ShadowLog.clear();
		Thread.sleep(300);
		assertEquals(0, EngineLog.calls("step(").size());
	}

	@Test
	public void pauseRunsPauseTimerUntilResume() throws Exception {
		app.pause();
		// Pause reaches the engine once. AppPause's result sets the PauseRun period, so 1200 ms
		// gives at least two runs.
		assertEquals(1, EngineLog.calls("AppPause()").size());
		Thread.sleep(1200);
		assertTrue(EngineLog.calls("PauseRun()").size() >= 2);
		app.resume();
		// Two, because launching already resumed the activity once.
		assertEquals(2, EngineLog.calls("AppResume()").size());
		int runs = EngineLog.calls("PauseRun()").size();
		Thread.sleep(200);
		// A count that holds still for 200 ms shows that resume stopped the pause timer.
		assertEquals(runs, EngineLog.calls("PauseRun()").size());
	}

	@Test
	public void gameScreenHandsSizeFramesAndTouchesToEngine() {
		// The renderer callbacks never use their GL argument, so they are called directly with
		// null.
		activity.mView.onSurfaceChanged(null, 800, 480);
		activity.mView.onDrawFrame(null);
		// ACTION_DOWN is action 0 and its only pointer has id 0, hence TouchEvent(0, 0, 10, 20).
		activity.mView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		assertEquals(1, EngineLog.calls("resize(800, 480)").size());
		assertEquals(1, EngineLog.calls("render()").size());
		assertEquals(1, EngineLog.calls("TouchEvent(0, 0, 10, 20)").size());
	}

	@Test
	public void backAndMenuKeyUpsReachEngine() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		// Back arrives as key 1 and menu as key 2, and back does not finish the activity.
		assertEquals(1, EngineLog.calls("SendKeyDown(1, 0)").size());
		assertEquals(1, EngineLog.calls("SendKeyDown(2, 0)").size());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void openUrlStartsViewIntent() {
		GBox3.openUrl("http://example.com/page", 0);
		// openUrl posts its work to the UI thread, so the intent exists only after idling.
		idleUi();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("http://example.com/page"), intent.getData());
	}

	@Test
	public void screenBrightnessIsWrittenOnlyWhenItChanges() throws Exception {
		GBox3.SetScreenBrightness(120);
		assertEquals(120, brightness());
		assertEquals(120, GBox3.GetScreenBrightness());
		setBrightness(7);
		// Asking again for the last requested level writes nothing, so the outside change to 7
		// survives.
		GBox3.SetScreenBrightness(120);
		assertEquals(7, brightness());
		// 1 restores the level found on entry, held in s_EnterSrcBrightness; 0 reapplies the
		// requested 120.
		GBox3.ReScreenBrightness(1);
		assertEquals(GBox3.s_EnterSrcBrightness, brightness());
		GBox3.ReScreenBrightness(0);
		assertEquals(120, brightness());
		GBox3.SetScreenBrightness(GBox3.s_EnterSrcBrightness);
		setBrightness(7);
		// With the requested level equal to the entry level, restoring has nothing to change, and
		// the outside 7 stays.
		GBox3.ReScreenBrightness(1);
		assertEquals(7, brightness());
	}

	private int brightness() throws Exception {
		return Settings.System.getInt(activity.getContentResolver(), "screen_brightness");
	}

	private void setBrightness(int level) {
		Settings.System.putInt(activity.getContentResolver(), "screen_brightness", level);
	}

	@Test
	public void orientationIsSetAndReappliedOnConfigurationChange() {
		// The activity starts in landscape; setOrientation maps 0 to sensor and 1 to landscape.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		GBox3.setOrientation(0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
		GBox3.setOrientation(1);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		GBox3.setOrientation(2);
		// Forcing sensor first means the portrait seen after the configuration change can only
		// come from GBox3 reapplying mode 2 on that change.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		Configuration config = new Configuration(activity.getResources().getConfiguration());
		config.orientation = Configuration.ORIENTATION_LANDSCAPE;
		app.configurationChange(config);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
	}

	@Test
	public void notificationCarriesAppIconAndOpensApp() {
		GBox3.NotiMsg("Title", "Body", 7);
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getNotification(7);
		assertEquals(R.drawable.icon_120, notification.icon);
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		// Resolving the tap intent through the package manager shows that it opens the rchd
		// activity.
		ActivityInfo opens = activity.getPackageManager().resolveActivity(tap, 0).activityInfo;
		assertEquals(rchd.class.getName(), opens.name);
	}

	/** The host's part of a media scan: the media provider that answers it. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * One count: the first call() opens the latch, and later calls only overwrite path.
		 */
		static final CountDownLatch scanned = new CountDownLatch(1);
		static String path;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// A scan request reaches the media provider's call(), with the file path as its arg.
			path = arg;
			scanned.countDown();
			return new Bundle();
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void mediaScannerHandsFileToScanner() throws Exception {
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		GBox3.MediaScanner("/sdcard/shot.png");
		// Waits up to 5 seconds, since the scan need not arrive on this thread.
		assertTrue(MediaProvider.scanned.await(5, TimeUnit.SECONDS));
		assertEquals("/sdcard/shot.png", MediaProvider.path);
	}

	@Test
	public void installApkStartsInstallerAndExitsWhenAsked() {
		SecurityManager before = System.getSecurityManager();
		// Turns System.exit into a SecurityException whose message carries the status. Every other
		// permission check passes, so the old manager can be put back.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// Mode 0 only starts the installer: a VIEW intent on the file URI with the
			// package-archive type.
			GBox3.InstallApk("/sdcard/update.apk", 0);
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(Uri.parse("file:///sdcard/update.apk"), intent.getData());
			assertEquals("application/vnd.android.package-archive", intent.getType());
			// Mode 1 starts the installer too, then exits with status 0; exitApp(0) exits the same
			// way.
			assertExits(() -> GBox3.InstallApk("/sdcard/update.apk", 1));
			assertNotNull(shadowOf(activity).getNextStartedActivity());
			assertExits(() -> GBox3.exitApp(0));
		} finally {
			System.setSecurityManager(before);
		}
	}

	private static void assertExits(Runnable call) {
		try {
			call.run();
			fail("no exit");
		} catch (SecurityException expected) {
			assertEquals("exit 0", expected.getMessage());
		}
	}

	@Test
	public void pluginCallbacksRunOnUiThreadAndGetForwardedResults() {
		// The anonymous callbacks write into an array because they can't assign the test's locals.
		// got[3] is 1 only when onrun ran on the main looper with the activity.
		final int[] got = new int[4];
		GBox3.CallBackObj plugin = new GBox3.CallBackObj() {
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				got[0] = requestCode;
				got[1] = resultCode;
			}

			@Override
			public void onrun(Activity act, Handler h, int what) {
				got[2] = what;
				got[3] = Looper.myLooper() == Looper.getMainLooper() && act == activity ? 1 : 0;
			}
		};
		GBox3.WaitObjRun(plugin, 5);
		// onrun runs with the given what, 5, once the UI thread is idled.
		idleUi();
		assertEquals(5, got[2]);
		assertEquals(1, got[3]);
		GBox3.SetActivityResult(plugin);
		Intent request = new Intent("plugin.REQUEST");
		activity.startActivityForResult(request, 42);
		// Portrait is set before the result, so the landscape asserted afterwards shows that
		// handling a result reapplies the orientation.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent());
		assertEquals(42, got[0]);
		assertEquals(Activity.RESULT_OK, got[1]);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
	}

	@Test
	public void systemUiIsHiddenAndHiddenAgainOnFocus() {
		int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		View decor = activity.getWindow().getDecorView();
		GBox3.hideSystemUI();
		assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
		// Clearing the flags and then gaining focus must bring all three back.
		decor.setSystemUiVisibility(0);
		activity.onWindowFocusChanged(true);
		assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
	}
}
