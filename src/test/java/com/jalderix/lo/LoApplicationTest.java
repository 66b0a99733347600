/*
 * Checks what the application does at startup, which Robolectric runs before the test. It becomes
 * the app context, starts BGService, PhoneStateDataService and LocationObserverService in that
 * order, and sets up push notifications so that an installation id exists.
 */
package com.jalderix.lo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.jalderix.elion.bgservice.BGService;
import com.jalderix.elion.bgservice.LocationObserverService;
import com.jalderix.elion.bgservice.service.PhoneStateDataService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoApplicationTest {

	@Test
	public void startStartsParseFromConfigAndTheBackgroundServices() {
		Application app = RuntimeEnvironment.getApplication();
		assertSame(app, LoApplication.getAppContext());

		List<String> started = new ArrayList<>();
		Intent intent;
		// getNextStartedService removes one intent per call and returns null once none are left,
		// so the list keeps start order.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			started.add(intent.getComponent().getClassName());
		}
		assertEquals(Arrays.asList(BGService.class.getName(), PhoneStateDataService.class.getName(),
				LocationObserverService.class.getName()), started);
		// Parse answers only once initialized with res/raw/config's APP_ID and CLIENT_KEY.
		assertNotNull(PushNotifications.getInstance().getInstallationId());
	}
}
