package com.jalderix.elion.bgservice.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.jalderix.elion.bgservice.Config;
import com.jalderix.elion.bgservice.Networking;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the last accepted fix from LocationObserverService and posts it to Config.locationUrl.
 */
public class PhoneStateDataService extends Service {

	private final IBinder mBinder = new LocalBinder();
	private Location lastKnownLocation;

	public class LocalBinder extends Binder {

		public PhoneStateDataService getService() {
			return PhoneStateDataService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public boolean hasNetworkConnection() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The fix is posted only with a network and once the location url, user id and device hash
	 * are configured; it is kept either way.
	 */
	public void putLastKnownLocation(Location location) {
		lastKnownLocation = location;

		if (!hasNetworkConnection() || Config.locationUrl == null || Config.userId == null
				|| Config.deviceHash == null) {
			return;
		}

		try {
			JSONObject json = new JSONObject();
			json.put("deviceId", Config.userId);
			json.put("deviceHash", Config.deviceHash);
			json.put("latitude", location.getLatitude());
			json.put("longitude", location.getLongitude());
			json.put("confidenceRadius", location.getAccuracy());
			json.put("locatingTime", location.getTime());
			Networking.send(Config.locationUrl, json.toString());
		} catch (JSONException e) {
			Log.e(Config.TAG, "Could not generate location JSON: " + e.getMessage());
		}
	}
}
