package ee.meldalio.sso.client;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Typical workflow:
 * <ul>
 * <li> Create or get the service with e.g. {@link #getInstance()}.
 * <li> Set the backend URL with {@link #setAuthService(String)}. Optional, the URL can also
 * be set from the manifest file in {@link #setAuthServiceByContext(Context)} (set in <tt>meta-data</tt>
 * <tt>"ee.meldalio.ssoclient.backend_url"</tt>).
 * <li> Request authentication callbacks with {@link #submitAuth(String, JSONObject)}.
 * <li> Try to calculate the appropriate responses based on the received JSON
 * <li> Repeat for two-factor login as necessary.
 * <li> Finish with the session key with {@link #processResponse(JSONObject)}.
 * </ul>
 */
public class SSOService {
	public static final String MAIL_SERVICE = "mailService";
private static final String TAG = "SSOService";
/**
 * Sentinel compared with equals in authUrlFor, where it adds noSession=true instead of
 * sessionUpgrade.
 */
private static final String NO_SESSION = "no session";

private static final String HDR_COOKIE = "Cookie";
private static final String HDR_SET_COOKIE = "Set-Cookie";
private static final String HDR_CALLER = "X-SSO-Caller";
public static final String HDR_LOCALE = "Accept-Language";
public static final String HDR_USERNAME = "X-OpenAM-Username";
public static final String HDR_PASSWORD = "X-OpenAM-Password";
public static final String HDR_CHOICE = "X-OpenAM-Choice";
public static final String HDR_API_VERSION = "Accept-API-Version";

private static final String AUTH_API_VERSION = "resource=1.1, protocol=1.0";
private static final String TOKEN_KEY = "tokenId";
private static final String ERRORMSG_KEY = "errorMessage";
public static final String PARAM_CALLER = "clr";
public static final String PARAM_LIB = "lib";
public static final String PARAM_VALUE_LIB = "teliaapp";
/**
 * Milliseconds, so 20000 is 20 s. Both timeouts are set on every connection opened by postData
 * and getProfileAttributes.
 */
private static final int CONNECTION_TIMEOUT = 20000;
private static final int READ_TIMEOUT = 20000;
public static final String STRONG_AUTH_LEVEL = "2";
private static final String AUTH_RESTLET = "v1/authenticate";
private static final String SESSION_RESTLET = "v1/sessions";
private static final String PROFILE_RESTLET = "v1/attributes";


public static final String PROFILE_UID = "uid";
/**
 * AuthLevel value return from attributes
 */
public static final String SESSION_AUTH_LEVEL = "AuthLevel";
public static final String PROFILE_ISIKUKOOD = "isikukood";
public static final String PROFILE_ALIAS = "alias";
public static final String PROFILE_DISPLAY_NAME = "display-name";
public static final String PROFILE_MAIL = "mail";
public static final String PROFILE_OTHER_MAIL = "other-mail";
public static final String PROFILE_ALTERNATIVE_DISPLAY_NAMES = "alternative-display-names";
private static final String JSON_CONTENT_TYPE = "application/json";
/**
 * Sent as a Cookie name in getProfileAttributes, but as a header name in logout.
 */
private static final String SESSION_COOKIE = "iPlanetDirectoryPro";

private static SSOService service = null;

private String authService = null;
/**
 * Default caller prefix, used until setAuthServiceByContext replaces it with the real package name
 * and version.
 */
private String callerPrefix = "android/ee.meldalio.sso.client/0.1/1/";
private String authVer = "";
private SSOCookieStore cookieStore;
/**
 * Always callerPrefix + authVer; both setters recompute it, so their call order does not matter.
 */
private String caller = callerPrefix;

	/**
	 * Only creates a new service when there is no service created
	 */
	private SSOService() {
		Log.d(TAG, "Created");
        cookieStore = new SSOCookieStore();
	}

	/**
	 * Get the shared instance of the service.
	 *
	 * @return the shared instance
	 */
    public static SSOService getInstance() {
        // Locking on the class makes the instance be created once, even when the first calls
        // happen concurrently.
        synchronized (SSOService.class) {
            if(service == null) {
                service = new SSOService();
            }
        }
        return service;
    }

    /**
     * Gets the current list of cookies that have been received
     * @return an unmodifiable set containing the cookies
     */
    public Set<String> getCookies() {
        return cookieStore.getCookiesAsSet();
    }

    /**
     * Sets the internal cookie store to the given cookies
     * @param cookies - the set of cookies to set
     */
    public void setCookies(Set<String> cookies) {
        cookieStore.setCookiesFromSet(cookies);
    }

    /**
     * Removes all the cookies
     */
    public void clearCookies() {
        cookieStore.removeAll();
    }

    /**
	 * Set the authentication service URL (excluding any restlet paths). Can also be set from
	 * manifest in {@link #setAuthServiceByContext(Context)} or in other ways. A single
	 * trailing slash is removed automatically.
	 *
	 * @param theService URL without any restlet, leave out trailing slashes.
	 */
	public void setAuthService(String theService) {
		authService = theService;
		if(authService.endsWith("/")) {
            authService = authService.substring(0, authService.length() - 1);
        }
		Log.d(TAG, "Set authService URL to '" + authService + "'");
	}

	/**
	 * Sets the service URL from the application context and the manifest meta-data. Also sets the appropriate
	 * authentication caller info (see {@link #setAuthenticatorVersion(String)}).
	 * @param ctx the application context, e.g. an activity.
	 * @throws android.content.pm.PackageManager.NameNotFoundException if something goes wrong fetching metadata
	 */
	public void setAuthServiceByContext(Context ctx) throws PackageManager.NameNotFoundException {
		// If the manifest has no meta-data, metaData is null. A missing key makes getString return
		// null, which setAuthService cannot handle.
		setAuthService(ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), 
				PackageManager.GET_META_DATA).metaData.getString("ee.meldalio.ssoclient.backend_url"));

		PackageInfo pkg = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
		// For example, "android/com.example.app/1.2/12". After setAuthenticatorVersion("3.0") the
		// caller becomes "android/com.example.app/1.2/12/3.0".
		callerPrefix = "android/" + pkg.packageName + "/" + pkg.versionName + "/" + pkg.versionCode;
		caller = callerPrefix + authVer;
	}
	
	/**
	 * Set the version of the authenticator app in order to send it to the backend
	 * as part of the caller info.
	 * @param version Version
	 */
	public void setAuthenticatorVersion(String version) {
		authVer = "/" + version;
		caller = callerPrefix + authVer;
	}
	
	private void checkAuthService() {
		if(authService == null)  {
            throw new IllegalStateException("No authService set, use setAuthServiceByContext(ctx)");
        }
	}

	/**
	 * Post a byte array to the backend. This writes on the output stream just like
	 * {@link #postData(String, java.util.Map, String, String)} except this doesn't attempt to
	 * encode the String into a byte array.
	 *
	 * @param urlStr URL to open and post data to
	 * @param headers any headers to send
	 * @param contentType content type to use
	 * @param content the content to send (written as-is)
	 * @return the opened connection
	 * @throws java.io.IOException passing up any exceptions from the socket
	 */
	private HttpURLConnection postData(String urlStr, Map<String, String> headers, String contentType, byte[] content)
			throws IOException {
		Log.d(TAG, "posting " + contentType + " data to " + urlStr);
		HttpURLConnection huc = openHttpURL(urlStr);
		
		huc.setUseCaches(false);
		huc.setConnectTimeout(CONNECTION_TIMEOUT);
		huc.setReadTimeout(READ_TIMEOUT);
		// Redirects are not followed, so the first reply's status and Set-Cookie headers are what
		// the caller sees.
		huc.setInstanceFollowRedirects(false);
		huc.setDoOutput(true);
		huc.setRequestMethod("POST");
		huc.setRequestProperty("Content-Type", contentType);
		// Set before the extra headers, so a map entry with the same name replaces it.
		huc.setRequestProperty(HDR_CALLER, caller);
		
		if(headers != null) {
            for(Map.Entry<String, String> e: headers.entrySet()) {
                // Password and cookie values are masked in the log.
                Log.d(TAG, "adding header " + e.getKey() + ": " + (HDR_PASSWORD.equals(e.getKey())
                        || HDR_COOKIE.equals(e.getKey()) || SESSION_COOKIE.equals(e.getKey()) ? "*****" : e.getValue()));
                huc.setRequestProperty(e.getKey(), e.getValue());
            }
        }
		
		// Set after the extra headers, so it overrides any Accept-Language in the map. It is
		// skipped when the locale has no language.
		String language = Locale.getDefault().getLanguage();
		Log.d(TAG, "language: " + language);
		if(!TextUtils.isEmpty(language)) {
            huc.setRequestProperty(HDR_LOCALE, language);
        }
		if(content != null) {
			Log.d(TAG, "Posting " + content.length + " bytes of data.");
			// Must be called before getOutputStream. It sends the body unbuffered with a known
			// Content-Length.
			huc.setFixedLengthStreamingMode(content.length);
			huc.getOutputStream().write(content);
		}

		// Closing the stream finishes the request; the caller reads the response from the returned
		// connection.
		huc.getOutputStream().close();
		return huc;
	}

	/**
	 * Convenience function for string data which just calls
	 * {@link #postData(String, java.util.Map, String, byte[])} with the byte content of
	 * the string encoded as UTF-8. The string may be null.
	 *
	 * @param urlStr URL to open and post data to
	 * @param headers any headers to send
	 * @param contentType content type to use
	 * @param content the content to send (encoded as UTF-8)
	 * @return the opened connection
	 * @throws java.io.IOException passing up any exceptions from the socket
	 */
	private HttpURLConnection postData(String urlStr, Map<String, String> headers, String contentType, String content)
			throws IOException {
		try {
            // Null content becomes a null array, so no body is written.
            return postData(urlStr, headers, contentType, content != null ? content.getBytes("UTF-8") : null);
        } catch (UnsupportedEncodingException ex) {
			Log.e(TAG, "UTF-8 is unsupported?", ex);
			throw new SSOException("Failed assumption", ex);
		}
	}


	/**
	 * Return the URL for authentication.
	 *
	 * @param authType authIndexValue
	 * @param oldSession session for upgrade, "no session" for no session or null for none
	 * @return the appropriate login URL
	 */
	private String authUrlFor(String authType, String oldSession) {
		Uri.Builder builder = Uri.parse(authService).buildUpon().appendEncodedPath(AUTH_RESTLET).
				appendQueryParameter("authIndexType", "service").
				appendQueryParameter("authIndexValue", authType)
				.appendQueryParameter(PARAM_CALLER, caller)
                .appendQueryParameter(PARAM_LIB, PARAM_VALUE_LIB);

        // Null adds neither parameter. Any value other than NO_SESSION is sent as the session
        // token to upgrade.
        if(oldSession != null) {
            if (oldSession.equals(NO_SESSION)) {
                builder = builder.appendQueryParameter("noSession", "true");
            } else {
                builder = builder.appendQueryParameter("sessionUpgrade", oldSession);
            }
        }

		return builder.build().toString();
	}

	/**
	 * Reads the contents of the stream and closes it.
	 *
	 * @param in the input stream to read and close
	 * @return the string contents of the stream
	 * @throws java.io.IOException passing up any potential exceptions in loading the contents of
	 *         the stream.
	 */
	private String readStream(InputStream in) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		byte buf[] = new byte[1024];
		int i;
		try {
			while((i = in.read(buf)) > 0) {
                baos.write(buf, 0, i);
            }
			// Decoded as UTF-8 whatever charset the response declares.
			return baos.toString("UTF-8");
		} finally {
			// Runs on failure too, so the connection stream is always closed.
			in.close();
			baos.close();	
		}
	}
	
	private InputStream getContentStream(HttpURLConnection huc) throws IOException {
		// For 4xx and 5xx replies getInputStream throws, so the body is taken from the error
		// stream instead.
		if(huc.getResponseCode() >= 400) {
            return huc.getErrorStream();
        } else {
            return huc.getInputStream();
        }
	}
	
	/**
	 * Parse JSON content from an HTTP connection.
	 *
	 * @param huc open connection to get data from
	 * @return parsed JSON content
	 * @throws java.io.IOException if JSON content is invalid
	 */
	private JSONObject parseJsonContent(HttpURLConnection huc) throws IOException {
		try {
            return new JSONObject(readStream(getContentStream(huc)));
        } catch (JSONException e) {
			Log.d(TAG, "Failed to parse incoming JSON, server error?");
			// Bad JSON is turned into an IOException so callers handle it like a network failure.
			throw new IOException("Invalid protocol, server down or wrong URL?", e);
		}
	}

	/**
	 * Checks if the response has a session key.
	 *
	 * @param obj JSON response
	 * @return true if the response has a session key.
	 */
	public boolean hasSessionKey(JSONObject obj) {
		return obj.has(TOKEN_KEY);
	}

	/**
	 * Gets the session key from the response. Check for message existence with hasSessionKey() 
	 * first or handle SSOException.
	 *
	 * @param obj JSON response
	 * @return The session key.
	 */
	public String getSessionKey(JSONObject obj) {
		try {
            return obj.getString(TOKEN_KEY);
        }catch (JSONException e) {
			throw new SSOException("Unabe to read session key", e);
		}
	}

	/**
	 * Checks if the response has an error message in it.
	 *
	 * @param obj JSON response
	 * @return true if the response has an error message.
	 */
	public boolean hasErrorMessage(JSONObject obj) {
		return obj.has(ERRORMSG_KEY);
	}

	/**
	 * Gets the error message from the response. Check that it exists first or 
	 * handle SSOException when also getting them.
	 *
	 * @param obj JSON response
	 * @return The error message.
	 */
	public String getErrorMessage(JSONObject obj) {
		try {
            return obj.getString(ERRORMSG_KEY);
        } catch (JSONException e) {
			throw new SSOException("Unable to read error message", e);
		}
	}

	/**
	 * Returns an appropriate Cookie header value for all the ones we currently have,
	 * namely, looping through them all and adding them.
	 * @return the Cookie header value, or null if there are no cookies
	 */
	private String getCookieHeader() {
        return cookieStore.getCookieHeader();
    }

	/**
	 * Get all the cookies from the input connection to the cookie jar.
	 * @param huc connection whose Set-Cookie headers are stored
	 */
	private void getCookiesFromConnection(HttpURLConnection huc) {
		List<String> cookiesHeader = huc.getHeaderFields().get(HDR_SET_COOKIE);
        Log.d(TAG, "getCookiesFromConnection cookie count: " + (cookiesHeader != null ? cookiesHeader.size() : null));

        if (cookiesHeader != null) {
            for (String cookie : cookiesHeader) {
                cookieStore.add(cookie);
            }
        }
        Log.d(TAG, "getCookiesFromConnection cookieStore count: " + cookieStore.getCookiesAsSet().size());
    }

	/**
	 * Prepare default headers for the service, e.g. the API version header and optional
	 * cookie string.
	 * @param headers extra headers to include, or null
	 * @return the given headers plus API version and cookie headers.
	 */
	private Map<String, String> getAuthHeaders(Map<String, String> headers) {
		Map<String, String> authHeaders;
		
		if(headers == null) {
            authHeaders = new LinkedHashMap<String, String>();
        } else {
            // Copied so the caller's map is never modified. Caller headers keep their order, and
            // the API version and Cookie entries overwrite any with the same key.
            authHeaders = new LinkedHashMap<String, String>(headers);
        }
		
		authHeaders.put(HDR_API_VERSION, AUTH_API_VERSION);
		
		String cookieHeader = getCookieHeader();
		// Added only when the store holds at least one unexpired cookie.
		if (cookieHeader != null) authHeaders.put(HDR_COOKIE, cookieHeader);
		
		return authHeaders; // own shallow copy
	}
	
	/**
	 * Submit authentication callbacks and get the data back. Optionally handles upgrading a session
	 * to two-factor authentication.
	 * 
	 * <p>Set <tt>oldSession</tt> to null to start from scratch, or to the session
	 * token to request session upgrade to two-factor authentication of given
	 * session. Set <tt>callbacks</tt> to null to just request the notification.
	 * Processing the response is the same as usual.</p>
	 * 
	 * <p>Returns responses directly as parsed by {@link #parseJsonContent(java.net.HttpURLConnection)}
	 * from the response body.</p>
	 * 
	 * <p>This method does not handle login failure gracefully, and instead throws an exception in
	 * {@link #processResponse(JSONObject)}. In order to handle failures, monitor the returned
	 * JSON for <tt>tokenId</tt> (success) and <tt>errorMessage</tt> (failure) and act appropriately.</p>
	 * 
	 * @param authType name of authenticator
	 * @param oldSession session for upgrade, "no session" for no session, null for none
	 * @param headers any extra headers you'd like to give (accept-api is assumed!)
	 * @param callbacks callbacks to submit back (or null if not necessary)
	 * @return response data
 	 * @throws IOException on any problems
	 */
	public JSONObject submitAuth(String authType, String oldSession, Map<String, String> headers, JSONObject callbacks)
			throws IOException {
		// Fails before any network use if no backend URL has been set.
		checkAuthService();
		
		Log.d(TAG, "submitting callbacks for " + authType);
		Map<String, String> postHeaders = getAuthHeaders(headers);
		
		HttpURLConnection huc = postData(authUrlFor(authType, oldSession), postHeaders, JSON_CONTENT_TYPE, 
				callbacks == null ? "" : callbacks.toString());
		int responseCode;
		String responseMessage;
		try {
			responseCode = huc.getResponseCode();
			responseMessage = huc.getResponseMessage();
		} catch(IOException e) {
			Log.d(TAG, "IOException: " + e.getMessage(), e);
			// an unauthorized response still carries a JSON body worth parsing
			responseCode = huc.getResponseCode();
			responseMessage = huc.getResponseMessage();
			// Only 401 is tolerated. Any other failure is rethrown before cookies are stored or
			// the body is read.
			if(responseCode != HttpURLConnection.HTTP_UNAUTHORIZED) {
				throw e;
			}
		}
		Log.d(TAG, "submit responded with: " + responseCode + ": " + responseMessage);
		// Cookies are stored before parsing, so they are kept even if the body is not valid JSON.
		getCookiesFromConnection(huc);
		return parseJsonContent(huc);
	}
	
	/**
	 * Submit authentication callbacks and get the data back. This method does not attempt
	 * to upgrade an existing session (see {@link #submitAuth(String, String, Map, JSONObject)}).
	 *
	 * @param authType name of authenticator
	 * @param callbacks callbacks to submit back (or null if not necessary)
	 * @return response data
 	 * @throws IOException on any problems
	 */
	public JSONObject submitAuth(String authType, JSONObject callbacks) throws IOException {
        return submitAuth(authType, null, null, callbacks);
    }


	/**
	 * Process an authentication response. Returns session key on success (for {@link SSOService}), 
	 * throws exception otherwise.
	 *
	 * @param response JSON response to parse for successful data
	 * @return session key (valid for {@link SSOService})
	 */
	public String processResponse(JSONObject response) {
		// tokenId wins when a reply has both tokenId and errorMessage.
		if(hasSessionKey(response)) {
			// success!
			return getSessionKey(response);
		} else {
			// failure :-(
			String msg = "Authentication failed";
			if(hasErrorMessage(response)) {
				msg = getErrorMessage(response);
			}
			Log.i(TAG, msg);
			Log.d(TAG, "response: " + response);
			throw new SSOException(msg);
		}
	}

	/**
	 * Authenticate and return a session key.
	 *
	 * @param authType authentication type
	 * @param data header set or null, see {@link #submitAuth(String, String, java.util.Map, JSONObject)}
	 * @return session key; failures throw an {@link SSOException}
	 * @throws IOException on communications error
	 */
	public String oneShotAuth(String authType, Map<String, String> data) throws IOException {
		// The headers carry the credentials, and no callbacks are sent.
		return processResponse(submitAuth(authType, null, data, null));
	}
	
	/**
	 * Authenticate and return a session key.
	 *
	 * @param username username
	 * @param password password
	 * @return session key; failures throw an {@link SSOException}
	 * @throws IOException on communications error
	 */
	public String login(String username, String password) throws IOException {
		Log.d(TAG, "Trying to log in with username " + username);
		return oneShotAuth(MAIL_SERVICE, new HashMap<String, String>() {{
			put(HDR_USERNAME, username);
			put(HDR_PASSWORD, password);
		}});
	}
	

	
	/**
	 * Can be used to validate the user's username and password.
	 * 
	 * @param username username to authenticate
	 * @param password password to authenticate
	 * @return true if the response contains both "message" and "successUrl"
	 * @throws IOException on communications error
	 */
	public boolean checkUsernameAndPassword(String username, String password) throws IOException {
		// Sends noSession=true. Success is judged only by the "message" and "successUrl" keys,
		// never by tokenId.
		JSONObject reply = submitAuth(MAIL_SERVICE, NO_SESSION,
				new HashMap<String, String>() {{
					put(HDR_USERNAME, username);
					put(HDR_PASSWORD, password);
				}}, null);
	
		return  reply != null && reply.has("message") && reply.has("successUrl");
	}

	/**
	 * Logout.
	 *
	 * @param sessionKey session key
	 * @throws IOException on any problems
	 */
	public void logout(String sessionKey) throws IOException {
		checkAuthService();
		
		Log.d(TAG, "Trying to log out session");
		
		// avoid error output
		if(TextUtils.isEmpty(sessionKey)) {
			Log.d(TAG, "No session key, ignoring.");
            return;
        }
		String urlStr = Uri.parse(authService).buildUpon().appendEncodedPath(SESSION_RESTLET).
				appendQueryParameter("_action", "logout").appendQueryParameter(PARAM_CALLER, caller).build().toString();
		
		// The token goes in a header named after the session cookie. Stored cookies are not sent,
		// since postData adds none.
		Map<String, String> headers = Collections.singletonMap(SESSION_COOKIE, sessionKey);
		HttpURLConnection huc = postData(urlStr, headers, JSON_CONTENT_TYPE, "");
		JSONObject response = parseJsonContent(huc);
		
		Log.d(TAG, "logout responded with: " + response);
	}

	/**
	 * Return any one value from the given set, or null if none are available.
	 *
	 * @param values values
	 * @return one of the choices
	 */
	public static String valueOf(Set<String> values) {
		if(values == null || values.isEmpty()) return null;
		// With several values, which one is returned depends on HashSet iteration order.
		return values.iterator().next();
	}

	/**
	 * Get profile data from the attributes restlet.
	 *
	 * @param sessionKey session key for access control
	 * @param attributes any attributes desired
	 * @return map of all data
	 * @throws IOException on any communication error
	 */
	public Map<String, Set<String>> getProfileAttributes(String sessionKey,
			String ... attributes) throws IOException {
		checkAuthService();
		
		Uri.Builder builder = Uri.parse(authService).buildUpon().
				appendEncodedPath(PROFILE_RESTLET);

		if(attributes != null) {
		    for(String attribute : attributes) {
                // One attributenames parameter per attribute. For example, ("uid", "mail") gives
                // ?attributenames=uid&attributenames=mail. With none, no filter is sent.
                builder.appendQueryParameter("attributenames", attribute);
            }
        }

		builder.appendQueryParameter(PARAM_CALLER, caller);
		String urlStr = builder.build().toString();
		Log.d(TAG, "requesting data from " + urlStr);
		
		// No request method is set, so this is a GET.
		HttpURLConnection huc = openHttpURL(urlStr);
		huc.setConnectTimeout(CONNECTION_TIMEOUT);
		huc.setReadTimeout(READ_TIMEOUT);
		// Only the given session token is sent, not the cookies in the store.
		huc.addRequestProperty(HDR_COOKIE, SESSION_COOKIE + "=" + sessionKey);
		huc.addRequestProperty(HDR_CALLER, caller);

        for(String prop : huc.getRequestProperties().keySet()) {
            Log.d(TAG, "request property " + prop + " value "
                    + (HDR_COOKIE.equals(prop) ? "*****" : huc.getRequestProperties().get(prop)));
        }

		// Error replies are parsed too, because getContentStream falls back to the error stream.
		JSONObject obj = parseJsonContent(huc);
		Log.d(TAG, "Parsed JSON: " + obj.toString());
        // Must run before reading "attributes", so a server exception becomes an SSOException
        // rather than a JSON structure error.
        checkForExceptions(obj);

		
		Map<String, Set<String>> attrs = new HashMap<String, Set<String>>();
		try {
		JSONArray arr = obj.getJSONArray("attributes");
		for(int i=0; i<arr.length(); ++i) {
			JSONObject pair = arr.getJSONObject(i);
			Set<String> values = new HashSet<String>();
			// Duplicate values collapse into one. If a name appears twice, the later entry
			// replaces the earlier one.
			for(int j=0; j<pair.getJSONArray("values").length(); ++j) {
                values.add(pair.getJSONArray("values").getString(j));
            }
			attrs.put(pair.getString("name"), values);
		} 
		} catch(JSONException ex) {
			throw new SSOException("Invalid JSON structure from attribute-service", ex);
		}
		
		return attrs;


    }

    private void checkForExceptions(JSONObject obj) {
        if (!obj.has("exception")){
            return;
        }
        try {
            // Only the TokenExpired name maps to SSOSessionInvalidException. A missing name or
            // message ends in the generic SSOException below.
            if (obj.getJSONObject("exception").get("name").equals("com.sun.identity.idsvcs.TokenExpired")) {
                throw new SSOSessionInvalidException("Token is expired");
            } else {
                throw new SSOException(obj.getJSONObject("exception").getString("message"));
            }
        } catch (JSONException e) {
            throw new SSOException("Invalid message from server", e);
        }
    }

    private HttpURLConnection openHttpURL(String urlStr) throws IOException {
        try {
            // A malformed URL here means a bad backend setting, so it becomes an
            // IllegalStateException instead of an IOException.
            return (HttpURLConnection)new URL(urlStr).openConnection();
        } catch (MalformedURLException e) {
            Log.e(TAG, "Invalid backend URL? " + urlStr, e);
            throw new IllegalStateException("Invalid backend URL? " + urlStr, e);
        }
    }


    /**
	 * Gets a single attribute by wrapping {@link #getProfileAttributes(String, String...)}
	 * and takes the first attribute from the set.
	 *
	 * @param sessionKey session key
	 * @param attribute attribute to get
	 * @return the attribute or null if there are no fields
	 * @throws IOException on network error or if not authorized to access given attributes
	 */
	public String getSingleAttribute(String sessionKey, String attribute) throws IOException {
		// Returns null when the reply does not contain the attribute.
		return SSOService.valueOf(getProfileAttributes(sessionKey, attribute).get(attribute));
	}

	/**
	 * Any exception, including network errors and expired tokens, yields false. With strongAuth
	 * the cleaned value must equal "2" exactly, so "/a:1|/b:2" (cleaned to "1|2") fails.
	 */
	public boolean isValid(String session, boolean strongAuth) {
		try {
			String value = removeRealms(getSingleAttribute(session, SESSION_AUTH_LEVEL));
			return value != null && (! strongAuth || STRONG_AUTH_LEVEL.equals(value));
		} catch (Exception ex) {
			Log.d(TAG, "Validating token failed with", ex);
			return false;
		}
	}


	/**
	 * Removes realm names from token data. These are on the form
	 * "/XXX|level:data|/XXX|level:data", so they're split by | into slash-separated runs,
	 * and each run is split by : and only the second value is used in order to remove
	 * realm names. Keeps the rest of the string for future use, even though not specified.
	 *
	 * @param token potential token data with realm name prefixes
	 * @return the token data without realm names, or null if the token is null
	 */
	public static String removeRealms(String token) {
		// An empty string comes back as an empty string.
		if(token == null) return null;
		StringBuilder out = new StringBuilder();

		boolean firstTime = true;
		// String.split drops trailing empty parts, so "/a:1|" gives "1".
		for(String x: token.split("\\|")) {
			Log.d(TAG, "Token: '" + x + "'");
			if(!firstTime) {
                out.append("|");
            } else {
                firstTime = false;
            }
			int pos = x.indexOf(':');
			// Requiring pos > 0 keeps parts that start with ':' unchanged: ":x" stays ":x", while
			// "/a:2" becomes "2".
			if(pos > 0) {
                out.append(x.substring(pos + 1));
            } else {
                out.append(x);
            }
		}
		Log.d(TAG, "Removed realm info: '" + token + "' -> '" + out + "'");
		return out.toString();
	}
}
