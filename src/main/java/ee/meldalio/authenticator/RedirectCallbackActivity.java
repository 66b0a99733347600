/*
 * Reads a JSON authentication state from the launching intent, picks out its redirect callback and
 * loads the given URL in a WebView, either by GET or by POST with the callback's form data. The
 * WebView client watches each navigation, and when a URL starts with RETURN_INTERCEPT_PREFIX it
 * takes the response from that URL, returns it through setResult and closes the activity. Back
 * press, the dismiss button, an unknown callback type or a JSON error all end the activity as
 * cancelled through the same sendToTarget path.
 */
package ee.meldalio.authenticator;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads callback data from intent and posts it to URL in WebView window.
 * Finishes when intercepts teliaapp://return? URL and returns encoded response param to caller.
 */
public class RedirectCallbackActivity extends Activity {
    private static final String TAG = RedirectCallbackActivity.class.getName();

    /**
     * Intent extra holding the state as a JSON string; it needs a callbacks array, or the activity
     * cancels at once.
     */
    public static final String EXTRA_STATE = "jsonState";
    /**
     * Optional style resource applied before the layout is inflated; the app theme is used when
     * the extra is absent.
     */
    public static final String EXTRA_THEME = "themeResId";
    /**
     * Result extra key under which the extracted response string is returned together with
     * RESULT_OK.
     */
    public static final String RESULT_ENCODED_RESPONSE = "encodedResponse";

    /**
     * Query parameter read from the intercepted return URL; if it is absent, the raw remainder of
     * the URL is used instead.
     */
    private static final String PARAM_ENCODED_RESPONSE = "encoded_response";
    private static final String REDIRECT_METHOD_GET = "GET";
    /**
     * Charset URLEncoder uses for both keys and values of the POST body.
     */
    private static final String DEFAULT_ENCODING = "ISO-8859-1";
    /**
     * Navigations that begin with this prefix are caught and turned into a result instead of being
     * loaded.
     */
    private static final String RETURN_INTERCEPT_PREFIX = "teliaapp://return?";

    /**
     * Parsed intent state; it is an empty object when there is no intent or the JSON fails to
     * parse, and an empty object has no callbacks, so the activity cancels.
     */
    private JSONObject state;

    private void sendCancelToTarget() {
        Log.d(TAG, "sendCancelToTarget()");
        sendToTarget(null);
    }

    /**
     * Single exit point: a null or empty response is reported as RESULT_CANCELED with no data,
     * anything else as RESULT_OK carrying the string, and the activity finishes in both cases.
     */
    private void sendToTarget(String encodedResponse) {
        Log.d(TAG, "sendToTarget encodedResponse: " + encodedResponse);

        if (encodedResponse == null || encodedResponse.isEmpty()) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        Intent output = new Intent();
        output.putExtra(RESULT_ENCODED_RESPONSE, encodedResponse);

        setResult(RESULT_OK, output);
        finish();
    }

