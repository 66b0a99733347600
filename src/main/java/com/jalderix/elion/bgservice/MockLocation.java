package com.jalderix.elion.bgservice;

import android.location.Location;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

/**
 * Mock locations provider
 */
public class MockLocation implements Runnable{
	
	/**
	 * Replays a fixed list of fixes through fused provider mock mode, cycling through it
	 * repeatedly.
	 */
	GoogleApiClient apiClient;
	Handler handler;
	String providerName;
	
	int counter = 0; 
	double[] coordinates = null;
	
	public MockLocation(String aName, Handler aHandler){
		providerName = aName;		
		handler = aHandler;		
	}
	
	public void pushLocation(double lat, double lon, double accuracy, long time){
		Log.d("bgservice","pushLocation: " + lat + ", " + lon + ", " + accuracy + ", " + time);
		
		Location location = new Location(providerName);
		
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy((float) accuracy);
		location.setTime(time);
				
		LocationServices.FusedLocationApi.setMockLocation(apiClient, location);	
	}
	
	public void start(GoogleApiClient apiClient){
		
		try{			
			// Only the first call with coordinates set takes effect, until shutdown. A
			// SecurityException from enabling mock mode is logged, and apiClient stays set.
			if( this.apiClient == null && coordinates != null ){
				this.apiClient = apiClient;				
				LocationServices.FusedLocationApi.setMockMode(this.apiClient, true);
				handler.postDelayed( this, 0 );
			}
			
		}catch(SecurityException e){
			Log.e("bgservice", "SecurityException: " + e.getMessage());
		}
	}
	
	/**
	 * Each step reads five values: latitude, longitude, accuracy, time in ms, and delay in ms
	 * before the next step.
	 */
	public void run() {
		pushLocation( 
			coordinates[counter], 
			coordinates[counter+1], 
			coordinates[counter+2],
			(long) coordinates[counter+3]
		);
		
		//	time for next location
		handler.postDelayed( this, (long)coordinates[counter+4] );
		
		//	next 5 values
		counter += 5;
		
		//	restart counter when next offset is out of the range
		if( counter + 4 >= coordinates.length ){
			counter = 0;
		}
		
	}
	
	public void shutdown(){
		handler.removeCallbacks(this);
		if( apiClient != null ){
			LocationServices.FusedLocationApi.setMockMode(apiClient, false);
			apiClient = null;
		}
	}
	
	void setCoordinates(double[] coordinates){
		Log.d("bgservice", "Setting coordinates {");
		
		for( int i = 0; i < coordinates.length; ++i )
			Log.d("bgservice", "  " + coordinates[i]);
		
		Log.d("bgservice", "}");
		
		// Empty input or input of the wrong length is rejected and the previous coordinates are
		// kept. Accepted input is replayed from its first step.
		if(coordinates.length > 0 && coordinates.length % 5 == 0){
			this.coordinates = coordinates;
			counter = 0;
		}else
			Log.e("bgservice", "Coordinate data should contain multiples of five elements. Got: " + coordinates.length);		
	}		
}
