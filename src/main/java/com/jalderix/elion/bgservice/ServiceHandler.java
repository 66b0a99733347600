/*
 * Routes each message sent to the service's Messenger by its what code. A config bundle overwrites
 * static Config fields, stores them, and has the controller reapply its location settings and poll
 * timer. The geofence and mock-location codes pass their bundle straight to the controller. All
 * handling happens on the main looper, one message at a time.
 */
package com.jalderix.elion.bgservice;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * Handles the messages that clients send to BGService's Messenger, on the main thread.
 */
public class ServiceHandler extends Handler {

	// Message.what codes, as com.jalderix.lo.BGServiceConnection sends them
	static final int CONFIG_BUNDLE = 1;
	static final int GEOFENCE_LIST = 2;
	static final int REMOVE_GEOFENCES = 3;
	static final int REMOVE_GEOFENCE = 4;
	static final int MOCK_LOCATIONS = 5;

	private final Controller controller;

	public ServiceHandler(Controller controller) {
		// Binding to the main looper means messages are handled one at a time in the order they
		// arrive, whichever thread sent them.
		super(Looper.getMainLooper());
		this.controller = controller;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case CONFIG_BUNDLE:
				setConfig(msg.getData());
				break;
			case GEOFENCE_LIST:
				controller.addGeofences(msg.getData());
				break;
			case REMOVE_GEOFENCES:
				controller.removeGeofences();
				break;
			case REMOVE_GEOFENCE:
				controller.removeGeofence(msg.getData());
				break;
			case MOCK_LOCATIONS:
				controller.addMockLocations(msg.getData());
				break;
			default:
				// An unknown code falls to Handler's default, which ignores it.
				super.handleMessage(msg);
		}
	}

	/**
	 * Each key names a Config field, as Config.load reads it; values are strings. Unknown keys
	 * are ignored and a bad number leaves its field as it was.
	 */
	private void setConfig(Bundle data) {
		for (String key : data.keySet()) {
			// getString gives null for a value that is not a String, so a numeric key read through
			// parseInt then throws NumberFormatException and is logged below.
			String value = data.getString(key);
			try {
				switch (key) {
					case "metricsUrl": Config.metricsUrl = value; break;
					case "locationUrl": Config.locationUrl = value; break;
					case "geofencesUrl": Config.geofencesUrl = value; break;
					case "pingUrl": Config.pingUrl = value; break;
					case "pingCookie": Config.pingCookie = value; break;
					case "deviceHash": Config.deviceHash = value; break;
					case "userId": Config.userId = value; break;
					case "versionDate": Config.versionDate = value; break;
					case "significantDistance": Config.significantDistance = Integer.parseInt(value); break;
					case "locationUpdateInterval": Config.locationUpdateInterval = Integer.parseInt(value); break;
					case "batteryLevelThreshold": Config.batteryLevelThreshold = Integer.parseInt(value); break;
					case "pollTimerInterval": Config.pollTimerInterval = Integer.parseInt(value); break;
					case "pingTimerInterval": Config.pingTimerInterval = Integer.parseInt(value); break;
					case "locationFastestInterval": Config.locationFastestInterval = Integer.parseInt(value); break;
					case "maxAcceptedAccuracy": Config.maxAcceptedAccuracy = Integer.parseInt(value); break;
					case "maxAcceptedAcceleration": Config.maxAcceptedAcceleration = Float.parseFloat(value); break;
					case "maxAcceptedDriftDistance": Config.maxAcceptedDriftDistance = Integer.parseInt(value); break;
					case "maxAcceptedLocationAge": Config.maxAcceptedLocationAge = Integer.parseInt(value); break;
					case "maxAcceptedFixingTime": Config.maxAcceptedFixingTime = Integer.parseInt(value); break;
					case "maxAcceptedFailedExitLifetime": Config.maxAcceptedFailedExitLifetime = Integer.parseInt(value); break;
					// parseBoolean gives false for anything but a case-insensitive "true", so a
					// misspelt value turns logging off instead of failing.
					case "logging": Config.logging = Boolean.parseBoolean(value); break;
				}
			} catch (NumberFormatException e) {
				// The catch sits inside the loop, so the remaining keys still apply; for example,
				// significantDistance "many" is logged and keeps its earlier value.
				Log.e(Config.TAG, "Bad number for config key " + key + ": " + value);
			}
		}

		// Storing happens once, after all keys are applied, and these three calls run even when no
		// key matched, so any config message reapplies the location settings and poll interval.
		Config.storeValues(controller.getContext());
		controller.locationConfigHasChanged();
		controller.updatePollTimerInterval();
	}
}
