package com.jalderix.lo;

import android.view.MotionEvent;

/**
 * Passes every touch of the layout to the engine.
 */
public class GlobalTouch {

	private final Bridge bridge;

	public GlobalTouch(Bridge bridge) {
		this.bridge = bridge;
	}

	/**
	 * The pointers go as [x0, y0, x1, y1, ...]. The event is recycled after dispatch, so its
	 * values are copied here before the call is queued on the render thread.
	 */
	public void motionEvent(MotionEvent event) {
		final int count = event.getPointerCount();
		final double[] coords = new double[count * 2];
		for (int i = 0; i < count; i++) {
			coords[i * 2] = event.getX(i);
			coords[i * 2 + 1] = event.getY(i);
		}
		final int action = event.getActionMasked();
		final int index = event.getActionIndex();

		bridge.getView().queueEvent(new Runnable() {
			@Override
			public void run() {
				bridge.callTouchEvent(coords, count, action, index);
			}
		});
	}
}
