/*
 * Checks push handling under the activity. A RECEIVE broadcast is queued and, while the activity
 * is resumed, announced to the engine as onPushNotification under the set callback id; while the
 * activity is paused, the data is only queued. An OPEN broadcast sets the opened flag and hands
 * its data out once as the device token. Channel subscription and the installation id go through
 * the push library's current installation.
 */
package com.jalderix.lo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.parse.ParseInstallation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

	/**
	 * The broadcast is limited to the app's own package and carries the JSON under com.parse.Data;
	 * idling runs the receiver before the caller's asserts.
	 */
	private static void push(LoActivity activity, String action, String data) {
		activity.sendBroadcast(new Intent(action).setPackage(activity.getPackageName()).putExtra("com.parse.Data", data));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pushesAreQueuedAndAnnouncedInTheForeground() throws Exception {
		ActivityController<LoActivity> controller = Robolectric.buildActivity(LoActivity.class).setup();
		LoActivity activity = controller.get();
		PushNotifications notifications = Engine.bridge(activity).getNotifications();
		// getPushData returns and empties the queue, as the empty second read below shows.
		notifications.getPushData(); // the process-wide queue starts empty
		// This id shows up in the announcement as "callback 9 onPushNotification".
		notifications.setCallbackId(9);
		EngineLog engine = new EngineLog();

		push(activity, "com.parse.push.intent.RECEIVE", "{\"alert\":\"Tere\"}");
		assertEquals("callback 9 onPushNotification", Engine.strip(engine.await("callback")));
		assertArrayEquals(new String[] {"{\"alert\":\"Tere\"}"}, notifications.getPushData());
		assertArrayEquals(new String[0], notifications.getPushData());

		controller.pause();
		engine = new EngineLog();
		push(activity, "com.parse.push.intent.RECEIVE", "{\"alert\":\"Hiljem\"}");
		// While paused, the push is queued but no callback is sent.
		assertArrayEquals(new String[] {"{\"alert\":\"Hiljem\"}"}, notifications.getPushData());
		controller.resume();
		engine.await("resume"); // the engine takes calls in order, so an announcement would be here by now
		assertEquals(0, Engine.lines(engine, "callback").size());

		push(activity, "com.parse.push.intent.OPEN", "{\"alert\":\"Ava\"}");
		// An OPEN broadcast sets the opened flag rather than queuing the data.
		assertTrue(notifications.getPushOpenedFlag());
		assertEquals("{\"alert\":\"Ava\"}", notifications.getDeviceToken());
		// The device token is handed out once, then reads null.
		assertNull(notifications.getDeviceToken());

		notifications.subscribeToChannel("uudised");
		// Subscribing adds the channel to the current installation's channel list.
		assertTrue(ParseInstallation.getCurrentInstallation().getList("channels").contains("uudised"));
		assertEquals(ParseInstallation.getCurrentInstallation().getInstallationId(), notifications.getInstallationId());
	}
}
