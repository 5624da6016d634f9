/*
 * Tests the device-facing parts of GBox3 and its helper classes by acting as the device.
 * Robolectric shadows deliver activity results, camera frames, surfaces, broadcasts, sensor events
 * and network state. Each test then checks what reached the engine through EngineLog, or which
 * views appeared. Posted UI work runs through idleUi() before checks. Camera and video tests drive
 * surface callbacks by hand, because no real surface exists.
 */
package com.drarorel.rchd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.android.gbox3.CameraPreview;
import com.android.gbox3.GBox3;
import com.android.gbox3.GEditText;
import com.android.gbox3.GMFontBitmap;
import com.android.gbox3.GVideoView;
import com.android.gbox3.GWebViewCtrl;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Locale;

/** Photos, camera, text input, text bitmaps, web views, video, battery, sensors, network. */
public class DeviceTest extends AppTest {

	@Test
	public void pickedAndCapturedImagesReachEngineAndCancelSendsNothing() {
		// PickImage(2) opens a chooser wrapping an image picker.
		GBox3.PickImage(2);
		idleUi();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/*", pick.getType());
		Uri picked = Uri.parse("content://gallery/7");
		shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png(3, 2)));
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
		// The 3 by 2 PNG arrives decoded, as 3 * 2 * 4 = 24 bytes.
		assertEquals(1, EngineLog.calls("putTakeImgData(3, 2, byte[24] ").size());
		Uri text = Uri.parse("content://gallery/8");
		shadowOf(activity.getContentResolver()).registerInputStream(text, new ByteArrayInputStream("not an image".getBytes()));
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(text));
		// Data that doesn't decode as an image sends nothing, so the count stays 1.
		assertEquals(1, EngineLog.calls("putTakeImgData(").size());

		GBox3.PickImage(0);
		idleUi();
		Intent capture = shadowOf(activity).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// A cancelled capture sends nothing. The accepted one's 4 by 5 bitmap arrives as 80 bytes,
		// making two image calls in all.
		shadowOf(activity).receiveResult(capture, Activity.RESULT_CANCELED, null);
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(4, 5, Bitmap.Config.ARGB_8888)));
		assertEquals(2, EngineLog.calls("putTakeImgData(").size());
		assertEquals(1, EngineLog.calls("putTakeImgData(4, 5, byte[80] ").size());
	}

	/** A device's camera: it takes pictures only while previewing, and may refuse the settings. */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		/**
		 * Static, so the test must set it back once done; while it is true, every setParameters
		 * throws.
		 */
		static boolean refuseSettings;

		@Implementation
		protected void setParameters(Camera.Parameters params) {
			if (refuseSettings) {
				throw new RuntimeException("setParameters failed");
			}
			super.setParameters(params);
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// Like a device camera, refuses to take a picture unless the preview is running.
			if (!isPreviewing()) {
				throw new RuntimeException("takePicture failed");
			}
			super.takePicture(shutter, raw, jpeg);
		}
	}

