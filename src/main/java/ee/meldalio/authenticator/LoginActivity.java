/*
 * Builds the login chooser screen. onCreate reads the intent's options bundle into AuthOptions and
 * applies locale and theme before inflating the layout. It then hides or shows blocks of login
 * methods, depending on whether a strong token was requested and whether an account is being
 * re-authenticated. The blocks are wrapped in an ExpandableListView, and the block matching the
 * selected login method is expanded. Messages passed to reportError appear as an HTML alert
 * dialog, activity results are forwarded to the fragment at facebook_fragment, and orientation
 * changes are timestamped to spot frequent rotation.
 */
package ee.meldalio.authenticator;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import ee.meldalio.sso.auth.AuthOptions;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Silences lint's check for an activity not declared in the manifest.
 */
@SuppressLint("Registered")
public class LoginActivity extends MethodContainerActivity {
    /**
     * Intent extra keys. A token type of "strong" limits the screen to secure login, and
     * KEY_OPTIONS holds a bundle that may carry "old_session" and serialized "auth_options".
     */
    public static final String KEY_AUTH_TOKEN_TYPE =
            "LoginActivity.authTokenType";
    public static final String KEY_ACCOUNT =
            "LoginActivity.account";
    public static final String KEY_OPTIONS =
            "LoginActivity.options";
    private static final String TAG = LoginActivity.class.getName();
    /**
     * Used as is when the intent has no KEY_OPTIONS bundle; replaced by the deserialized options
     * otherwise.
     */
    private AuthOptions authOptions = new AuthOptions();
    private ExpandableListView expandableListView;
    /**
     * ROTATION_COUNT orientation changes within ROTATION_WINDOW_MILLIS (30 s) trigger a toast.
     */
    private static final int ROTATION_COUNT = 5;
    private static final long ROTATION_WINDOW_MILLIS = 30000L;
    private List<Long> rotations = new LinkedList<Long>();
    /**
     * Last seen orientation, so a configuration change counts as a rotation only when the
     * orientation really differs.
     */
    private int orientation;

