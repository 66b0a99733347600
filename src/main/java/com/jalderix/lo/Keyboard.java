/*
 * Keeps the LoView it is constructed with in a final field.
 */
package com.jalderix.lo;

public class Keyboard {

	private final LoView view;

	public Keyboard(LoView view) {
		this.view = view;
	}
}
