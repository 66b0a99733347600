/*
 * Records one geofence transition and writes it as a single JSON object through write, nesting the
 * device location under currentLocation when a location was given.
 */
package com.jalderix.elion.bgservice;

import android.location.Location;
import android.util.JsonWriter;

import java.io.IOException;

public class GeofenceEventData implements JsonData {

	Location location;

	private String deviceId;
	private String geofenceId;
	private String deviceHash;
	private long transitionTime;
	private String transitionType;
	private long createdAt;

	public GeofenceEventData(String deviceId, String deviceHash, String
			transition, String requestId, long timestamp, Location location) {

		this.deviceId = deviceId;
		// The requestId argument is written out under the name geofenceId.
		this.geofenceId = requestId;
		this.deviceHash = deviceHash;
		// transitionTime takes the clock at construction, while createdAt takes the timestamp
		// argument, so the two values can differ.
		this.transitionTime = System.currentTimeMillis();
		this.transitionType = transition;
		this.location = location;
		this.createdAt = timestamp;

	}

	@Override
	public void write(JsonWriter json) throws IOException {

		json.beginObject();
		json.name("deviceId").value(this.deviceId);
		json.name("geofenceId").value(this.geofenceId);
		json.name("deviceHash").value(this.deviceHash);
		json.name("transitionTime").value(this.transitionTime);
		json.name("transitionType").value(this.transitionType);
		json.name("createdAt").value(this.createdAt);
		// A null location leaves out the currentLocation key entirely instead of writing a JSON
		// null.
		if (this.location!=null) {

			json.name("currentLocation");
			json.beginObject();
			// getAccuracy gives a radius in meters, and getTime gives the fix time in milliseconds
			// since the epoch.
			json.name("confidenceRadius").value(this.location.getAccuracy());
			json.name("locatingTime").value(this.location.getTime());
			json.name("latitude").value(this.location.getLatitude());
			json.name("longitude").value(this.location.getLongitude());
			json.endObject();

		}
		json.endObject();

	}
}
