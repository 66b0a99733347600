/*
 * Checks that a BGServiceConnection built on an activity's engine bridge starts and binds the
 * background service, and tells the engine it is connected under its callback id. It also checks
 * that the connection forwards geofences, settings and mock locations to the running location
 * service, and that stop unbinds and stops the service. A second test checks that the
 * location-settings prompt appears only while the GPS provider is off, and that its positive
 * button opens the system location settings. Each test builds its own activity and connection.
 */
package com.jalderix.lo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.jalderix.elion.bgservice.BGService;
import com.jalderix.elion.bgservice.Config;
import com.jalderix.elion.bgservice.LocationObserverService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BGServiceConnectionTest {

	@Test
	public void startBindAndMessagesReachTheServices() throws Exception {
		// Installing a package named com.google.android.gms in the shadow package manager makes
		// Play services look installed to the code under test.
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(playServices);
		// These are the four permissions the activity asks for at startup, so granting them lets
		// the permission-gated paths run.
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		LoActivity activity = Robolectric.buildActivity(LoActivity.class).setup().get();
		ServiceHost host = new ServiceHost(app).serve();
		// This is the running location service instance, whose geofence manager and last location
		// the assertions below read.
		LocationObserverService location = host.get(LocationObserverService.class);
		// The log starts at the current end of the engine file, so only lines written from here on
		// count.
		EngineLog engine = new EngineLog();

		// Engine.strip drops the first " digits" group, which is the per-view handle, so a line
		// such as "callback 12 7 onConnected" is compared as "callback 7 onConnected", where 7 is
		// this id.
		BGServiceConnection connection = new BGServiceConnection(Engine.bridge(activity), 7);
		connection.start();
		host.serve();
		connection.bind();
		// await keeps idling the main looper for up to five seconds until the engine has logged
		// the callback.
		assertEquals("callback 7 onConnected", Engine.strip(engine.await("callback")));

		GeofenceList fences = connection.createGeofenceList();
		// The last argument is what getGeofenceTimestamp later returns for that id: home's 5
		// disappears once home is removed, and work keeps 6.
		fences.addGeofence(59.43, 24.75, 100, "home", 0, 5);
		fences.addGeofence(58.38, 26.72, 50, "work", 0, 6);
		connection.setGeofences(fences);
		connection.removeGeofence("home");
		// Keys and values alternate in one array; the assertions show the URL saved in the config
		// preferences and 300 set in Config.significantDistance.
		connection.sendMessage(new String[] {"locationUrl", "http://127.0.0.1:9/loc", "significantDistance", "300"});
		// Only the first value is checked below: it comes back as the latitude of the service's
		// last location.
		connection.setMockLocations(new double[] {58.37, 26.71, 10, System.currentTimeMillis(), 60000});
		// The forwarded calls take effect only once the main looper has run the work they queued.
		shadowOf(Looper.getMainLooper()).idle();
		// A removed id reads as timestamp 0.
		assertEquals(0, location.getGeofenceManager().getGeofenceTimestamp("home"));
		assertEquals(6, location.getGeofenceManager().getGeofenceTimestamp("work"));
		assertEquals(300, Config.significantDistance);
		assertEquals("http://127.0.0.1:9/loc", app.getSharedPreferences(Config.CONFIG_SHARED_PREFERENCES,
				Context.MODE_PRIVATE).getString("locationUrl", null));
		assertEquals(58.37, location.getLastLocation().getLatitude(), 0);
		// This clears the remaining fence too, so work also reads 0 afterwards.
		connection.removeGeofences();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, location.getGeofenceManager().getGeofenceTimestamp("work"));

		connection.stop();
		// Stopping must both unbind, which leaves one unbound connection, and stop BGService.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		assertEquals(BGService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void locationSettingsAreOfferedOnlyWithGpsOff() {
		LoActivity activity = Robolectric.buildActivity(LoActivity.class).setup().get();
		BGServiceConnection connection = new BGServiceConnection(Engine.bridge(activity), 7);
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// Keys and values alternate: title, message, yes and no texts for the dialog; the message
		// is checked below.
		String[] texts = {"title", "Asukoht", "message", "Lülita GPS sisse", "yes", "Jah", "no", "Ei"};

		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		connection.checkForLocationService(Engine.bridge(activity), texts);
		// With GPS on, no dialog is shown.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		connection.checkForLocationService(Engine.bridge(activity), texts);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Lülita GPS sisse", shadowOf(dialog).getMessage());
		// Consuming the activity's startup request means the next started activity is the one the
		// dialog button opens.
		shadowOf(activity).getNextStartedActivity(); // the permission request
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}
}
