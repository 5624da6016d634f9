/*
 * Hosts the game screen as a GLSurfaceView that is its own renderer. Size changes and each frame
 * go to the engine on the GL thread, and touches and keys go to it from the UI thread. The engine
 * does all the drawing in render().
 */
package com.android.gbox3;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game screen: the engine draws each frame into this GL surface, and gets its touches and
 * keys.
 */
public class GBox3View extends GLSurfaceView implements GLSurfaceView.Renderer {

	public GBox3View(Context context) {
		super(context);
		// Starts the render thread; onSurfaceChanged and onDrawFrame then run on it.
		setRenderer(this);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GBox3Lib.resize(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		GBox3Lib.render();
	}

	/**
	 * Each event sends the pointer that it concerns, or every pointer when they move.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_MOVE) {
			for (int i = 0; i < event.getPointerCount(); i++) {
				GBox3Lib.TouchEvent(action, event.getPointerId(i), event.getX(i), event.getY(i));
			}
		} else {
			// Down and up actions concern one pointer, found at the action index. The masked
			// action drops that index, so a second finger down arrives as ACTION_POINTER_DOWN.
			int i = event.getActionIndex();
			GBox3Lib.TouchEvent(action, event.getPointerId(i), event.getX(i), event.getY(i));
		}
		return true;
	}

	public void SendKeyDown(int key, int value) {
		GBox3Lib.SendKeyDown(key, value);
	}
}
