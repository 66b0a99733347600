/*
 * Drives back and letter keys, a cursor key, a multi-character event, a two-finger touch gesture,
 * a pause and resume, and a rotation into LoActivity. It checks the lines the engine logs for each
 * of these, in order. The touch helper turns flat x,y pairs into a MotionEvent whose pointers get
 * consecutive ids.
 */
package com.jalderix.lo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoActivityInputTest {

	// One event of a gesture: its pointers' x and y, with ids counted from the first.
	private static MotionEvent touch(int action, int firstId, float... xy) {
		// Each x,y pair is one pointer, so (10, 20.5, 30, 40) gives two pointers with ids firstId
		// and firstId+1.
		PointerProperties[] ids = new PointerProperties[xy.length / 2];
		PointerCoords[] at = new PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = new PointerProperties();
			ids[i].id = firstId + i;
			at[i] = new PointerCoords();
			at[i].x = xy[i * 2];
			at[i].y = xy[i * 2 + 1];
		}
		// The Android obtain overload takes down and event time, action, pointer count, properties
		// and coords, then meta state, button state, x and y precision, device id, edge flags,
		// source and flags.
		return MotionEvent.obtain(0, 0, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void keysTouchesLayoutAndPauseReachTheEngine() throws Exception {
		ActivityController<LoActivity> controller = Robolectric.buildActivity(LoActivity.class).setup();
		LoActivity activity = controller.get();
		LoLayout layout = activity.getLayout();
		EngineLog engine = new EngineLog();

		// Back down and up together give a single "backEvent" line.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// This gives "keyDown 29 1 A": key code 29 for A, meta state 1 for shift, and the typed
		// character; key-ups add no line.
		activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, KeyEvent.META_SHIFT_ON));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		// With no character, the expected line ends in "keyDown 21 0 " followed by empty text.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		activity.dispatchKeyEvent(new KeyEvent(0, "héllo", KeyCharacterMap.VIRTUAL_KEYBOARD, 0));
		// A two-finger gesture through the screen's own views: the engine gets all of it.
		layout.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 10, 20.5f));
		// The action is 5 with pointer index 1 shifted in, and the engine gets it split: "2 5 1"
		// means two pointers, masked action 5 and index 1.
		layout.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
				0, 10, 20.5f, 30, 40));
		layout.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 15, 25, 30, 40));
		layout.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 0, 15, 25, 30, 40));
		// The finger that stays down keeps id 1, so the last event starts its ids at 1.
		layout.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1, 30, 40));
		controller.pause().resume();

		// resume is the last expected line, so once it is there, every earlier line is in the log
		// too.
		engine.await("resume");
		List<String> lines = Engine.lines(engine, "");
		// The first layout's visible-area reports may still reach the engine after the log starts.
		lines.removeIf(line -> line.startsWith("visibleAreaChanged"));
		assertEquals(Arrays.asList("backEvent", "keyDown 29 1 A", "keyDown 21 0 ", "keyDown 0 0 héllo",
				"touchEvent [10,20.5] 1 0 0", "touchEvent [10,20.5,30,40] 2 5 1", "touchEvent [15,25,30,40] 2 2 0",
				"touchEvent [15,25,30,40] 2 6 0", "touchEvent [30,40] 1 1 0", "pause", "resume"), lines);

		// Turning the screen (handled by the activity) changes the visible frame, which the next layout reports.
		engine = new EngineLog();
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		shadowOf(Looper.getMainLooper()).idle();
		// In landscape the visible frame's last two numbers read 470 and 320.
		assertEquals("visibleAreaChanged 0 0 470 320", Engine.strip(engine.await("visibleAreaChanged")));
	}
}
