package com.jalderix.lo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import java.util.ArrayList;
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

	@Test
	public void keysTouchesLayoutAndPauseReachTheEngine() throws Exception {
		ActivityController<LoActivity> controller = Robolectric.buildActivity(LoActivity.class).setup();
		LoActivity activity = controller.get();
		LoLayout layout = activity.getLayout();
		List<MotionEvent> childGot = new ArrayList<>();
		layout.getChildAt(0).setOnTouchListener((v, e) -> childGot.add(e));
		EngineLog engine = new EngineLog();

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, KeyEvent.META_SHIFT_ON));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		activity.dispatchKeyEvent(new KeyEvent(0, "héllo", KeyCharacterMap.VIRTUAL_KEYBOARD, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20.5f, 0));
		PointerProperties[] ids = {new PointerProperties(), new PointerProperties()};
		ids[1].id = 1;
		PointerCoords[] at = {new PointerCoords(), new PointerCoords()};
		at[0].x = 10;
		at[0].y = 20.5f;
		at[1].x = 30;
		at[1].y = 40;
		layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN
				| 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		controller.pause().resume();

		engine.await("resume");
		assertEquals(Arrays.asList("backEvent", "keyDown 29 1 A", "keyDown 21 0 ", "keyDown 0 0 héllo",
				"touchEvent [10,20.5] 1 0 0", "touchEvent [10,20.5,30,40] 2 5 1", "pause", "resume"),
				Engine.lines(engine, ""));
		assertEquals(2, childGot.size());

		// Turning the screen (handled by the activity) changes the visible frame, which the next layout reports.
		engine = new EngineLog();
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("visibleAreaChanged 0 0 470 320", Engine.strip(engine.await("visibleAreaChanged")));
	}
}
