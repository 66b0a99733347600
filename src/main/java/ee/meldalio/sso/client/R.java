package ee.meldalio.sso.client;

public final class R {

	public static final class string {

		public static final int sso_backend_url = 0x7f080096;
	}
}
