/*
 * Drives BGService through its Messenger as a client would, then checks the effects. The tests
 * cover config values applied, stored and reloaded; the location request interval changed;
 * geofences added and removed; and mock fixes replayed in a loop into the fused location provider.
 */
package com.jalderix.elion.bgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.location.LocationServices;
import com.jalderix.lo.BGServiceConnection;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BGServiceTest extends BgDevice {

	@Test
	public void configMessageSetsStoresAndRestartsAndDestroyStopsUpdates() throws Exception {
		start(true);
		// The value "many" is not a number, so only that key is dropped and significantDistance
		// keeps its earlier value, 250 below.
		config("locationUrl", url + "/loc", "locationUpdateInterval", "1000", "maxAcceptedAcceleration", "2.5",
				"logging", "true", "significantDistance", "many");

		assertEquals(1000, shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).get(0).getIntervalMillis());
		// The fields are cleared before load, so the asserts prove the values came back from
		// storage and not from memory.
		Config.locationUrl = null;
		Config.locationUpdateInterval = 0;
		Config.load(app);
		assertEquals(url + "/loc", Config.locationUrl);
		assertEquals(1000, Config.locationUpdateInterval);
		assertEquals(2.5f, Config.maxAcceptedAcceleration, 0);
		assertEquals(250, Config.significantDistance);
		assertTrue(Config.logging);

		// Destroying the service must leave no location listener registered.
		host.get(BGService.class).onDestroy();
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void geofenceAndMockMessagesReachTheLocationService() throws Exception {
		start(true);
		geofences("g1", "0", "g2", "500");
		// A removal without an id must leave g2 alone, and removing g1 must leave exactly [g2].
		send(BGServiceConnection.REMOVE_GEOFENCE, new Bundle());
		Bundle one = new Bundle();
		one.putString("id", "g1");
		send(BGServiceConnection.REMOVE_GEOFENCE, one);
		assertEquals("[g2]", los.getGeofenceManager().getGeofenceList().getGeofences().keySet().toString());
		send(BGServiceConnection.REMOVE_GEOFENCES, null);
		assertEquals(0, los.getGeofenceManager().getGeofenceList().size());

		// lat, lon, accuracy, time, delay: replayed in turn and again from the start
		mock(1, 2, 3, 4, 1000, 5, 6, 7, 8, 2000);
		// The loop idles 0, then 1000, then 2000 ms. That gives lat 1 at once, lat 5 after the
		// first entry's 1000 ms delay, and then lat 1 again after the second entry's 2000 ms, as
		// the list wraps.
		double[] seen = new double[3];
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(i == 0 ? 0 : i == 1 ? 1000 : 2000));
			seen[i] = LocationServices.FusedLocationApi.getLastLocation(los.getGoogleApiClient()).getLatitude();
		}
		assertEquals("[1.0, 5.0, 1.0]", java.util.Arrays.toString(seen));
		// Replayed fixes carry the provider name MOCK.
		assertEquals("MOCK", los.getLastLocation().getProvider());
	}

	@Test
	public void newMockLocationsReplaceTheRunningReplayAndAnEmptyListEndsIt() throws Exception {
		start(true);
		mock(1, 2, 3, 4, 1000);
		mock(5, 6, 7, 8, 2000);
		// After 1000 ms the latitude is 5, from the second list, so the first list's replay is no
		// longer running.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(5, LocationServices.FusedLocationApi.getLastLocation(los.getGoogleApiClient()).getLatitude(), 0);
		// Once an empty list is sent, the real fix from fix(0) is what the fused provider reports,
		// so the replay has ended.
		mock();
		assertEquals(fix(0).getLatitude(), LocationServices.FusedLocationApi.getLastLocation(los.getGoogleApiClient()).getLatitude(), 0);
	}

	/**
	 * Values go as one flat double array, five per fix; with no arguments the array is empty.
	 */
	private void mock(double... values) throws Exception {
		Bundle b = new Bundle();
		b.putDoubleArray("values", values);
		send(BGServiceConnection.MOCK_LOCATIONS, b);
	}
}
