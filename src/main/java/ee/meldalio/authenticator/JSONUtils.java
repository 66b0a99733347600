/*
 * Reads and writes fields inside authentication callback JSON, where a response holds a
 * "callbacks" array and each callback has a "type" plus "input" and "output" arrays of objects
 * with "name" and "value". The setters and getCallbackInputValue work on the first input entry
 * only. The output getters scan every output entry for a matching name. JSON failures are logged
 * and absorbed: setters leave the callback as it was, and getters return null or an empty
 * collection. The only cases that throw IllegalArgumentException are blank keys and an unsupported
 * type.
 */
package ee.meldalio.authenticator;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JSONUtils {
    private static final String TAG = JSONUtils.class.getSimpleName();
    /**
     * Public key names and callback type names, so other classes can use the same spellings as the
     * helpers below.
     */
    public static final String
    JSON_KEY_AUTH_ID = "authId",
    JSON_KEY_CALLBACKS = "callbacks",
    JSON_KEY_TYPE = "type",
    JSON_KEY_INPUT = "input",
    JSON_KEY_OUTPUT = "output",
    JSON_KEY_NAME = "name",
    JSON_KEY_VALUE = "value",
    JSON_KEY_HEADER = "header",
    JSON_KEY_CHOICES = "choices",
    JSON_KEY_OPTIONS = "options",
    JSON_KEY_ENCODED_RESPONSE = "encoded_response",
    CALLBACK_TYPE_CHOICE = "ChoiceCallback",
    CALLBACK_TYPE_CONFIRMATION = "ConfirmationCallback",
    CALLBACK_TYPE_NAME = "NameCallback",
    CALLBACK_TYPE_TEXT_OUTPUT = "TextOutputCallback",
    CALLBACK_TYPE_PASSWORD = "PasswordCallback",
    CALLBACK_TYPE_REDIRECT = "RedirectCallback",
    JSON_VALUE_DEFAULT_CHOICE = "defaultChoice",
    JSON_VALUE_MESSAGE = "message",
    JSON_VALUE_PROMPT = "prompt",
    JSON_VALUE_REDIRECT_DATA = "redirectData",
    JSON_VALUE_REDIRECT_URL = "redirectUrl",
    JSON_VALUE_REDIRECT_METHOD = "redirectMethod",
    JSON_VALUE_TRACKING_COOKIE = "trackingCookie";
    
    /**
     * Never instantiated; every member is static.
     */
    private JSONUtils(){}
    
    public static boolean hasRedirectCallback(final JSONObject object) {
        try {
            final JSONArray callbacks = object.getJSONArray(JSON_KEY_CALLBACKS);
            for (int idx = 0, sz = callbacks.length(); idx < sz; idx++) {
                // Returns on the first callback whose type is RedirectCallback. A callback without
                // a "type" string throws into the catch below, which ends the scan with false even
                // if a redirect callback comes after it.
                if (callbacks.getJSONObject(idx).getString(JSON_KEY_TYPE).equals(CALLBACK_TYPE_REDIRECT)) {
                    return true;
                }
            }
        } catch (JSONException e) {
            // A missing "callbacks" array also ends up here, so the method answers false instead
            // of failing.
            Log.e(TAG, "JSON parsing error: " + e.getMessage(), e);
        }
        return false;
    }

    public static void setCallbackInputValueInt(final JSONObject callback, final int value) {
        try {
            // put replaces any existing "value" on the first input object and changes the caller's
            // callback in place. An absent or empty "input" array throws, and the callback stays
            // unchanged.
            callback.getJSONArray(JSON_KEY_INPUT).getJSONObject(0).put(JSON_KEY_VALUE, value);
        } catch (final JSONException e) {
            Log.e(TAG, "Setting callback input value failed: " + e.getMessage(), e);
        }
    }

    public static void setCallbackInputValue(final JSONObject callback, final String value) {
        try {
            // Same path as the int variant, but the stored JSON value is a string.
            callback.getJSONArray(JSON_KEY_INPUT).getJSONObject(0).put(JSON_KEY_VALUE, value);
        } catch (final JSONException e) {
            Log.e(TAG, "Setting callback input value failed: " + e.getMessage(), e);
        }
    }

    /**
     * The first element for input
     * @return value if "value" key exists
     */
    public static String getCallbackInputValue(final JSONObject callback) {
        String value = null;
        try {
            // getString turns a non-string value into text, so a stored int 3 comes back as "3". A
            // missing key, or a missing or empty input array, leaves value null.
            value = callback.getJSONArray(JSON_KEY_INPUT).getJSONObject(0).getString(JSON_KEY_VALUE);
        } catch (final JSONException e) {
            Log.e(TAG, "JSON callback parsing error: " + e.getMessage(), e);
        }
        return value;
    }

    /**
     * @throws IllegalArgumentException if key is null or empty
     */
    public static List<String> getCallbackOutputValueList(final JSONObject callback, final String key) {
        if (key == null || key.isEmpty()) {
            final String errMessage = "key cannot be blank";
            Log.e(TAG, errMessage);
            throw new IllegalArgumentException(errMessage);
        }

        List<String> value;
        try {
            value = new ArrayList<String>();
            // Values from every output entry with a matching name are appended in order. For
            // example, two entries named "choices" holding ["a"] and ["b","c"] give [a, b, c].
            final JSONArray outputs = callback.getJSONArray(JSON_KEY_OUTPUT);
            for (int i = 0, len = outputs.length(); i < len; i++) {
                JSONObject output = outputs.getJSONObject(i);
                final String name = output.getString(JSON_KEY_NAME);
                if (key.equals(name)) {
                        final JSONArray jsonArray =
                            output.getJSONArray(JSON_KEY_VALUE);
                    for (int j = 0, len1 = jsonArray.length(); j < len1;
                            j++) {
                        value.add(jsonArray.getString(j));
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON callback parsing error: " + e.getMessage(), e);
            // Any error, even after some values were added, drops them and returns the immutable
            // empty list. On success the method returns a mutable ArrayList instead.
            value = Collections.emptyList();
        }
        
        return value;
    }

    /**
     * @throws IllegalArgumentException if key is null or empty
     */
    public static Map<String, String> getCallbackOutputValueMap(final JSONObject callback, final String key) {
        if (key == null || key.isEmpty()) {
            final String errMessage = "key cannot be blank";
            Log.e(TAG, errMessage);
            throw new IllegalArgumentException(errMessage);
        }

        Map<String, String> value;
        try {
            value = new HashMap<String, String>();
            final JSONArray outputs = callback.getJSONArray(JSON_KEY_OUTPUT);
            for (int i = 0, len = outputs.length(); i < len; i++) {
                JSONObject output = outputs.getJSONObject(i);
                final String name = output.getString(JSON_KEY_NAME);
                if (key.equals(name)) {
                    // The matching entry's value must be an object. Its members become map entries
                    // with values turned into strings, and a later matching entry overwrites equal
                    // keys.
                    final JSONObject jsonObject = output.getJSONObject(JSON_KEY_VALUE);
                    final Iterator<String> keys = jsonObject.keys();
                    while (keys.hasNext()) {
                        final String valueKey = keys.next();
                        value.put(valueKey, jsonObject.getString(valueKey));
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON callback parsing error: " + e.getMessage(), e);
            // Same rule as the list variant: partial results are dropped in favour of the
            // immutable empty map.
            value = Collections.emptyMap();
        }
        
        return value;
    }

    /**
     * @throws IllegalArgumentException if keyValue is null or empty
     */
    public static Integer getCallbackOutputValueInt(final JSONObject callback, final String keyValue) {
        // Null when no output entry matches or when its value cannot be read as an int.
        return getCallbackOutputValue(callback, keyValue, Integer.class);
    }

    /**
     * @throws IllegalArgumentException if keyValue is null or empty
     */
    public static String getCallbackOutputValueString(final JSONObject callback, final String keyValue) {
        return getCallbackOutputValue(callback, keyValue, String.class);
    }

    /**
     * @throws IllegalArgumentException if keyValue is null or empty
     */
    public static Boolean getCallbackOutputValueBoolean(final JSONObject callback, final String keyValue) {
        return getCallbackOutputValue(callback, keyValue, Boolean.class);
    }

    /**
     * @param type supports strictly String, Integer and Boolean
     * @throws IllegalArgumentException if type is null or keyValue is null or empty or if type
     * is not supported
     */
    private static <T> T getCallbackOutputValue(final JSONObject callback, final String keyValue, final Class<T> type) {
        T value = null;
        if (type == null) {
            final String errMessage = "type cannot be null";
            Log.e(TAG, errMessage);
            throw new IllegalArgumentException(errMessage);
        }
        if (keyValue == null || keyValue.isEmpty()) {
            final String errMessage = "keyValue cannot be blank";
            Log.e(TAG, errMessage);
            throw new IllegalArgumentException(errMessage);
        }
        
        // Without an "output" key the result is null and nothing is logged.
        if (callback.has(JSON_KEY_OUTPUT)) {
            try {
                final JSONArray outputs = callback.getJSONArray(JSON_KEY_OUTPUT);
                for (int i = 0, len = outputs.length(); i < len; i++) {
                    JSONObject output = outputs.getJSONObject(i);
                    final String name = output.getString(JSON_KEY_NAME);
                    // Only the first entry with a matching name is used, and the method returns
                    // right after converting it. Because the type check sits inside this branch,
                    // an unsupported type with no matching entry returns null instead of throwing.
                    if (name.equals(keyValue)) {
                        if (String.class.equals(type)) {
                            value = type.cast(output.getString(JSON_KEY_VALUE));
                        } else if (Integer.class.equals(type)) {
                            // getInt and getBoolean convert where org.json can, for example the
                            // string "5" to 5. A value that cannot be converted throws into the
                            // catch and yields null.
                            value = type.cast(output.getInt(JSON_KEY_VALUE));
                        } else if (Boolean.class.equals(type)) {
                            value = type.cast(output.getBoolean(JSON_KEY_VALUE));
                        } else {
                            final String errMessage = "Unsupported type: " + type;
                            Log.e(TAG, errMessage);
                            throw new IllegalArgumentException(errMessage);
                        }
                        return value;
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSON callback parsing error: " + e.getMessage(), e);
            }
        }
        return value;
    }
}