    /**
     * The back key counts as a cancellation, so the caller still receives a result.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed()");
        sendCancelToTarget();
    }

    /**
     * Parses the state and theme, inflates the layout, then wires up the WebView for the redirect
     * callback it finds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate savedInstanceState: " + savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            String stateStr = intent.getStringExtra(EXTRA_STATE);
            try {
                state = new JSONObject(stateStr);
            } catch (JSONException e) {
                Log.e(TAG, "JSON parsing failed: " + e.getMessage(), e);
                state = new JSONObject();
            }

            int themeResId = intent.getIntExtra(EXTRA_THEME, R.style.AppTheme);
            Log.d(TAG, "onCreate themeResId: " + themeResId);
            // setTheme has to run before setContentView, or the inflated views would not pick up
            // this theme.
            setTheme(themeResId);
        } else {
            state = new JSONObject();
        }

        setContentView(R.layout.sso_activity_redirect_callback);

        try {
            // getJSONArray throws when callbacks is missing, and the outer catch turns that into a
            // cancel.
            JSONArray callbacks = state.getJSONArray("callbacks");
            int callbacksSize = callbacks.length();
            for (int i = 0; i < callbacksSize; i++) {
                JSONObject cb = callbacks.getJSONObject(i);
                Log.d(TAG, cb.toString(4));
                String type = cb.getString("type");
                switch (type) {
                    case "RedirectCallback":
                        String redirectUrl = JSONUtils.getCallbackOutputValueString(cb, "redirectUrl");
                        String redirectMethod = JSONUtils.getCallbackOutputValueString(cb, "redirectMethod");
                        Map<String, String> redirectData = JSONUtils.getCallbackOutputValueMap(cb, "redirectData");
                        Log.d(TAG, "RedirectCallback redirectUrl: " + redirectUrl +
                                ", redirectMethod: " + redirectMethod + ", redirectData: " + redirectData);

                        // Builds a form-encoded body; for example, entries a='1 2' and b='x&y'
                        // become a=1+2&b=x%26y. The separator is set only after a successful
                        // append, so a skipped entry leaves no stray ampersand.
                        String prefix = "";
                        StringBuilder builder = new StringBuilder();
                        for(Map.Entry<String, String> entry : redirectData.entrySet()) {
                            try {
                                builder.append(prefix).
                                        append(URLEncoder.encode(entry.getKey(), DEFAULT_ENCODING)).
                                        append("=").
                                        append(URLEncoder.encode(entry.getValue(), DEFAULT_ENCODING));
                                prefix = "&";
                            } catch (UnsupportedEncodingException e) {
                                Log.w(TAG, "Encoding URL parameters failed: " + e.getMessage(), e);
                            }
                        }
                        String postData = builder.toString();
                        Log.d(TAG, "RedirectCallback postData: " + postData);

                        WebView webView = (WebView) findViewById(R.id.callbackWebview);
                        WebSettings webSettings = webView.getSettings();
                        webSettings.setJavaScriptEnabled(true);

                        // The client is installed before any load starts, so even the first
                        // navigations pass through the intercept.
                        webView.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                super.onPageStarted(view, url, favicon);
                                Log.d(TAG, "webView onPageStarted url: " + url);
                            }

                            @Override
                            public void onPageFinished(WebView view, String url) {
                                super.onPageFinished(view, url);
                                Log.d(TAG, "webView onPageFinished url: " + url);

                                // Reset scroll position shortly after the page has finished loading
                                final WebView finalView = view;
                                // The Handler is created on the UI thread, where WebViewClient
                                // callbacks run, so the delayed scrollTo also executes there.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        finalView.scrollTo(0, 0);
                                    }
                                }, 250L);
                            }

                            // Returning true stops the WebView from loading the return URL;
                            // returning false leaves every other URL to load normally.
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                boolean result = false;

                                Log.d(TAG, "webView shouldOverrideUrlLoading url: " + url);
                                if (url.startsWith(RETURN_INTERCEPT_PREFIX)) {
                                    Uri uri = Uri.parse(url);
                                    // getQueryParameter gives back the decoded value, while the
                                    // fallback below keeps the raw text.
                                    String encodedResponse = uri.getQueryParameter(PARAM_ENCODED_RESPONSE);
                                    // note that this method should work even if "encoded_response" parameter is missing
                                    if (encodedResponse == null) {
                                        // Everything after the prefix becomes the response, so
                                        // prefix + 'abc' yields 'abc'; an empty remainder ends in
                                        // a cancel through sendToTarget.
                                        encodedResponse = url.substring(RETURN_INTERCEPT_PREFIX.length());
                                    }
                                    Log.d(TAG, "webView shouldOverrideUrlLoading encodedResponse: " + encodedResponse);
                                    sendToTarget(encodedResponse);
                                    result = true;
                                }

                                return result;
                            }
                        });

                        // Any method other than GET, including a missing one, is sent as a POST
                        // carrying the encoded body.
                        if (REDIRECT_METHOD_GET.equalsIgnoreCase(redirectMethod)) {
                            webView.loadUrl(redirectUrl);
                        } else {
                            // postUrl sends the bytes as an application/x-www-form-urlencoded
                            // request body.
                            webView.postUrl(redirectUrl, postData.getBytes());
                        }

                        // The dismiss button gives the user a way out that reports a cancel.
                        Button dismissBtn = (Button) findViewById(R.id.callbackDismiss);
                        dismissBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d(TAG, "dismissBtn onClick");
                                sendCancelToTarget();
                            }
                        });
                        break;
                    // Any other callback type cancels the activity, because this screen handles
                    // redirects alone.
                    default:
                        Log.e(TAG, "unprocessed callback: " + cb);
                        sendCancelToTarget();
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON parsing failed: " + e.getMessage(), e);
            sendCancelToTarget();
        }
    }
}
