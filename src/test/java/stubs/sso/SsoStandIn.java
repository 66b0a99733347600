package stubs.sso;

import android.content.Context;
import android.net.Uri;

import ee.meldalio.sso.client.R;
import ee.meldalio.sso.client.SSOService;

/**
 * Runs the SSO stand-in once for the test JVM (whatever Robolectric sandbox asks first), on the
 * port of the manifest's backend URL, and points SSOService at it as the app does.
 */
public final class SsoStandIn {

	public static void start(Context context) throws Exception {
		synchronized (System.class) {
			if (System.getProperty("stubs.sso.started") == null) {
				SsoServer.start(Uri.parse(context.getString(R.string.sso_backend_url)).getPort());
				System.setProperty("stubs.sso.started", "true");
			}
		}
		SSOService.getInstance().setAuthServiceByContext(context);
	}
}
