/*
 * Runs the app once under Robolectric and prints what it shows. The single test starts SsoServer,
 * takes LoActivity through its full setup, and lets ServiceHost serve the service requests made so
 * far. It then prints the window's view tree and the last permission request. main runs the test
 * through JUnitCore, so the exit status reflects the outcome.
 */
package com.jalderix.lo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.sso.SsoServer;

/**
 * Starts the app: Robolectric plays the device, the SSO stand-in serves on its port, the services
 * are built, and the launcher activity is shown. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		// Exits with 0 when every test in Start passed and with 1 otherwise.
		System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		SsoServer sso = SsoServer.start(18080);
		try {
			Application app = RuntimeEnvironment.getApplication();
			LoActivity activity = Robolectric.buildActivity(LoActivity.class).setup().get();
			// Serving comes after setup, because serve handles only requests already recorded and
			// the ones they lead to.
			new ServiceHost(app).serve();
			// Waits a fixed second of wall time; nothing here checks that any work has finished.
			Thread.sleep(1000);
			System.out.println("Screen of " + activity.getClass().getName() + ":");
			print(activity.getWindow().getDecorView(), "  ");
			// Only the last permission request is printed, not earlier ones.
			System.out.println("Permissions asked: " + String.join(", ",
					shadowOf(activity).getLastRequestedPermission().requestedPermissions));
		} finally {
			// Stopped in finally so the server is shut down even when setup or printing throws.
			sso.stop();
		}
	}

	/**
	 * Prints depth first, one line per view, with each level indented by two more spaces: a
	 * FrameLayout with entry name content at 1080x1920 under "  " prints "  FrameLayout #content
	 * 1080x1920".
	 */
	private static void print(View view, String indent) {
		String id = "";
		if (view.getId() != View.NO_ID) {
			try {
				id = " #" + view.getResources().getResourceEntryName(view.getId());
			} catch (Resources.NotFoundException e) {
				// An id that has no resource entry falls back to its raw number.
				id = " #" + view.getId();
			}
		}
		System.out.println(indent + view.getClass().getSimpleName() + id + " " + view.getWidth() + "x" + view.getHeight());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
