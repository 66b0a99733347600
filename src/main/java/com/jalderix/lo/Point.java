package com.jalderix.lo;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class Point {

	/**
	 * A Location at the given coordinates, for distanceTo between map points.
	 */
	public static Location buildLocationLatLng(LatLng latLng) {
		Location location = new Location("");
		location.setLatitude(latLng.latitude);
		location.setLongitude(latLng.longitude);
		return location;
	}
}
