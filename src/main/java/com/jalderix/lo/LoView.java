package com.jalderix.lo;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The engine's OpenGL view. Every engine call but destroy runs on the render thread.
 */
public class LoView extends GLSurfaceView {

	private final Bridge bridge;

	public LoView(LoActivity activity) {
		super(activity);
		bridge = new Bridge(this);

		setEGLContextClientVersion(2);
		setRenderer(new Renderer() {
			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
				bridge.callInitOpenGL();
			}

			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height) {
				bridge.callSizeChanged(width, height);
			}

			@Override
			public void onDrawFrame(GL10 gl) {
				bridge.callRepaint();
			}
		});

		// Queued before any surface exists, so the native instance is there for the renderer
		// and for every later event.
		queueEvent(new Runnable() {
			@Override
			public void run() {
				bridge.callInit();
			}
		});
	}

	public Bridge getBridge() {
		return bridge;
	}

	@Override
	public void onPause() {
		super.onPause();
		queueEvent(new Runnable() {
			@Override
			public void run() {
				bridge.callPause();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		queueEvent(new Runnable() {
			@Override
			public void run() {
				bridge.callResume();
			}
		});
	}

	public void onRestore() {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				bridge.callRestore();
			}
		});
	}

	public void sendBackEvent() {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				bridge.callBackEvent();
			}
		});
	}

	public void sendKeyDown(final int keyCode, final int meta, final String text) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				bridge.callKeyDown(keyCode, meta, text);
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Takes the whole gesture, so LoLayout's GlobalTouch, which passes it to the engine, sees
		// every event.
		return true;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// super has stopped the render thread, so the native instance is destroyed from here.
		bridge.callDestroy();
	}
}
