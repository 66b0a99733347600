/*
 * Keeps the Context it is constructed with in a final field.
 */
package com.jalderix.lo;

import android.content.Context;

public class LocationWrapper {

	private final Context context;

	public LocationWrapper(Context context) {
		this.context = context;
	}
}