	@Test
	@Config(shadows = DeviceCamera.class)
	public void cameraPreviewSendsFramesPictureTorchAndCloses() {
		// One camera is registered, so the count is 1, and the torch call returns 0 while no
		// camera is open.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		assertEquals(1, CameraPreview.GetNumberOfCameras());
		assertEquals(0, CameraPreview.TrunOnLight(1));
		GBox3.StartCamera(0, 3, 4, 2);
		idleUi();
		// The camera opens and previews only once its surface exists, so the surface callbacks are
		// driven by hand.
		startSurface(CameraPreview.spview, 4, 2);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		// A 4 by 2 frame is 4 * 2 * 3 / 2 = 12 bytes. It reaches the engine tagged with camera 0
		// and its size, and nz=11 matches its eleven non-zero bytes.
		shadowOf(CameraPreview.mCamera).invokePreviewCallback(new byte[] {1, 2, 0, 4, 5, 6, 7, 8, 9, 10, 11, 12});
		assertEquals(1, EngineLog.calls("putCameraPerData(0, 4, 2, byte[12] nz=11)").size());

		Camera.Parameters params = CameraPreview.mCamera.getParameters();
		params.setPictureFormat(ImageFormat.JPEG); // as a device's camera takes pictures
		CameraPreview.mCamera.setParameters(params);
		// TakePicture returns 1 and sends the picture as one putCameraPerData call. The preview
		// keeps running afterwards, which the DeviceCamera shadow needs for any later picture.
		assertEquals(1, CameraPreview.TakePicture());
		assertEquals(1, EngineLog.calls("putCameraPerData(100, 1024, 768, ").size());
		assertTrue(shadowOf(CameraPreview.mCamera).isPreviewing());
		// With a camera open, the torch call returns 1 and sets torch flash mode; 0 turns it off.
		assertEquals(1, CameraPreview.TrunOnLight(1));
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, CameraPreview.mCamera.getParameters().getFlashMode());
		CameraPreview.TrunOnLight(0);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, CameraPreview.mCamera.getParameters().getFlashMode());

		GBox3.StartCamera(1, 0, 4, 2);
		idleUi();
		startSurface(CameraPreview.spview, 4, 2);
		shadowOf(CameraPreview.mCamera).invokePreviewCallback(new byte[4 * 2 * 3 / 2]);
		// Frames from camera 1 are tagged 1.
		assertEquals(1, EngineLog.calls("putCameraPerData(1, 4, 2, ").size());
		// This call leaves no camera open, and TakePicture then returns 0.
		GBox3.StartCamera(-100, 0, 0, 0);
		idleUi();
		assertNull(CameraPreview.mCamera);
		assertEquals(0, CameraPreview.TakePicture());

		DeviceCamera.refuseSettings = true;
		GBox3.StartCamera(0, 0, 4, 2);
		idleUi();
		SurfaceHolder holder = CameraPreview.spview.getHolder();
		CameraPreview.spview.surfaceCreated(holder);
		// Kept before surfaceChanged, because the refusal clears mCamera.
		Camera refused = CameraPreview.mCamera;
		// Applying settings throws here; the camera must be released and dropped, not left half
		// set up.
		CameraPreview.spview.surfaceChanged(holder, 0, 4, 2);
		DeviceCamera.refuseSettings = false;
		assertNull(CameraPreview.mCamera);
		assertTrue(shadowOf(refused).isReleased());
	}

	private static void startSurface(SurfaceView view, int w, int h) {
		// Calls every registered callback, created then changed, as a real surface would announce
		// itself.
		SurfaceHolder holder = view.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, w, h);
		}
	}

	@Test
	public void textInputSendsAppendedTextActionsKeysAndCloses() {
		// Mode (3, 1) gives a text password field and calls the engine's soft-key hook once.
		GBox3.openIMEKeyboard(3, 1);
		idleUi();
		GEditText edit = findView(activity.getWindow().getDecorView(), GEditText.class);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, edit.getInputType());
		assertEquals(1, EngineLog.calls("nativePopSoftKey()").size());
		// Each edit sends only the text it inserted, wherever it goes: ab, cd, then x at index 1.
		edit.append("ab");
		edit.append("cd");
		edit.getText().insert(1, "x");
		assertEquals(1, EngineLog.calls("nativeInsertText(ab)").size());
		assertEquals(1, EngineLog.calls("nativeInsertText(cd)").size());
		assertEquals(1, EngineLog.calls("nativeInsertText(x)").size());
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(1, EngineLog.calls("nativeOnAction()").size());
		// The delete key's down and up reach the engine as keycode 67, KEYCODE_DEL.
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
		assertEquals(1, EngineLog.calls("nativeOnKeyDown(67)").size());
		assertEquals(1, EngineLog.calls("nativeOnKeyUp(67)").size());

		GBox3.closeIMEKeyBoard();
		idleUi();
		assertEquals(1, EngineLog.calls("nativeOnSysImeClosed()").size());
		// Closing empties the field without sending any more insert calls, and restores
		// full-screen mode.
		assertEquals("", edit.getText().toString());
		assertEquals(3, EngineLog.calls("nativeInsertText(").size());
		assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);

		// The same GEditText is reused: (4, 1) makes it a number password and (7, 0) an email
		// field.
		GBox3.openIMEKeyboard(4, 1);
		idleUi();
		assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, edit.getInputType());
		GBox3.openIMEKeyboard(7, 0);
		idleUi();
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, edit.getInputType());
	}

	@Test
	public void textBitmapSendsInkedAlphaPixelsAndPackedSize() {
		int packed = GMFontBitmap.getTextSize("Hi", 24);
		// getTextSize packs both sizes as w * 2000 + h, so 120 by 30 would come back as 240030.
		int w = packed / 2000, h = packed % 2000;
		assertTrue(w > 0 && h > 0);
		assertEquals(1, GMFontBitmap.createTextBitmap("Hi", 24));
		String call = EngineLog.calls("nativeInitBitmapDC(").get(0);
		// One byte per pixel, w * h in all, with some of them non-zero. An empty string returns 0
		// and sends nothing.
		assertTrue(call, call.startsWith("nativeInitBitmapDC(" + w + ", " + h + ", byte[" + (w * h) + "] nz="));
		assertFalse(call, call.endsWith("nz=0)"));
		assertEquals(0, GMFontBitmap.createTextBitmap("", 24));
		assertEquals(1, EngineLog.calls("nativeInitBitmapDC(").size());
	}

	@Test
	public void webViewIsPlacedLoadedReportsNavigationAndIsDeleted() {
		GWebViewCtrl.CreateWeb("w1", "http://example.com/", 10, 20, 300, 200);
		// A second CreateWeb under the same name reuses the view. It loads the new URL but keeps
		// the first placement, 300 wide with a top margin of 20.
		GWebViewCtrl.CreateWeb("w1", "http://example.com/next", 0, 0, 0, 0);
		idleUi();
		assertEquals(1, GBox3.s_Layout.getChildCount());
		WebView web = (WebView) GBox3.s_Layout.getChildAt(0);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) web.getLayoutParams();
		assertEquals(300, lp.width);
		assertEquals(20, lp.topMargin);
		assertEquals("http://example.com/next", shadowOf(web).getLastLoadedUrl());
		// Navigation is reported as a CallBack named with the view's name plus
		// OnWebBeforeNavigate. Its argument is the URL in quotes, with its quotes and backslashes
		// escaped.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.com/a\"b\\c");
		assertEquals(1, EngineLog.calls("CallBack(w1OnWebBeforeNavigate, \"http://example.com/a\\\"b\\\\c\")").size());
		GWebViewCtrl.DelObj("w1");
		idleUi();
		assertEquals(0, GBox3.s_Layout.getChildCount());
		GWebViewCtrl.CreateWeb("w1", "http://example.com/", 0, 0, 0, 0);
		idleUi();
		assertEquals(1, GBox3.s_Layout.getChildCount());
		// After DelObj, the same name builds a fresh WebView.
		assertFalse(web == GBox3.s_Layout.getChildAt(0));
	}

	@Test
	public void assetVideoPlaysWithSkipAndGameViewReturnsWhenDone() {
		// The media is 1000 ms long, so the 1100 ms idle below passes its end.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		GBox3.PlayVideo("intro.mp4", 1, 0);
		idleUi();
		// The video view replaces the game view as the content's first child.
		GVideoView video = (GVideoView) content().getChildAt(0);
		assertEquals("skip", findView(video, Button.class).getText().toString());
		startSurface(findView(video, SurfaceView.class), 640, 360);
		// Completion puts the game view back; even with StopVideo after it, finish is signalled
		// only once.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertSame(activity.mView, content().getChildAt(0));
		GBox3.StopVideo();
		idleUi();
		assertEquals(1, EngineLog.calls("SetSignalString(videoplay, finish)").size());

		GBox3.PlayVideo("intro.mp4", 1, 0);
		idleUi();
		// The skip button ends the video early, and s_Layout, which holds the web views, goes back
		// onto the content at full width.
		findView(content(), Button.class).performClick();
		assertSame(activity.mView, content().getChildAt(0));
		assertSame(content(), GBox3.s_Layout.getParent());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, GBox3.s_Layout.getLayoutParams().width);
		assertEquals(2, EngineLog.calls("SetSignalString(videoplay, finish)").size());
	}

	@Test
	public void fileVideoFinishesOnClickOrStopAndUnreadableFileGivesErr() {
		// A minute long, so during the test it can only end by a click or a stop.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		GBox3.PlayVideo("/sdcard/movie.mp4", 0, 1);
		idleUi();
		GVideoView video = (GVideoView) content().getChildAt(0);
		// Played this way, there is no skip button.
		assertNull(findView(video, Button.class));
		GBox3.SetVideoClickFinish(1);
		// With click finishing enabled, one ACTION_UP ends the video.
		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		assertSame(activity.mView, content().getChildAt(0));
		assertEquals(1, EngineLog.calls("SetSignalString(videoplay, finish)").size());

		GBox3.PlayVideo("/sdcard/movie.mp4", 0, 1);
		idleUi();
		GBox3.StopVideo();
		idleUi();
		assertSame(activity.mView, content().getChildAt(0));
		assertEquals(2, EngineLog.calls("SetSignalString(videoplay, finish)").size());

		// The failure is keyed by the file URI, so a plain path is played as a file URI. Opening
		// fails, err is signalled, and the game view stays in place.
		ShadowMediaPlayer.addException(DataSource.toDataSource(activity, Uri.parse("file:///sdcard/broken.mp4")),
				new IOException("can't open"));
		GBox3.PlayVideo("/sdcard/broken.mp4", 0, 1);
		idleUi();
		assertEquals(1, EngineLog.calls("SetSignalString(videoplay, err)").size());
		assertSame(activity.mView, content().getChildAt(0));
	}

	private ViewGroup content() {
		return activity.findViewById(android.R.id.content);
	}

	@Test
	public void batteryChangesReachEngineAsPercentUntilUnregistered() {
		// PostMsg(50, 1, 0) starts battery reporting and (50, 0, 0) stops it, as the broadcasts
		// show.
		GBox3.PostMsg(50, 1, 0);
		idleUi();
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra("status", BatteryManager.BATTERY_STATUS_CHARGING).putExtra("level", 50)
				.putExtra("scale", 200).putExtra("plugged", 1).putExtra("voltage", 4100)
				.putExtra("temperature", 310));
		idleUi();
		// Level 50 of scale 200 is reported as 25 percent; status 2 is BATTERY_STATUS_CHARGING,
		// and the rest pass through.
		assertEquals(1, EngineLog.calls(
				"PutDeviceParam(Battery, 1, status=2;level=25;plugged=1;voltage=4100;temperature=310)").size());
		GBox3.PostMsg(50, 0, 0);
		idleUi();
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 60).putExtra("scale", 100));
		idleUi();
		// After unregistering, a broadcast adds nothing.
		assertEquals(1, EngineLog.calls("PutDeviceParam(").size());
	}

	@Test
	public void sensorValuesReachTheirSlotsUntilUnregistered() {
		SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadow = shadowOf(sm);
		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
		shadow.addSensor(accel);
		shadow.addSensor(rotation);
		GBox3.PostMsg(51, 1, 0);
		idleUi();
		// One listener serves both sensors.
		assertEquals(1, shadow.getListeners().size());
		shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] {1, 2, 9.5f}).build());
		// Accelerometer values go to slot 0 unchanged.
		assertEquals(1, EngineLog.calls("PutDeviceParamFloatSz(0, 3, float[3] {1, 2, 9.5})").size());
		shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, new float[] {0, 0, 0, 1}).build());
		// Rotation-vector values go to slot 1 with the fourth value, the quaternion's scalar part,
		// moved first: {0, 0, 0, 1} becomes {1, 0, 0, 0}.
		assertEquals(1, EngineLog.calls("PutDeviceParamFloatSz(1, 4, float[4] {1, 0, 0, 0})").size());
		GBox3.PostMsg(51, 0, 0);
		idleUi();
		assertTrue(shadow.getListeners().isEmpty());
	}

	@Test
	public void networkWifiMacAndLanguageComeFromDevice() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, "WIFI"));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE"));
		GBox3.GetNetStatus(2);
		// The type names of the active and mobile networks pass through; with neither present,
		// both are empty.
		assertEquals(1, EngineLog.calls("putNetStatus(2, WIFI, MOBILE)").size());
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		GBox3.GetNetStatus(3);
		assertEquals(1, EngineLog.calls("putNetStatus(3, , )").size());

		WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("home");
		shadowOf(info).setRssi(-42);
		shadowOf(info).setMacAddress("02:11:22:33:44:55");
		shadowOf(wifi).setConnectionInfo(info);
		// Compared through getSSID(), because Android may return the SSID in double quotes.
		assertEquals("SSID=" + info.getSSID() + ";Rssi=-42", GBox3.GetWifiInfo());
		assertTrue(info.getSSID().contains("home"));
		assertEquals("02:11:22:33:44:55", GBox3.getLocalMacAddress(0));
		Locale before = Locale.getDefault();
		Locale.setDefault(Locale.FRANCE);
		try {
			assertEquals("fr", GBox3.getCurrentLanguage());
		} finally {
			// Restored so that later tests see the original locale.
			Locale.setDefault(before);
		}
	}

	/** A device's network of that type, named as Android names it. */
	private static NetworkInfo network(int type, String name) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED);
		// Sets the type name by reflection, so getTypeName() returns the given name.
		ReflectionHelpers.setField(info, "mTypeName", name);
		return info;
	}

	private static <T extends View> T findView(View root, Class<T> type) {
		// Searches depth-first, checking the root itself first and returning the first match. It
		// returns null when there is none, which lets tests assert that a view is absent.
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = findView(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
