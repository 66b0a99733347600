package com.jalderix.elion.bgservice;

import android.os.Handler;

/**
 * Runs a task on a handler after a delay, once or repeatedly.
 */
public class Timer {

	private final Handler handler;
	private final boolean singleShot;
	private Runnable task;

	public Timer(Handler handler, boolean singleShot) {
		this.handler = handler;
		this.singleShot = singleShot;
	}

	/**
	 * Replaces any pending task. A repeating timer posts the task again after each run, with the
	 * same delay, until stop().
	 */
	public void start(final long delayMs, final Runnable runnable) {
		stop();
		task = new Runnable() {
			@Override
			public void run() {
				runnable.run();
				if (!singleShot && task == this) {
					handler.postDelayed(this, delayMs);
				}
			}
		};
		handler.postDelayed(task, delayMs);
	}

	public void stop() {
		if (task != null) {
			handler.removeCallbacks(task);
			task = null;
		}
	}
}
