package ee.meldalio.sso.auth;

public final class R {
	public static final class style {
		/** SSO Auth library application theme.
       */ 	 
		public static final int SSOAuthAppTheme=0x7f0a009b;
    }
	
	public static final class string {
		public static final int sso_backend_url=0x7f080096;

		public static final int sso_ssoclient_activity_login_title=0x7f08006a;

		public static final int sso_ssoclient_choose_account_cancelled;
		public static final int sso_ssoclient_choose_account_returned_invalid_account;
		public static final int sso_ssoclient_chooseaccount_title;
		public static final int sso_ssoclient_fatal_error;
		public static final int sso_ssoclient_progressdialog_cancelled;
		public static final int sso_ssoclient_progressdialog_text;
		public static final int sso_ssoclient_progressdialog_title;
		static {
			sso_ssoclient_choose_account_cancelled=0x7f08006b;
			sso_ssoclient_choose_account_returned_invalid_account=0x7f08006c;
			sso_ssoclient_chooseaccount_title=0x7f08006d;
			sso_ssoclient_fatal_error=0x7f08006e;
			sso_ssoclient_progressdialog_cancelled=0x7f08006f;
			sso_ssoclient_progressdialog_text=0x7f080070;
			sso_ssoclient_progressdialog_title=0x7f080071;
		}
	}
}
