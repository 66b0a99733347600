/*
 * Checks three kinds of LoActivity state. The signed-in SSO account and the view tags survive
 * saving and restoring, and the engine is told the activity was restored. Through the bridge, the
 * engine reads the screen size and sets fullscreen and orientation. The result of an activity
 * started through showIntent reaches its listener once; later OK results are kept in the loApp
 * preferences as restoreData until a cancel or a stop.
 */
package com.jalderix.lo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.WindowManager;

import ee.meldalio.sso.auth.TSAccount;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class LoActivityStateTest {

	/**
	 * This builds the same account name and type keys an AccountManager result carries, which
	 * updateWith takes.
	 */
	private static Bundle account(String name) {
		Bundle b = new Bundle();
		b.putString(AccountManager.KEY_ACCOUNT_NAME, name);
		b.putString(AccountManager.KEY_ACCOUNT_TYPE, TSAccount.TYPE);
		return b;
	}

	@Test
	public void savedAccountAndViewTagsComeBackOnRestore() throws Exception {
		ActivityController<LoActivity> first = Robolectric.buildActivity(LoActivity.class).setup();
		first.get().getSsoSession().updateWith(account("mari"));
		first.get().getLayout().getChildAt(0).setTag("list");
		Bundle saved = new Bundle();
		first.saveInstanceState(saved);
		// A tagged first view is saved as JSON under viewSaved, with the tag under viewTags.
		assertEquals("{\"viewTags\":\"list\"}", saved.getString("viewSaved"));
		// This change comes after the save, so the restored activity must still show mari.
		first.get().getSsoSession().updateWith(account("jaan"));

		// The log is made before the restored activity exists, so its "restore" line falls in
		// range.
		EngineLog engine = new EngineLog();
		LoActivity restored = Robolectric.buildActivity(LoActivity.class).setup(saved).get();
		assertEquals(new Account("mari", TSAccount.TYPE), restored.getSsoSession().getAccount());
		// isRestored gives a one-element array: 1 after a restore, 0 on a fresh start.
		assertArrayEquals(new int[] {1}, Engine.bridge(restored).isRestored());
		engine.await("restore");

		// A fresh start is not restored, and a view without a tag saves no tags.
		ActivityController<LoActivity> fresh = Robolectric.buildActivity(LoActivity.class).setup();
		assertArrayEquals(new int[] {0}, Engine.bridge(fresh.get()).isRestored());
		fresh.saveInstanceState(saved = new Bundle());
		assertFalse(saved.containsKey("viewSaved"));
	}

	@Test
	public void engineSizesTurnsAndFillsTheScreen() {
		LoActivity activity = Robolectric.buildActivity(LoActivity.class).setup().get();
		Bridge bridge = Engine.bridge(activity);
		// The default test screen gives 320 and 470.
		assertArrayEquals(new int[] {320, 470}, bridge.getScreenSize());

		bridge.setFullscreen(true);
		bridge.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// The bridge's window changes take effect only after the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		// Masking leaves only the fullscreen bit, so other window flags don't matter.
		assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		bridge.setFullscreen(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Test
	public void intentResultGoesToItsListenerOnceElseItsUriIsKeptUntilStop() {
		ActivityController<LoActivity> controller = Robolectric.buildActivity(LoActivity.class).setup();
		LoActivity activity = controller.get();
		List<Integer> results = new ArrayList<>();
		// Consuming the startup request first means the next started-for-result is the PICK
		// intent.
		shadowOf(activity).getNextStartedActivityForResult(); // the permission request
		activity.showIntent(new Intent("no.such.ACTION"), (code, data) -> results.add(code));
		activity.showIntent(new Intent(Intent.ACTION_PICK).setClass(activity, LoActivity.class),
				(code, data) -> results.add(code));
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, started.intent.getAction());
		Intent picked = new Intent().setData(Uri.parse("content://contacts/people/1"));
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, picked);
		// One result was delivered, so the list holds a single RESULT_OK.
		assertEquals(Arrays.asList(Activity.RESULT_OK), results);

		SharedPreferences prefs = activity.getSharedPreferences("loApp", Context.MODE_PRIVATE);
		// The listener has already had its result, so this second OK result is not passed to it;
		// the returned data URI is stored instead.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, picked);
		assertEquals(Arrays.asList(Activity.RESULT_OK), results);
		assertEquals("content://contacts/people/1", prefs.getString("restoreData", null));
		// A cancelled result removes the stored URI.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, picked);
		assertNull(prefs.getString("restoreData", null));

		// The URI is stored again here so that the stop below is shown to remove it.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, picked);
		controller.pause().stop();
		assertNull(prefs.getString("restoreData", null));
	}
}
