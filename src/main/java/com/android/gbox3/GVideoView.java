/*
 * Plays one video full-window, with the player drawing into a SurfaceView child. Playback starts
 * only once that surface exists. Completion, the optional skip button, a click when enabled and
 * stop() all end in stop(). That method releases the player and clears the listener, so the view
 * is single-use after it ends.
 */
package com.android.gbox3;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * Full-window view that plays one video. Completion, the skip button, a click (when enabled) and
 * stop() each end it, and the listener hears of the end once.
 */
public class GVideoView extends FrameLayout implements SurfaceHolder.Callback, MediaPlayer.OnCompletionListener {

	public interface OnFinishListener {
		void onVideoFinish();
	}

	/**
	 * Created with the view and set to null by stop(). The null check in surfaceCreated keeps a
	 * surface that arrives later from touching a released player.
	 */
	private MediaPlayer mPlayer = new MediaPlayer();
	private OnFinishListener mListener = null;
	private boolean mClickFinish = false;

	public GVideoView(Context context) {
		super(context);
		SurfaceView surface = new SurfaceView(context);
		surface.getHolder().addCallback(this);
		addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mPlayer.setOnCompletionListener(this);
	}

	/**
	 * A video file; throws IOException when it can't be opened.
	 */
	public void setVideo(Uri uri) throws IOException {
		mPlayer.setDataSource(getContext(), uri);
		mPlayer.prepare();
	}

	/**
	 * A video asset; throws IOException when it can't be opened.
	 */
	public void setVideo(AssetFileDescriptor afd) throws IOException {
		mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		afd.close();
		mPlayer.prepare();
	}

	public void setOnFinishListener(OnFinishListener listener) {
		mListener = listener;
	}

	public void setVideoSkip(String text) {
		Button skip = new Button(getContext());
		skip.setText(text);
		skip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stop();
			}
		});
		// Added after the surface, so it is drawn above it, in the top-right corner.
		addView(skip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
	}

	public void SetClickFinish(boolean clickFinish) {
		mClickFinish = clickFinish;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mClickFinish && event.getAction() == MotionEvent.ACTION_UP) {
			stop();
		}
		// Returning true claims the gesture even when clicks don't end the video, so the later
		// ACTION_UP reaches this view.
		return true;
	}

	/**
	 * Stops and releases the player, then tells the listener, if one is set and not yet told.
	 */
	public void stop() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		OnFinishListener listener = mListener;
		// Cleared before calling out, so a second stop(), from completion, the skip button or the
		// listener itself, finds no listener.
		mListener = null;
		if (listener != null) {
			listener.onVideoFinish();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		stop();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mPlayer != null) {
			mPlayer.setDisplay(holder);
			mPlayer.start();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
