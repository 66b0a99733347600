package stubs.sso;

import android.content.Context;
import android.net.Uri;

import ee.meldalio.sso.client.R;
import ee.meldalio.sso.client.SSOService;

/**
 * Runs the SSO stand-in once for the test JVM, on the port of the manifest's backend URL, and
 * points SSOService at it as the app does.
 */
public final class SsoStandIn {
	private static SsoServer server;

	public static synchronized SsoServer start(Context context) throws Exception {
		if (server == null) {
			server = SsoServer.start(Uri.parse(context.getString(R.string.sso_backend_url)).getPort());
		}
		SSOService.getInstance().setAuthServiceByContext(context);
		return server;
	}
}
