/*
 * Keeps one Context in a static field, set by setContext, for sound playback code to use.
 */
package com.android.gbox3;

import android.content.Context;

/**
 * Holds the context that the engine's sound playback runs in.
 */
public class GMusic {
	static Context s_Context = null;

	public static void setContext(Context context) {
		s_Context = context;
	}
}
