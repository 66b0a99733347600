/*
 * Keeps the Context it is constructed with in a final field.
 */
package com.jalderix.lo;

import android.content.Context;

public class Vibra {

	private final Context context;

	public Vibra(Context context) {
		this.context = context;
	}
}
