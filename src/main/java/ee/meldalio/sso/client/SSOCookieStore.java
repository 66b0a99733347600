package ee.meldalio.sso.client;

import android.util.Log;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Internal class for storing cookies returned from POSTs and GETs
 */
public class SSOCookieStore {

	private static final String TAG = SSOCookieStore.class.getSimpleName();

    // Store the cookies in a Set which ignores duplicate cookie strings.
    private final Set<String> store = new HashSet<String>();

    public SSOCookieStore() {
	}

    /**
     * Returns the cookies as parsed List of HttpCookie objects. Skips the cookies that have expired.
     * @return a List of HttpCookies object parsed from the store
     */
    private List<HttpCookie> getHttpCookies() {
        // Not synchronized itself; it relies on its synchronized callers because it deletes
        // expired entries from the store while iterating.
        List<HttpCookie> httpCookies = new ArrayList<HttpCookie>();
        for (Iterator<String> iterator = store.iterator(); iterator.hasNext();) {
            String cookie =  iterator.next();
            // Only the first cookie parsed from each stored string is used. An unparseable string
            // makes HttpCookie.parse throw IllegalArgumentException.
            HttpCookie httpCookie = HttpCookie.parse(cookie).get(0);
            if (httpCookie.hasExpired()) {
                // Removing through the iterator avoids a ConcurrentModificationException during
                // the loop.
                iterator.remove();
            } else {
                httpCookies.add(httpCookie);
            }

        }
        return httpCookies;
    }

    /**
     * Used to restore cookies from the previous run or a serialized cookie store
     * @param cookies - the cookie set returned from {@link SSOService#getCookies()}
     */
    public synchronized void setCookiesFromSet(Set<String> cookies) {
        Log.d(TAG, "setCookies cookie count: " + (cookies != null ? cookies.size() : null));

        // Null or empty input leaves the store untouched. Restored cookies are merged into the
        // current ones, not swapped in.
        if (cookies != null && ! cookies.isEmpty()) {
            for (String cookie : cookies) {
                HttpCookie httpCookie = HttpCookie.parse(cookie).get(0);
                if (httpCookie.hasExpired()) {
                    remove(cookie);
                } else {
                    store.add(cookie);
                }

            }
            Log.d(TAG, "setCookies after store count: " + store.size());
        }
    }

    /**
     * Returns the cookies as Set of Strings
     * @return a Set of Strings parsed from the store
     */
    public synchronized Set<String> getCookiesAsSet() {
        Set<String> cookies = new HashSet<String>();
        for (String cookie : store) {
            cookies.add(cookie);
        }

        // A copy is returned, so callers cannot change the store, and later changes do not show up
        // in the result.
        return Collections.unmodifiableSet(cookies);
    }

    /**
     * Returns a value for Cookie header to add to requests
     *
     * @return a value for Cookie header
     */
    public synchronized String getCookieHeader() {
        List<HttpCookie> httpCookies = getHttpCookies();

        if (httpCookies.isEmpty()) {
            // Null, not an empty string, so the Cookie header can be left out entirely.
            return null;
        }

        StringBuilder cookieHeaderValueBuilder = new StringBuilder();
        boolean firstTime = true;

        for (HttpCookie c : httpCookies) {
            if (firstTime) {
                firstTime = false;
            } else {
                cookieHeaderValueBuilder.append("; ");
            }
            // Only name=value pairs are sent, not attributes such as Path or Expires. For example,
            // two cookies give "a=1; b=2".
            cookieHeaderValueBuilder.append(c.getName()).append("=").append(c.getValue());
        }
        return cookieHeaderValueBuilder.toString();
    }

    /**
     * This method stores a cookie if it has not expired, in place of any stored cookie with the
     * same name, domain and path; otherwise it removes that cookie from the store
     *
     * @param cookie the cookie to store
     */
    public synchronized void add(String cookie) {
        HttpCookie httpCookie = HttpCookie.parse(cookie).get(0);
        Log.d(TAG, "add cookie: " + httpCookie.getName());
        // A stored cookie with the same name, domain and path is dropped whatever its value, so an
        // expired string deletes it and a new value replaces it. An expired string is never stored.
        for (Iterator<String> iterator = store.iterator(); iterator.hasNext();) {
            if (HttpCookie.parse(iterator.next()).get(0).equals(httpCookie)) {
                iterator.remove();
            }
        }
        if (!httpCookie.hasExpired()) {
            store.add(cookie);
        }
        Log.d(TAG, "add after store count: " + store.size());
    }

    /**
     * Not synchronized; it is called only from synchronized methods.
     */
    private boolean remove(String cookie) {
        Log.d(TAG, "remove cookie: " + HttpCookie.parse(cookie).get(0).getName());
        boolean result = false;
        if (store.contains(cookie)) {
            Log.d(TAG, "removing cookie");
            result = store.remove(cookie);
        }
        return result;
    }

    public synchronized boolean removeAll() {
        Log.d(TAG, "removeAll()");
        // True only if something was actually cleared.
        boolean result = ! store.isEmpty();
        store.clear();
        return result;
    }

    @Override
    public synchronized String toString() {
        return "SSOCookieStore{" +
                "store=" + store +
                '}';
    }
}
