/*
 * Tests the Maps object that the engine drives on the main screen. open builds the activity,
 * creates Maps on the LoView's render thread, waits for onMapReady and grabs the fragment's
 * GoogleMap. event reads this test's callbacks from the engine log one at a time, in order. The
 * tests cover showing, placing and hiding the map view, fitting the camera to markers with circles
 * and when a user move freezes that, clicks and info windows, the render snapshot, the my-location
 * permission check and the Play-services update dialog.
 */
package com.jalderix.lo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.jalderix.melu.R;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MapsTest {
	/**
	 * JUnit makes a new instance for every test, so this counter gives out 7, 8, 9 and so on.
	 */
	private static int ids = 7;
	private final int id = ids++; // each test its own callback id, so no late event of another test is read
	/**
	 * The log is made with the instance, before open, so onMapReady is always within it.
	 */
	private final EngineLog log = new EngineLog();
	/**
	 * This counts the events for this id that event has already returned, so each is returned only
	 * once.
	 */
	private int seen;
	private LoActivity activity;
	/**
	 * Maps is assigned on the render thread and read on the test thread.
	 */
	private volatile Maps maps;
	private MapFragment fragment;
	private GoogleMap map;

	/** Main screen up, then the engine (on its render thread) makes a map with callback id; waits for onMapReady. */
	private void open(boolean playServices) throws Exception {
		if (playServices) {
			PackageInfo gms = new PackageInfo();
			gms.packageName = "com.google.android.gms";
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
		}
		activity = Robolectric.buildActivity(LoActivity.class).setup().get();
		LoView view = (LoView) activity.getLayout().getChildAt(0);
		// queueEvent runs the lambda on the view's render thread, where the engine normally builds
		// Maps.
		view.queueEvent(() -> maps = new Maps(view.getBridge(), id));
		assertEquals("onMapReady", event());
		fragment = (MapFragment) activity.getFragmentManager().findFragmentById(R.id.lo_layout_id);
		fragment.getMapAsync(m -> map = m);
		// getMapAsync delivers the map only once the main looper runs.
		shadowOf(getMainLooper()).idle();
	}

	/** The next event the engine got for callback id, without "callback HANDLE ID ". */
	private String event() throws Exception {
		for (int i = 0; i < 100; i++) {
			shadowOf(getMainLooper()).idle();
			// The digits match the per-view handle, so with id 7 the line "callback 3 7
			// onMapReady" yields "onMapReady".
			String head = "callback \\d+ " + id + " ";
			List<String> events = log.lines().stream().filter(l -> l.matches(head + ".*")).collect(Collectors.toList());
			if (events.size() > seen) {
				return events.get(seen++).replaceFirst(head, "");
			}
			Thread.sleep(50);
		}
		throw new AssertionError("No event in " + log.lines());
	}

	private CameraPosition fit() {
		// fit asks Maps to fit its bounds and returns the camera the map then shows.
		maps.setLatLngBounds(0);
		return map.getCameraPosition();
	}

	private void marker(String id, double lat, String title, String snippet) {
		maps.addMarker(id, lat, 24, title, snippet, null, false, 0, 0, 0, 1, false, true);
	}

	@Test
	public void engineMapIsAttachedHiddenThenShownPlacedAndHidden() throws Exception {
		open(true);
		assertTrue(maps.isPlayServicesAvailable());
		// The map fragment's view is the layout's second child, after the LoView, and stays GONE
		// until show.
		View view = activity.getLayout().getChildAt(1);
		assertSame(fragment.getView(), view);
		assertEquals(View.GONE, view.getVisibility());

		maps.show();
		maps.setBounds(10, 20, 200, 100);
		shadowOf(getMainLooper()).idle();
		assertEquals(View.VISIBLE, view.getVisibility());
		// The last two setBounds values are width and height: left 10 plus 200 gives right 210,
		// and top 20 plus 100 gives bottom 120.
		assertEquals(new Rect(10, 20, 210, 120), new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom()));

		maps.hide();
		shadowOf(getMainLooper()).idle();
		assertEquals(View.GONE, view.getVisibility());
	}

	@Test
	public void boundsFitMarkersWithCirclesUntilTheUserMovesTheMap() throws Exception {
		open(true);
		marker("a", 59, null, null);
		marker("b", 59.01, null, null);
		marker("c", 10, null, null);
		maps.addCircle("a", 59, 24, 1000, 0, 0, 1, 0, true);
		maps.addCircle("b", 59.01, 24, 2000, 0, 0, 1, 0, true);
		maps.addCircle("d", 0, 0, 5000, 0, 0, 1, 0, true);
		// Before any fit every camera change is the user's, and show clears that.
		maps.setLocation(1, 1);
		// Until show, fit leaves the camera where setLocation put it.
		assertEquals(1, fit().target.latitude, 0);
		maps.show();
		// Only a and b count: the centre of their bounds, zoomed for b's radius (above half their distance).
		CameraPosition camera = fit();
		// 59.005 is midway between a at 59 and b at 59.01.
		assertEquals(59.005, camera.target.latitude, 1e-9);
		assertEquals(24, camera.target.longitude, 1e-9);
		assertEquals(13 / 1.08, camera.zoom, 1e-4);

		maps.setMarkerLocation("b", 59.02, 24);
		maps.setCircleLocation("a", 58, 23);
		maps.removeMarker("c");
		maps.setLocation(1, 1); // within five seconds of the fit: not the user's
		// The centre is now (59 + 59.02) / 2 = 59.01, from marker a and the moved marker b.
		assertEquals(59.01, fit().target.latitude, 1e-9);
		assertEquals(58, maps.circles.get("a").getCenter().latitude, 0);
		assertFalse(maps.markers.containsKey("c"));
		// For an unknown id, each of these calls logs "<call> - x cannot be found!" under the
		// liblo tag instead of failing.
		maps.setMarkerLocation("x", 0, 0);
		maps.setCircleLocation("x", 0, 0);
		maps.removeMarker("x");
		maps.removeCircle("x");
		List<String> logged = ShadowLog.getLogsForTag("liblo").stream().map(l -> l.msg).collect(Collectors.toList());
		for (String call : new String[] {"setMarkerLocation", "setCircleLocation", "removeMarker", "removeCircle"}) {
			assertTrue(call, logged.contains(call + " - x cannot be found!"));
		}

		// Each reset is preceded by a long click or a marker click, alternating; the user move
		// that follows freezes fit, and the reset makes fit follow the markers again.
		Runnable[] resets = {maps::hide, () -> maps.addCircle("e", 0, 0, 1, 0, 0, 1, 0, true),
				() -> maps.removeCircle("d"), maps::cleanup};
		for (int i = 0; i < resets.length; i++) {
			if (i % 2 == 0) {
				map.longClick(new LatLng(1, 2));
			} else {
				map.clickMarker(maps.markers.get("a"));
			}
			maps.setLocation(1, 1);
			// While frozen, fit keeps the camera at the user's latitude of 1.
			assertEquals("frozen " + i, 1, fit().target.latitude, 0);
			resets[i].run();
			assertEquals("reset " + i, 59.01, fit().target.latitude, 1e-9);
		}
	}

	@Test
	public void clicksAreSentAndAJsonSnippetFillsTheInfoWindow() throws Exception {
		open(true);
		// The JSON keys name the info window's text fields.
		marker("shop", 59, "Shop", "{\"heading1\":\"Kohvik\",\"heading2\":\"Avatud\",\"subheading1\":\"Kell\","
				+ "\"mainlabel1\":\"9-17\",\"subheading2\":\"Tel\"}");
		map.longClick(new LatLng(58.5, 25.5));
		// Long-click coordinates reach the engine as latitude then longitude.
		assertEquals("onLongClick 58.5 25.5", event());

		map.clickMarker(maps.markers.get("shop"));
		assertEquals("onMarkerClicked shop", event());
		// After a marker click, the info window is the first child of the fragment's view.
		View window = ((ViewGroup) fragment.getView()).getChildAt(0);
		String[] texts = {"Kohvik", "Avatud", "Kell", "9-17", "", ""}; // subheading2 comes only with mainlabel2
		int[] ids = {R.id.heading1, R.id.heading2, R.id.subheading1, R.id.mainlabel1, R.id.subheading2, R.id.mainlabel2};
		for (int i = 0; i < ids.length; i++) {
			assertEquals(texts[i], ((TextView) window.findViewById(ids[i])).getText().toString());
		}

		// A plain-text snippet gets the map's own window: title and snippet.
		marker("kiosk", 58, "Kiosk", "Avatud 9-17");
		map.clickMarker(maps.markers.get("kiosk"));
		assertEquals("onMarkerClicked kiosk", event());
		window = ((ViewGroup) fragment.getView()).getChildAt(0);
		// A snippet that is not JSON shows title and snippet on two lines.
		assertEquals("Kiosk\nAvatud 9-17", ((TextView) window).getText().toString());
	}

	@Test
	public void renderHandsOneSnapshotAndMyLocationNeedsThePermissions() throws Exception {
		open(true);
		maps.render();
		assertEquals("onRenderFinished", event());
		// getRenderBitmap hands over the snapshot once, so a second call gets null.
		assertNotNull(maps.getRenderBitmap());
		assertNull(maps.getRenderBitmap());

		maps.setMyLocationEnabled(true);
		// Without the location permissions, the my-location request is not passed to the map.
		assertFalse(map.isMyLocationEnabled());
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		maps.setMyLocationEnabled(true);
		assertTrue(map.isMyLocationEnabled());

		maps.showUpdateDialog(); // Play services are there: nothing to update
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void withoutPlayServicesTheUpdateDialogsResultIsSent() throws Exception {
		open(false);
		// No Play services package was installed, so this reports false.
		assertFalse(maps.isPlayServicesAvailable());
		maps.showUpdateDialog();
		shadowOf(getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());

		// Consuming the startup request first means the next started-for-result is the store
		// intent from the dialog.
		shadowOf(activity).getNextStartedActivityForResult(); // the permissions request
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		Intent store = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The positive button opens the store page for the Play services package.
		assertEquals("market://details?id=com.google.android.gms", store.getDataString());
		shadowOf(activity).receiveResult(store, Activity.RESULT_OK, null);
		// An OK result from the store is sent to the engine as true.
		assertEquals("onUpdateDialogCompleted true", event());
	}
}
