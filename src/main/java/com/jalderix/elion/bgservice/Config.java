/*
 * Holds the service settings as mutable static fields and copies them to and from the private
 * preferences file named by CONFIG_SHARED_PREFERENCES. load overwrites each persisted field with
 * its stored value, or with the matching *_DEFAULT constant when nothing is stored. storeValues
 * writes the current fields back under the same keys, so a caller changes the statics and then
 * calls storeValues to keep them. Other classes read the fields directly, so the fields hold their
 * initializers until load runs, as BGService.onCreate does first.
 */
package com.jalderix.elion.bgservice;

import android.content.Context;
import android.content.SharedPreferences;

public class Config {

	public static final String TAG = "bgservice";

	// default values until loaded from shared preferences
	public static int significantDistance = 250;
	/**
	 * These initial values match the *_DEFAULT constants below, so reads made before load see the
	 * same numbers; keep the two in step when changing a default.
	 */
	public static int locationUpdateInterval = 5000;
	public static int batteryLevelThreshold = 10;
	/**
	 * 10 * 60 * 1000 evaluates to 600000; pingTimerInterval and both *_TIMER_INTERVAL_DEFAULT
	 * constants use the same product.
	 */
	public static int pollTimerInterval = 10 * 60 * 1000;
	/**
	 * networkRetryCount and networkRetryDelay have no preference key, so load and storeValues
	 * leave them at these initializers.
	 */
	public static int networkRetryCount = 5;
	public static int networkRetryDelay = 10 * 1000;
	public static int pingTimerInterval = 10 * 60 * 1000;
	public static int locationFastestInterval = 5000;
	public static int maxAcceptedAccuracy = 100;
	public static float maxAcceptedAcceleration = 5;
	public static int maxAcceptedDriftDistance = 200;
	public static int maxAcceptedLocationAge = 10000;
	public static int maxAcceptedFixingTime = 1000;
    public static boolean skipCertificateCheck = false;

	/**
	 * This field has no initializer, so it reads 0 until load assigns the stored value or
	 * MAX_ACCEPTED_FAILED_EXIT_LIFETIME_DEFAULT, which is 60.
	 */
	public static int maxAcceptedFailedExitLifetime;

	// default timer values
	static final int PING_TIMER_INTERVAL_DEFAULT = 10 * 60 * 1000;
	static final int POLL_TIMER_INTERVAL_DEFAULT = 10 * 60 * 1000;

	// default location updates
	static final int SIGNIFICANT_DISTANCE_DEFAULT = 250;
	static final int LOCATION_UPDATE_INTERVAL_DEFAULT = 5000;
	static final int LOCATION_FASTEST_INTERVAL_DEFAULT = 5000;

	static final int MAX_ACCEPTED_ACCURACY_DEFAULT = 100;
	static final float MAX_ACCEPTED_ACCELERATION_DEFAULT = 5;
	static final int MAX_ACCEPTED_DRIFT_DISTANCE_DEFAULT = 200;
	static final int MAX_ACCEPTED_LOCATION_AGE_DEFAULT = 10000;
	static final int MAX_ACCEPTED_FIXING_TIME_DEFAULT = 1000;

	static final int MAX_ACCEPTED_FAILED_EXIT_LIFETIME_DEFAULT = 60;

	// default battery level
	static final int BATTERY_LEVEL_THRESHOLD_DEFAULT = 10;

	// bg service config key and tokens
	public static final String CONFIG_SHARED_PREFERENCES = "bgservice_config";

	// urls to get metrics and collect location data
	public static String metricsUrl, locationUrl, geofencesUrl, pingUrl, pingCookie, deviceHash, userId,
			versionDate;

	// shared preferences tokens
	private static final String metricsUrl_token = "metricsUrl";
	/**
	 * Each key must be the same in load and storeValues, and must stay unchanged, or values saved
	 * under an old key are no longer read.
	 */
	private static final String locationUrl_token = "locationUrl";
	private static final String geofencesUrl_token = "geofencesUrl";
	private static final String pingUrl_token = "pingUrl";
	private static final String pingCookie_token = "pingCookie";
	private static final String significantDistance_token = "significantDistance";
	private static final String locationUpdateInterval_token = "locationUpdateInterval";
	private static final String batteryLevelThreshold_token = "batteryLevelThreshold";
	private static final String pollTimerInterval_token = "pollTimerInterval";
	private static final String pingTimerInterval_token = "pingTimerInterval";
	private static final String deviceHash_token = "deviceHash";
	private static final String userId_token = "userId";
	private static final String locationFastestInterval_token = "locationFastestInterval";
	private static final String maxAcceptedAccuracy_token = "maxAcceptedAccuracy";
	private static final String maxAcceptedAcceleration_token = "maxAcceptedAcceleration";
	private static final String maxAcceptedDriftDistance_token = "maxAcceptedDriftDistance";
	private static final String maxAcceptedLocationAge_token = "maxAcceptedLocationAge";
	private static final String maxAcceptedFixingTime_token = "maxAcceptedFixingTime";
	private static final String versionDate_token = "versionDate";
	private static final String logging_token = "logging";
	private static final String maxAcceptedFailedExitLifetime_token =
			"maxAcceptedFailedExitLifetime";