    /**
     * activity displays AlertDialog message in UI thread
     */
    @Override
    public void reportError(final int code, final String msg) {
        // Blank or whitespace-only messages produce no dialog.
        if (msg == null || msg.trim().length() == 0) {
            return;
        }
        // The dialog is built on the UI thread, so this method can be called from any thread.
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                // skip if the activity is already finishing
                if (isFinishing()) {
                    return;
                }
                
                // The message is parsed as HTML, so markup and links in it are rendered instead of
                // shown as raw text.
                Spanned myMessage = Html.fromHtml(msg);
                
                final AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this)
                        .setTitle(R.string.sso_loginactivity_login_failed)
                        .setMessage(myMessage)
                        .setCancelable(true)
                        .setPositiveButton(R.string.sso_loginactivity_ok, new DialogInterface.OnClickListener() {
                            // Empty handler: the OK button only dismisses the dialog.
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create();
                alertDialog.show();
                
                // The message view can be found only after show(). Attaching LinkMovementMethod
                // then makes links in the HTML message tappable.
                TextView msgTxt = (TextView)alertDialog.findViewById(android.R.id.message);
                msgTxt.setMovementMethod(LinkMovementMethod.getInstance());
            }
        });
    }

    private void setActivityTitle(String newTitle) {
        // Needs the layout set by changeThemeAndLayout, which onCreate runs before any call here.
        TextView textView = (TextView) findViewById(R.id.titleText);
        textView.setText(newTitle);
    }
    
    private void explainActivity(String explanation) {
        TextView textView = (TextView) findViewById(R.id.titleDescription);
        textView.setText(explanation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Set only when the options bundle carries "old_session", which marks re-authentication of
        // an existing account.
        String oldSessionId = null;
        
        if (getIntent().hasExtra(LoginActivity.KEY_OPTIONS)) {
            Bundle options = getIntent().getBundleExtra(LoginActivity.KEY_OPTIONS);
            if (options != null && options.containsKey("old_session")) {
                oldSessionId = options.getString("old_session");
            }

            // A null options bundle passes null to deserialize.
            authOptions = AuthOptions.deserialize(options == null ? null : options.getString("auth_options"));
        }

        // Baseline that onConfigurationChanged compares against to detect orientation flips.
        orientation = getResources().getConfiguration().orientation;
        // Locale comes first so strings inflated by setContentView use it. The theme must also be
        // set before that inflation, and every findViewById below depends on the layout it loads.
        changeLocale();
        changeThemeAndLayout();
        
        // Any token type other than "strong", including none, is treated as regular.
        boolean strong = "strong".equals(getIntent().getStringExtra(LoginActivity.KEY_AUTH_TOKEN_TYPE));
        boolean showStrongMethods = true;

        Account forAccount = getIntent().getParcelableExtra(LoginActivity.KEY_ACCOUNT);
        if (forAccount != null) {
            setActivityTitle(getString(R.string.sso_login_title_log_in));
            // An old session id means re-authentication. Strong asks the user to upgrade.
            // Otherwise showStrongMethods is cleared, which later hides the bank, secure and Smart-ID
            // blocks.
            if (!TextUtils.isEmpty(oldSessionId)) {
                if (strong) {
                    explainActivity(MessageFormat.format(getString(R.string.sso_explain_please_upgrade),
                            forAccount.name));   
                } else {
                    showStrongMethods = false;

                    explainActivity(MessageFormat.format(getString(R.string.sso_explain_choose_regular_auth),
                            forAccount.name));
                }
            } else {
                // An account without an old session means a user is being added, not
                // re-authenticated.
                Log.d(TAG, "add user with account: " + forAccount);
                explainActivity(getString(R.string.sso_explain_add_user));
            }
        } else {
            setActivityTitle(getString(R.string.sso_activity_login_title));
            // When the options ask to hide the title, the description view is removed from the
            // layout instead of being filled.
            if (authOptions.shouldHideTitle()) {
                TextView textView = (TextView) findViewById(R.id.titleDescription);
                textView.setVisibility(View.GONE);
            } else {
                explainActivity(getString(R.string.sso_activity_login_note));
            }
        }
        
        if (strong) {
            // secure login only
            findViewById(R.id.socialMediaLayoutBlock).setVisibility(View.GONE);
            findViewById(R.id.passwordLoginLayoutBlock).setVisibility(View.GONE);
            // Preselecting mobileid makes openDefaultView expand the secure block, replacing any
            // method from the options.
            authOptions.setLoginMethod(AuthOptions.LoginMethod.mobileid);
        }

        // Example: a regular token with an old session gives strong false and showStrongMethods
        // false. Only the social, password, dummy-free and cancel blocks remain, and a null method
        // becomes social.
        if (!strong && !showStrongMethods) {
            findViewById(R.id.bankLoginLayoutBlock).setVisibility(View.GONE);
            findViewById(R.id.secureLoginLayoutBlock).setVisibility(View.GONE);
            findViewById(R.id.smartIdLoginLayoutBlock).setVisibility(View.GONE);
            // make sure social login is selected
            if (authOptions.getLoginMethod() == null) {
                authOptions.setLoginMethod(AuthOptions.LoginMethod.social);
            }
        }
        // The dummy block appears only when the sso_allow_dummy resource is true and strong
        // methods are not suppressed.
        if((strong || showStrongMethods) && getResources().getBoolean(R.bool.sso_allow_dummy)) {
            findViewById(R.id.dummyLoginLayoutBlock).setVisibility(View.VISIBLE);
        }

        Button cancelButton = (Button) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Log.d(TAG, "User cancelled initial login");
                // Cancel returns RESULT_CANCELED to the caller and closes the screen.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        // Wraps all seven blocks, including those hidden above, together with the chosen theme.
        expandableListView = new ExpandableListView(this,
                new View[]{
                    findViewById(R.id.secureLoginLayoutBlock),
                    findViewById(R.id.bankLoginLayoutBlock),
                    findViewById(R.id.smartIdLoginLayoutBlock),
                    findViewById(R.id.socialMediaLayoutBlock),
                    findViewById(R.id.passwordLoginLayoutBlock),
                    findViewById(R.id.dummyLoginLayoutBlock),
                    findViewById(R.id.cancelLayoutBlock)
                },
                authOptions.getTheme());

        // Runs last, after the strong or regular handling may have changed the login method.
        openDefaultView();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "Before onActivityResult();");
        super.onActivityResult(requestCode, resultCode, data);
        Fragment facebookLoginFragment = getFragmentManager().findFragmentById(R.id.facebook_fragment);
        // Every result, whatever its request code, is passed on to the fragment at
        // facebook_fragment.
        facebookLoginFragment.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "After onActivityResult();");
    }
    
    private void changeThemeAndLayout() {
        // A missing theme defaults to dark and is stored back, so the later theme checks and
        // ExpandableListView see dark.
        if (authOptions.getTheme() == null) {
            authOptions.setTheme(AuthOptions.Theme.dark);
        }
        Log.d(TAG, "Theme changing " + authOptions.getTheme());
        // The light theme pairs with gray_text on the cancel button; any other theme uses
        // AppTheme_Dark and gray_text_light.
        setTheme(AuthOptions.Theme.light.equals(authOptions.getTheme()) ?
                R.style.AppTheme_Light :
                R.style.AppTheme_Dark);
        setContentView(R.layout.sso_activity_login);
        
        Button cancelButton = (Button) findViewById(R.id.cancelButton);
        
        cancelButton.setTextColor(getResources()
                .getColor(AuthOptions.Theme.light.equals(authOptions.getTheme()) ? R.color.gray_text : R.color.gray_text_light));
    }
    
    private void changeLocale() {
        Log.d(TAG, "Locale changing " + authOptions.getLocale());
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        // Without a locale in the options, the device default is reapplied. Otherwise the given
        // language becomes both the JVM default and the resource locale.
        if (authOptions == null || authOptions.getLocale() == null) {
            conf.locale = Locale.getDefault();
        } else {
            Locale myLocale = new Locale(authOptions.getLocale());
            Locale.setDefault(myLocale);
            conf.locale = myLocale;
        }
        res.updateConfiguration(conf, null);
    }
    
    private void openDefaultView() {
        // The social media block is the fallback for no method or for a method the switch does not
        // list.
        int defaultId = R.id.socialMediaLayoutBlock;
        AuthOptions.LoginMethod method = authOptions.getLoginMethod();
        Log.d(TAG, "Expanding view " + method);
        if (method == null) {
            expandableListView.expandView(defaultId);
        } else {
            switch(method) {
            case mobileid: expandableListView.expandView(R.id.secureLoginLayoutBlock); break;
            case banks: expandableListView.expandView(R.id.bankLoginLayoutBlock); break;
            case smartid: expandableListView.expandView(R.id.smartIdLoginLayoutBlock); break;
            case social: expandableListView.expandView(R.id.socialMediaLayoutBlock); break;
            case email: expandableListView.expandView(R.id.passwordLoginLayoutBlock); break;
            default: expandableListView.expandView(defaultId);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int newOrientation = newConfig.orientation;
        // Only real orientation flips count; other configuration changes leave the rotation list
        // alone.
        if (orientation != newOrientation) {
            Log.d(TAG,"orientation changed");
            long currentTimeMillis = System.currentTimeMillis();
            this.rotations.add(currentTimeMillis);

            // Drops timestamps older than the window. Example: changes at 0, 10, 20, 25 and 29 s
            // leave five entries at 29 s and show the toast. A sixth change at 35 s removes the 0
            // s entry, keeps five and shows the toast again.
            for (Iterator<Long> i = this.rotations.iterator(); i.hasNext();) {
                if (i.next() < currentTimeMillis - ROTATION_WINDOW_MILLIS) {
                    i.remove();
                }
            }

            Log.d(TAG,"rotations: " + this.rotations);

            // rotated too often
            if (this.rotations.size() >= ROTATION_COUNT) {
                // The toast shows a fixed label followed by the application package name.
                Toast.makeText(this, "SSO Authenticator 0.7.0-HEAD-5446e9f 2 " + getApplicationContext().getPackageName(),
                        Toast.LENGTH_LONG).show();
            }

            // The new orientation becomes the baseline for the next change.
            orientation = newOrientation;
        }
        
    }
    
    
    
    
}
