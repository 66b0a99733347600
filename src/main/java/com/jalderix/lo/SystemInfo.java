/*
 * Keeps the activity passed to init in a static field, replacing any earlier one.
 */
package com.jalderix.lo;

import android.app.Activity;

public class SystemInfo {

	private static Activity activity;

	public static void init(Activity anActivity) {
		activity = anActivity;
	}
}
