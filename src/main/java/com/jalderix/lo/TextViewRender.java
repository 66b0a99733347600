/*
 * Keeps the LoActivity it is constructed with in a final field.
 */
package com.jalderix.lo;

public class TextViewRender {

	private final LoActivity activity;

	public TextViewRender(LoActivity activity) {
		this.activity = activity;
	}
}
