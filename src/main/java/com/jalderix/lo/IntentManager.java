/*
 * Keeps the LoActivity it is constructed with in a final field.
 */
package com.jalderix.lo;

public class IntentManager {

	private final LoActivity activity;

	public IntentManager(LoActivity activity) {
		this.activity = activity;
	}
}
