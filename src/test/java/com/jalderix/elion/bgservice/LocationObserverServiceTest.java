/*
 * Tests how LocationObserverService handles raw fixes. It reads the last known location at start
 * and posts accepted fixes to the location url. It drops fixes when there is no network or when
 * they are too old, inaccurate, too fast or too near. A rejected far fix switches listening to GPS
 * until a timer fires, a valid fix arrives or the network is lost, and destroy releases every
 * resource.
 */
package com.jalderix.elion.bgservice;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationObserverServiceTest extends BgDevice {

	@Test
	public void fixFarFromTheLastLocationIsPostedToTheLocationUrl() throws Exception {
		// The last known network location is set before start, so the service takes it as its last
		// location.
		Location last = at(NETWORK_PROVIDER, 0, 10, time);
		shadowOf(lm).setProviderEnabled(NETWORK_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(NETWORK_PROVIDER, last);
		start(true);
		configAll();
		assertEquals(last.getTime(), los.getLastLocation().getTime());
		// Exactly one listener is registered on the network provider after start.
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners(NETWORK_PROVIDER).size());

		// A fix 300 m from the last location is far enough to be posted.
		Location fix = fix(300);
		JSONObject json = post("loc");
		assertEquals("/loc", json.getString("path"));
		assertEquals("u1", json.getString("deviceId"));
		assertEquals("h1", json.getString("deviceHash"));
		assertEquals(fix.getLatitude(), json.getDouble("latitude"), 1e-9);
		assertEquals(LON, json.getDouble("longitude"), 1e-9);
		assertEquals(10, json.getDouble("confidenceRadius"), 0);
		assertEquals(fix.getTime(), json.getLong("locatingTime"));
	}

	@Test
	public void withoutPermissionsNoClientAndPendingGeofencesAreSentOnceConnected() throws Exception {
		start(false);
		configAll();
		geofences("g1", "1000");
		assertNull(los.getGoogleApiClient());

		grant();
		app.startService(new Intent(app, LocationObserverService.class));
		host.serve();
		fix(0);
		fix(1000);
		assertEquals("/geo/g1", post("geo").getString("path"));
	}

	@Test
	public void filterDropsFixesWithoutNetworkTooOldInaccurateTooFastOrNear() throws Exception {
		start(true);
		configAll();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network the fix is dropped entirely, and the last location stays null.
		shadowOf(cm).setActiveNetworkInfo(null);
		fix(0);
		assertNull(los.getLastLocation());
		shadowOf(cm).setActiveNetworkInfo(network);

		Location first = fix(0);
		fix(NETWORK_PROVIDER, 150, 10, 5); // 30 m/s after 5 s
		// An accuracy of 500 is rejected as too inaccurate.
		fix(NETWORK_PROVIDER, 50, 500, 60);
		config("maxAcceptedLocationAge", "600"); // the fixes are an hour old
		// This fix is only 50 m from the first and now falls outside the 600 s age limit.
		fix(50);
		// After these rejections only the first fix is kept, and one error is counted.
		assertEquals(first.getTime(), los.getLastLocation().getTime());
		assertEquals(1, los.getErrorCount());

		// A jump of 3600 s moves fix times past the hour's lag, so later fixes are fresh again.
		Location a = fix(NETWORK_PROVIDER, 300, 10, 3600);
		// The fix at 350 is only 50 m from a and is not posted; c at 700 is 400 m on and is
		// posted.
		fix(350);
		Location c = fix(700);
		// The accepted fixes bring the error count back to 0.
		assertEquals(0, los.getErrorCount());
		assertEquals(a.getLatitude(), post("loc").getDouble("latitude"), 1e-9);
		assertEquals(c.getLatitude(), post("loc").getDouble("latitude"), 1e-9);
	}

	@Test
	public void rejectedFarFixListensWithHighAccuracyUntilTheTimerAValidFixOrNoNetwork() throws Exception {
		start(true);
		configAll();
		fix(0);
		// An inaccurate fix 300 m away switches listening from the network provider to GPS only.
		fix(NETWORK_PROVIDER, 300, 500, 60);
		assertListening(GPS_PROVIDER);
		// After maxAcceptedFixingTime seconds without a good fix, listening returns to the network
		// provider.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Config.maxAcceptedFixingTime));
		assertListening(NETWORK_PROVIDER);

		fix(NETWORK_PROVIDER, 300, 500, 60);
		// An accurate GPS fix ends high-accuracy listening before the timer does.
		fix(GPS_PROVIDER, 300, 10, 60);
		assertListening(NETWORK_PROVIDER);

		fix(NETWORK_PROVIDER, 600, 500, 60);
		assertListening(GPS_PROVIDER);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With the network gone, the next GPS fix also returns listening to the network provider.
		shadowOf(cm).setActiveNetworkInfo(null);
		fix(GPS_PROVIDER, 600, 10, 60);
		assertListening(NETWORK_PROVIDER);
	}

	@Test
	public void destroyReleasesUpdatesTimerClientAndBinding() throws Exception {
		start(true);
		fix(0);
		fix(NETWORK_PROVIDER, 300, 500, 60); // starts the high-accuracy timer
		los.onDestroy();
		// Idling past the timer's time shows the cancelled timer adds no listener back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Config.maxAcceptedFixingTime));
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		assertFalse(los.getGoogleApiClient().isConnected());
		// Exactly one service connection has been unbound.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	private void assertListening(String provider) {
		// Exactly one listener is on that provider, and none is on any other.
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners(provider).size());
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
	}
}
