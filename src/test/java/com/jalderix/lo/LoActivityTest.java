/*
 * Checks the main screen's startup: the engine logs init, the layout's first child is a LoView,
 * and four permissions are asked for with request code 100. It also checks how
 * onRequestPermissionsResult reacts. A denial under code 100 finishes the activity, all grants
 * stop the phone-state and location services, and results under other codes change nothing.
 */
package com.jalderix.lo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.jalderix.elion.bgservice.LocationObserverService;
import com.jalderix.elion.bgservice.service.PhoneStateDataService;
import com.jalderix.melu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class LoActivityTest {
	/**
	 * Each results array below lines up with the order of the requested permissions.
	 */
	private static final int G = PackageManager.PERMISSION_GRANTED, D = PackageManager.PERMISSION_DENIED;

	@Test
	public void mainScreenCreatesTheEngineAndAsksForPermissions() throws Exception {
		// The log is made before the activity, so the engine's init line falls in range.
		EngineLog engine = new EngineLog();
		LoActivity activity = Robolectric.buildActivity(LoActivity.class).setup().get();

		engine.await("init");
		LoLayout layout = activity.findViewById(R.id.lo_layout_id);
		assertTrue(layout.getChildAt(0) instanceof LoView);
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(100, request.requestCode);
		assertArrayEquals(new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE},
				request.requestedPermissions);

		// Only the second entry, fine location, is denied, and that is enough to finish.
		activity.onRequestPermissionsResult(100, request.requestedPermissions, new int[] {G, D, G, G});
		assertTrue(activity.isFinishing());
	}

	@Test
	public void grantedPermissionsRestartTheLocationServicesAndOtherCodesAreIgnored() {
		LoActivity activity = Robolectric.buildActivity(LoActivity.class).setup().get();
		String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;

		// Every permission is denied, but code 7 is not the activity's request code, so it neither
		// finishes nor stops a service.
		activity.onRequestPermissionsResult(7, asked, new int[] {D, D, D, D});
		assertFalse(activity.isFinishing());
		assertEquals(null, shadowOf(activity.getApplication()).getNextStoppedService());

		activity.onRequestPermissionsResult(100, asked, new int[] {G, G, G, G});
		assertFalse(activity.isFinishing());
		// The two services come out of the stopped queue in this order.
		assertEquals(PhoneStateDataService.class.getName(),
				shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertEquals(LocationObserverService.class.getName(),
				shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
	}
}