	/**
	 * Almost every method checks this before logging; it stays false until load reads the logging
	 * key, whose default is also false.
	 */
	public static boolean logging = false;

	public static final String GEOFENCES_SHARED_PREFERENCES = "geofences";

	// load configs from shared preferences
	static void load(Context context) {

		// MODE_PRIVATE limits the file to this app; storeValues opens the same file, so the keys
		// used here must match the ones it writes.
		SharedPreferences sp = context.getSharedPreferences(CONFIG_SHARED_PREFERENCES, Context.MODE_PRIVATE);

		// URLs
		metricsUrl = sp.getString(metricsUrl_token, null);
		// getString returns null when no URL was saved, so each URL field can be null after load.
		locationUrl = sp.getString(locationUrl_token, null);
		geofencesUrl = sp.getString(geofencesUrl_token, null);

		// timer config values
		significantDistance = sp.getInt(significantDistance_token, SIGNIFICANT_DISTANCE_DEFAULT);
		locationUpdateInterval = sp.getInt(locationUpdateInterval_token, LOCATION_UPDATE_INTERVAL_DEFAULT);
		deviceHash = sp.getString(deviceHash_token, null);
		userId = sp.getString(userId_token, null);
		batteryLevelThreshold = sp.getInt(batteryLevelThreshold_token, BATTERY_LEVEL_THRESHOLD_DEFAULT);
		pollTimerInterval = sp.getInt(pollTimerInterval_token, POLL_TIMER_INTERVAL_DEFAULT);
		pingTimerInterval = sp.getInt(pingTimerInterval_token, PING_TIMER_INTERVAL_DEFAULT);

		// ping config
		pingUrl = sp.getString(pingUrl_token, null);
		pingCookie = sp.getString(pingCookie_token, null);

		// location validation config
		locationFastestInterval = sp.getInt(locationFastestInterval_token, LOCATION_FASTEST_INTERVAL_DEFAULT);
		maxAcceptedAccuracy = sp.getInt(maxAcceptedAccuracy_token, MAX_ACCEPTED_ACCURACY_DEFAULT);
		// getFloat throws ClassCastException if the key was saved with another type, so this value
		// must be written with putFloat, as storeValues does.
		maxAcceptedAcceleration = sp.getFloat(maxAcceptedAcceleration_token, MAX_ACCEPTED_ACCELERATION_DEFAULT);
		maxAcceptedDriftDistance = sp.getInt(maxAcceptedDriftDistance_token, MAX_ACCEPTED_DRIFT_DISTANCE_DEFAULT);
		maxAcceptedLocationAge = sp.getInt(maxAcceptedLocationAge_token, MAX_ACCEPTED_LOCATION_AGE_DEFAULT);
		maxAcceptedFixingTime = sp.getInt(maxAcceptedFixingTime_token, MAX_ACCEPTED_FIXING_TIME_DEFAULT);

		maxAcceptedFailedExitLifetime = sp.getInt(Config.maxAcceptedFailedExitLifetime_token,
				Config.MAX_ACCEPTED_FAILED_EXIT_LIFETIME_DEFAULT);

		logging = sp.getBoolean(logging_token, false);

		versionDate = sp.getString(versionDate_token, null);

	}

	/**
	 * Writes every persisted field in one editor; putString with null removes the key, so a null
	 * URL reads back as null on the next load.
	 */
	static void storeValues(Context context) {

		SharedPreferences sp = context.getSharedPreferences(CONFIG_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();

		// URLs
		e.putString(metricsUrl_token, metricsUrl);
		e.putString(locationUrl_token, locationUrl);
		e.putString(geofencesUrl_token, geofencesUrl);

		// timer confg values
		e.putInt(significantDistance_token, significantDistance);
		e.putInt(locationUpdateInterval_token, locationUpdateInterval);
		e.putString(deviceHash_token, deviceHash);
		e.putString(userId_token, userId);
		e.putInt(batteryLevelThreshold_token, batteryLevelThreshold);
		e.putInt(pollTimerInterval_token, pollTimerInterval);
		e.putInt(pingTimerInterval_token, pingTimerInterval);

		// ping config
		e.putString(pingUrl_token, pingUrl);
		e.putString(pingCookie_token, pingCookie);

		// validation config
		e.putInt(locationFastestInterval_token, locationFastestInterval);
		e.putInt(maxAcceptedAccuracy_token, maxAcceptedAccuracy);
		e.putFloat(maxAcceptedAcceleration_token, maxAcceptedAcceleration);
		e.putInt(maxAcceptedDriftDistance_token, maxAcceptedDriftDistance);
		e.putInt(maxAcceptedLocationAge_token, maxAcceptedLocationAge);
		e.putInt(maxAcceptedFixingTime_token, maxAcceptedFixingTime);

		e.putInt(Config.maxAcceptedFailedExitLifetime_token,
				Config.maxAcceptedFailedExitLifetime);

		e.putBoolean(logging_token, logging);

		e.putString(versionDate_token, versionDate);
		// apply updates the in-memory preferences at once and writes the file asynchronously,
		// without returning a success result.
		e.apply();
	}

}
