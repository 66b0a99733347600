/*
 * Exercises geofence transitions end to end. Moving into and out of a 100 m geofence must post
 * entry and exit with the configured ids, and events seen before the config arrives must wait.
 * Removed geofences must stop reporting, and re-added ones must not repeat an entry. The filter's
 * entered set must survive reloads, and a failed post must be retried a fixed number of times.
 */
package com.jalderix.elion.bgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.os.Bundle;

import com.jalderix.lo.BGServiceConnection;
import com.jalderix.lo.GeofenceList;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeofencingTest extends BgDevice {

	@Test
	public void enteringAGeofencePostsEntryAndLeavingItPostsExit() throws Exception {
		start(true);
		configAll();
		geofences("g1", "1000");
		// A fresh GeofenceManager reads g1, so the list was stored and not only held in memory.
		GeofenceList stored = new GeofenceManager(los, app).getGeofenceList();
		assertTrue(stored.contains("g1"));
		assertEquals("g1", stored.getGeofence("g1").getId());
		// Moving from 0 to 1000 m north puts the fix at g1's centre, which is an entry.
		fix(0);
		Location in = fix(1000);
		JSONObject entry = post("geo");
		assertEquals("/geo/g1", entry.getString("path"));
		assertEquals("g1 u1 h1 entry 1234", entry.getString("geofenceId") + " " + entry.getString("deviceId") + " "
				+ entry.getString("deviceHash") + " " + entry.getString("transitionType") + " " + entry.getLong("createdAt"));
		assertEquals(in.getLatitude(), entry.getJSONObject("currentLocation").getDouble("latitude"), 1e-9);

		// the exit waits for a validated location, as its fix has not moved from the last one
		fix(0);
		fix(10);
		// fix(20) is the fix that validates, and the exit carries its latitude.
		Location last = fix(20);
		JSONObject exit = post("geo");
		assertEquals("/geo/g1 exit", exit.getString("path") + " " + exit.getString("transitionType"));
		assertEquals(last.getLatitude(), exit.getJSONObject("currentLocation").getDouble("latitude"), 1e-9);
	}

	@Test
	public void eventWithoutConfigIsParkedUntilTheFourthValidFixInARow() throws Exception {
		start(true);
		geofences("g1", "1000");
		fix(0);
		fix(1000);
		configAll();
		fix(1010);
		fix(1020);
		// The area is still parked after the second and third valid fixes since the entry.
		assertEquals(1, los.getGeofenceManager().getFailedEntryAreas().size());
		// The fourth valid fix in a row sends the entry, carrying the fourth fix's position.
		Location fourth = fix(1030);
		JSONObject entry = post("geo");
		assertEquals("entry", entry.getString("transitionType"));
		assertEquals(fourth.getLatitude(), entry.getJSONObject("currentLocation").getDouble("latitude"), 1e-9);

		fix(0);
		fix(10);
		assertEquals("exit", post("geo").getString("transitionType"));
	}

	@Test
	public void eventParkedWithoutConfigStaysParkedPastValidatedFixesUntilTheConfigComes() throws Exception {
		start(true);
		geofences("g1", "1000");
		fix(0);
		fix(1000);
		fix(1010);
		fix(1020);
		fix(1030); // validated while the config is still missing
		// Once the config arrives, the next fix sends the parked entry, even though validation
		// already happened.
		configAll();
		fix(1040);
		JSONObject entry = post("geo");
		assertEquals("/geo/g1 entry", entry.getString("path") + " " + entry.getString("transitionType"));
	}

	@Test
	public void removedGeofencesAreUnregisteredAndReAddedOnesAreNotEnteredTwice() throws Exception {
		start(true);
		configAll();
		geofences("g1", "1000", "g2", "1000");
		fix(0);
		Bundle one = new Bundle();
		one.putString("id", "g2");
		// g2 is removed while the device is outside, so reaching 1000 m posts only g1's entry.
		send(BGServiceConnection.REMOVE_GEOFENCE, one);
		fix(1000);
		assertEquals("/geo/g1", post("geo").getString("path"));

		send(BGServiceConnection.REMOVE_GEOFENCES, null);
		fix(0);
		fix(10);
		// g1 was entered before the removal, so re-adding it and moving back inside must post
		// nothing within a second.
		geofences("g1", "1000");
		fix(1000);
		assertNull(queue("geo").poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void filterMovesIdsBetweenEnteredAndRemovedAndKeepsThem() {
		GeofenceFilter f = new GeofenceFilter(app);
		f.geofenceEntered("a");
		f.geofenceEntered("b");
		f.geofenceRemoved("b");
		f.allGeofencesRemoved(); // b was no longer entered, so it is forgotten
		GeofenceList list = new GeofenceList();
		list.addGeofence(0, 0, 1, "a", 0);
		list.addGeofence(0, 0, 1, "b", 0);
		// a survives removal of all geofences and a reload, while b, removed before, is not
		// brought back by being added again.
		f.geofencesAdded(list);
		f.allGeofencesRemoved();
		GeofenceFilter loaded = new GeofenceFilter(app);
		loaded.load();
		assertTrue(loaded.geofenceHasBeenEnteredEarlier("a"));
		assertFalse(loaded.geofenceHasBeenEnteredEarlier("b"));
		loaded.geofenceExited("a");
		assertFalse(loaded.geofenceHasBeenEnteredEarlier("a"));
	}

	@Test
	public void failedPostIsRetriedNetworkRetryCountTimes() throws Exception {
		start(true);
		config("logging", "true");
		// Every post is answered with 500, so exactly networkRetryCount attempts arrive and no
		// further one follows within a second.
		status = 500;
		Networking.send(url + "/r", "{}");
		for (int i = 0; i < Config.networkRetryCount; i++) {
			post("r");
		}
		assertNull(queue("r").poll(1, TimeUnit.SECONDS));
	}
}
