/*
 * Declares the Java side of the native engine's entry points as static native methods, with the
 * library loaded once when the class is first used. The activity feeds it device data and
 * lifecycle calls, while GBox3View forwards resize, render, TouchEvent and SendKeyDown.
 */
package com.android.gbox3;

import android.content.res.AssetManager;

/**
 * JNI bridge to the native script engine, library gbox3.
 */
public class GBox3Lib {
	static {
		// Runs before any native method can be reached; if loading fails, the class itself fails
		// to initialize.
		System.loadLibrary("gbox3");
	}

	public static native void setDeviceInfo(String model, String device, String release, String language);
	public static native void create(AssetManager asset, String sdPath, String startUrl, int width, int height, int dpi);
	public static native void defineEve(String define);
	public static native void step(int mode);
	public static native void AppResume();
	/**
	 * Returns the PauseRun period in ms, or 0 or less when nothing should run while paused.
	 */
	public static native int AppPause();
	public static native void PauseRun();
	public static native void PutDeviceParamFloatSz(int slot, int count, float[] values);
	public static native void PutDeviceParam(String name, int kind, String value);
	public static native void putNetStatus(int mode, String activeType, String mobileType);
	/**
	 * DeviceTest sees a 3 by 2 image arrive as 24 bytes, four per pixel.
	 */
	public static native void putTakeImgData(int width, int height, byte[] pixels);
	public static native void SetSignalString(String name, String value);
	public static native void CallBack(String name, String args);

	// Game screen (GBox3View)
	public static native void resize(int width, int height);
	public static native void render();
	public static native void TouchEvent(int action, int pointerId, float x, float y);
	public static native void SendKeyDown(int key, int value);
}
