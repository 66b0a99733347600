/*
 * Keeps a bound background service tracking device location through the fused location provider
 * and filters each fix before passing it on. onCreate binds to PhoneStateDataService, which
 * receives accepted locations and answers network checks, and connects the Google API client;
 * onConnected then starts balanced-power updates. Each update flows through locationChanged, which
 * checks it with validateNewLocation against the shared lastLocation and lastSpeed, forwards fixes
 * that moved far enough, and notifies the GeofenceManager after a run of valid fixes. A rejected
 * fix that moved switches to high-accuracy updates until a valid fix arrives or resetAccuracyTimer
 * reverts to balanced power.
 */
package com.jalderix.elion.bgservice;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.jalderix.elion.bgservice.service.PhoneStateDataService;
import com.jalderix.lo.ApplicationPermissions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class LocationObserverService extends Service implements GoogleApiClient.ConnectionCallbacks,
	GoogleApiClient.OnConnectionFailedListener {
	
	private GoogleApiClient googleApiClient;
	private LocationListener locationListener;
	/**
	 * Baseline for validation and drift checks; set from getLastLocation in onConnected, by the
	 * first fix in locationChanged, and otherwise replaced only by fixes that pass validation.
	 */
	private Location lastLocation;

	/**
	 * Speed between the two most recently accepted fixes, used to compute the acceleration of the
	 * next one.
	 */
	private double lastSpeed = 0; // meter/sec
	private int locationErrorCount = 0;
	/**
	 * Count of consecutive accepted fixes; any rejected fix resets it to zero.
	 */
	private int validLocations = 0;

    /**
     * Last fix forwarded to PhoneStateDataService; later fixes are forwarded only once they lie at
     * least Config.maxAcceptedDriftDistance from it.
     */
    private Location lastSentLocation = null;
	/**
	 * True while high-accuracy updates are active; keeps repeated rejections from restarting
	 * requests and the timer again.
	 */
	private boolean highAccuracyRequested = false;
	/**
	 * Set in onConnected and cleared on suspension; restartLocationRequests requests updates only
	 * while it is true.
	 */
	private boolean connected = false;	
	private Timer resetAccuracyTimer;
	private MockLocation mockLocation;
    private GeofenceManager geofenceManager;
    /**
     * Limits the missing-internet log message to once per offline period.
     */
    private boolean shownInternetWarning = false;

    private PhoneStateDataService mService;
    /**
     * Guards every use of mService, which is null until the binding completes.
     */
    private boolean mBound = false;


	private final IBinder mBinder = new LocalBinder();

    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                IBinder service) {
            try{

                // The binder's class name decides the cast: either the service object itself, or
                // its LocalBinder, from which getService returns the instance. Any other binder
                // leaves mBound false.
                if( PhoneStateDataService.class.getName().equals(service.getClass().getName()) ){
                    mService = (PhoneStateDataService) service;
                    mBound = true;
                }else{

                    if( PhoneStateDataService.LocalBinder.class.getName().equals(service.getClass().getName()) ){
                        PhoneStateDataService.LocalBinder binder = (PhoneStateDataService.LocalBinder) service;
                        mService = binder.getService();
                        mBound = true;

                    }else{

                    Log.e("bgservice","LocationObserver cannot bound with PhoneStateService!");
                    }
                }

                if (Config.logging){  Log.i("bgservice","LocationObserver PhoneStateService bound status " + mBound);
                         }
            }catch (Exception e){
                 Log.e("bgservice","LocationObserver Exception with bounding: " + e);
            }

        }

        // mService keeps its old reference, but no caller uses it once mBound is false.
        public void onServiceDisconnected(ComponentName className) {
            mBound = false;
        }

    };


    /**
     * Lets in-process clients obtain this service instance from the binder returned by onBind.
     */
    public class LocalBinder extends Binder {

        public LocationObserverService getService() {
            // Return this instance so clients can call public methods
            return LocationObserverService.this;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called when clients bind again.
        return false;

    }

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		String action = "unknown";
		if( intent != null ){
			action = intent.getAction();
		}
		
		Log.d("bgservice", "LocationObserver incomming action=" + action);		
		// Every start retries the Google API connection, including a sticky restart with a null
		// intent; connect returns early while permissions are missing.
		connect();

        if( intent != null && "com.jalderix.elion.bgservice.ACTION_GEOFENCE".equals( intent.getAction() ) ){
            geofenceEvent(intent);
        }
		
		// START_STICKY asks the system to recreate the service after it is killed, with a null
		// intent, which the checks above log as action unknown.
		return START_STICKY;
	}

    /**
     * Forwards the transition, triggering location and triggering geofences to the
     * GeofenceManager. Events with no recognised transition type or with an error code are logged
     * and dropped.
     */
    public void geofenceEvent(Intent intent){
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent == null) {
            Log.e("bgservice", "GeofencingEvent is null");
            return;
        }

        String transition = GeofenceManager.getTransitionType(geofencingEvent);
        if( transition.isEmpty() ){
            Log.e("bgservice", "Transition type is invalid");
            return;
        }

        if( Config.logging ){
            Log.d("bgservice", "GeofencingEvent: " + transition + " with code " + geofencingEvent.getGeofenceTransition());

            Location triggerLocation = geofencingEvent.getTriggeringLocation();
            if( triggerLocation != null ){
                Log.d("bgservice", "Triggering location: " + triggerLocation);
            }
        }

        if (geofencingEvent.hasError()) {
            Log.e("bgservice", "Geofence error: " + geofencingEvent.getErrorCode());
            return;
        }

        getGeofenceManager().handleGeofenceEvent(transition, geofencingEvent.getTriggeringLocation(),
                geofencingEvent.getTriggeringGeofences());
    }

	/*
	 * Initialize Google API client
	 */
	public void connect(){
		
		// Without the permissions no client is built, so nothing is tracked until a later call
		// finds them granted.
		if( !ApplicationPermissions.hasNeededPermissionsForContext(this) ){
            return;
        }

		Log.d("bgservice", "LocationObserver tring to connect with Google API ...");
		
		
		// The client is built once and reused; later calls only reconnect it, and the outcome
		// arrives in onConnected or onConnectionFailed.
		if( this.googleApiClient == null ){
			
			this.googleApiClient = new GoogleApiClient.Builder(this)
		    .addApi(LocationServices.API)
		    .addConnectionCallbacks(this)
		    .addOnConnectionFailedListener(this).build();
			
		}
		
		if( !this.googleApiClient.isConnected() ){
			this.googleApiClient.connect();
		}
	}

	/*
	 * Disables all location services from this background service
	 */
	public void stop(){
		if( locationListener != null ) {
			LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationListener);
		}
	}

	@Override
	public void onDestroy(){
		resetAccuracyTimer.stop();
		if( mockLocation != null ) {
			mockLocation.shutdown();
		}
		// Updates are removed only while the client is connected, and before the client is
		// disconnected below.
		if( connected )
			stop();
		if( googleApiClient != null ) {
			googleApiClient.disconnect();
		}
		unbindService(mConnection);
	}
	
	public void onCreate(){
		init();
	}
	
	private void init(){
		Log.d("bgservice", "LocationObserver init!");        
		
		// The GeofenceManager must exist before connect, because onConnected sends its pending
		// geofence requests.
		geofenceManager = new GeofenceManager(this, this);

        Intent intent = new Intent(this, PhoneStateDataService.class);
        // Bind this service to PhoneStateDataService
        this.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

		resetAccuracyTimer = new Timer(new Handler(Looper.getMainLooper()), true);
		connect();
	}
	/**
	 * Handles GoogleApiClient connection changes 
	 */
	@Override
	public void onConnected(Bundle dataBundle) {
		connected = true;
		Log.d("bgservice", "Location client connected");

		// May be null when no fix is cached; locationChanged then adopts the first update as the
		// baseline.
		lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
		
		geofenceManager.sendPendingGeofenceRequests();

		if( lastLocation==null ){
			Log.e("bgservice", "Last location is null");
		}
		
		// Runs on every connection, so it also completes a request that restartLocationRequests
		// deferred while the client was disconnected.
		restartLocationRequests(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		
		// Mock replay starts only once a client is connected; setMockLocations starts it directly
		// if the client is already connected.
		if( mockLocation != null ) {
			mockLocation.start(googleApiClient);
		}
		
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.e("bgservice", "Google api connection failed.");
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// With the flag cleared, restartLocationRequests calls connect instead of requesting
		// updates.
		connected = false;
		if(Config.logging){
			Log.d("bgservice", "Location connection suspended.");
		}		
	}
	
	/**
	 * Validates location 
	 * 
	 * Valid location can be considered as location, where:
	 *  - accuracy is enough
	 *  - time interval is acceptable
	 *  - acceleration is not more than Config.maxAcceptedAcceleration
	 *  
	 * @param location which is validating
	 * @param updateLocationAndSpeed if true, last location and last speed will be updated with parameters from location parameter
	 * @return true if the location is valid
	 */
	boolean validateNewLocation( Location location, boolean updateLocationAndSpeed ){
		
		long locationAge = (System.currentTimeMillis() - location.getTime()) / 1000;		
		
		// Without a baseline, every fix passes, even a stale or inaccurate one, and nothing is
		// updated.
		if( lastLocation == null )
			return true;
		
		if( locationAge > Config.maxAcceptedLocationAge ){
			if( Config.logging )
				Log.e("bgservice", "ValidateLocation: Location is too old: " + locationAge );
				return false;
		}
			
		// Only accuracy failures raise locationErrorCount, which getErrorCount exposes; stale
		// fixes are rejected without counting.
		if( location.getAccuracy() > Config.maxAcceptedAccuracy ){
			if( Config.logging )
				Log.e("bgservice", "ValidateLocation: Accuracy is not good enough: " + location.getAccuracy() );
			++locationErrorCount;
			return false;
		}
		
		//	meters
		double distance = lastLocation.distanceTo(location);
		
		//	seconds
		double timeDifference = (location.getTime() - lastLocation.getTime()) / 1000.0;		
		
		//	avoid dividing by zero: a zero time difference is treated as one second
		if( timeDifference == 0 )
			timeDifference = 1;
		
		//	check for negative values of time difference
		if( timeDifference < 0 && updateLocationAndSpeed){
			Log.e("bgservice", "ValidateLocation: Time difference is negative value: " + timeDifference );
			return false;
		}
		
		if( timeDifference == 0 && updateLocationAndSpeed ){
			
			//	if distance is equal 0 then it means that location is the same and that's ok! 
			if( distance == 0 ){
				return true;
			}else{
				//	if distance is not equal 0, it means that location is changed, but time interval is 0s 
				return false;
			}
		}
		
		//	meter/sec
		double speed = distance / timeDifference; 		
		// Example: a fix 100 m from lastLocation and 10 s newer, with lastSpeed 5 m/s, gives a
		// speed of 10 m/s and an acceleration of (10 - 5) / 10 = 0.5 m/s². A slowdown gives a
		// negative value, which always passes.
		double acceleration = (speed - lastSpeed) / timeDifference;
		
		if( acceleration > Config.maxAcceptedAcceleration ) {
			if( Config.logging )
				Log.e("bgservice", "ValidateLocation: Acceleration is too large: " + acceleration );
			return false;
		}
		
		//	update last speed and last location with new ones 
		//	calculated speed is correct and location is valid (accuracy and timestamp are acceptable)
		if( updateLocationAndSpeed ){
			// With updateLocationAndSpeed false, the check is a dry run that leaves the baseline
			// and speed untouched.
			lastSpeed = speed;
			lastLocation = location;			
		}
		
		return true;
	}
	
	void requestForMoreAccurateLocation() {
		// Only one high-accuracy period runs at a time; the flag is cleared by a valid fix, by a
		// lost network, or by the timer.
		if( !highAccuracyRequested ){
			highAccuracyRequested = true;
			restartLocationRequests(LocationRequest.PRIORITY_HIGH_ACCURACY);
			// After Config.maxAcceptedFixingTime seconds, passed as milliseconds, the runnable
			// reverts to balanced power even if no fix was accepted.
			resetAccuracyTimer.start(Config.maxAcceptedFixingTime * 1000, new Runnable() {
		        @Override
		        public void run() {
		        	restartLocationRequests(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		        	highAccuracyRequested = false;
		        }
		    });
		}
	}


    public void notifyAboutLocationChange( Location location ){

        // Locations are dropped silently while PhoneStateDataService is not bound.
        if( mBound ){
            mService.putLastKnownLocation(location);
        }

    }

    public boolean hasNetworkConnection(){

        // An unbound service counts as offline, so locationChanged ignores fixes until the binding
        // completes.
        if( mBound ){
             return mService.hasNetworkConnection();
        }else{
            return false;
        }
    }
        

    
    /**
     * Location listener callback
     * Here is all logic related with location manipulation
     * @param location
     */
	public void locationChanged( Location location ) {
        // While offline, fixes are neither validated nor stored as the baseline.
        if(!hasNetworkConnection()){

            if(Config.logging) {
                if (!shownInternetWarning) {
                    Log.d("bgservice", "No internet connection on locationChanged()! ");
                    shownInternetWarning = true;
                }
            }

            // without network connection, high accuracy requests
            // are switched back to balanced accuracy to save battery
            if( highAccuracyRequested ){
                restartLocationRequests(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                highAccuracyRequested = false;
            }
            return;
        }


        if(shownInternetWarning){
            shownInternetWarning = false;
        }
		
		if(Config.logging){
			Log.d("bgservice", "onLocationChanged: " + location);
		}

		// The first fix only becomes the baseline; it is neither forwarded nor counted as valid.
		if( lastLocation==null ){
			lastLocation = location;
			return;
		}

		if( validateNewLocation(location, true) ){

            // Forwarding is throttled by distance from the last forwarded fix, not from
            // lastLocation, so small accepted steps add up until they reach
            // Config.maxAcceptedDriftDistance.
            if( lastSentLocation == null || isMoved( lastSentLocation, location ) ) {
                Log.d("bgservice", "onLocationChanged: notify others");
                notifyAboutLocationChange(location);
                lastSentLocation = location;
            }

            Log.d("bgservice", "onLocationChanged: notify geofenceManager");
            // validLocations is incremented only after this check, so the GeofenceManager is told
            // from the fourth consecutive accepted fix onward.
            if( validLocations > 2 ) {
                // Location has been validated, notify GeofenceManager
                geofenceManager.locationValidated();
            }


			// switch to normal accuracy when after validation
			if( highAccuracyRequested ){
	        	restartLocationRequests(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
	        	highAccuracyRequested = false;
	        	// Stopping the timer keeps its pending revert from restarting requests a second
	        	// time.
	        	resetAccuracyTimer.stop();
			}
			locationErrorCount = 0;
			++validLocations;
			
		}else{
			
			// A rejected fix far enough from the baseline points to real movement with a poor fix,
			// so higher accuracy is requested; a nearby rejected fix does not trigger it.
			if( isMoved(lastLocation, location) ){
				requestForMoreAccurateLocation();
			}
			
			validLocations = 0;
        }
	}

    public boolean isMoved( Location newLocation ){
        return isMoved( getLastLocation(), newLocation );
    }

    /**
     * A null previous location counts as moved. Otherwise the result is distance >=
     * Config.maxAcceptedDriftDistance; because the test is written as a negation, a NaN distance
     * counts as not moved.
     */
    public boolean isMoved( Location lastKnownLocation,  Location newLocation ){
        boolean isMoved = true;

        if(lastKnownLocation != null) {
            double distance = lastKnownLocation.distanceTo(newLocation);
            Log.d("bgservice", "Distance to last position: " + distance);

            if (!(distance >= Config.maxAcceptedDriftDistance)) {
                isMoved = false;
                Log.d("bgservice", "Hasn't moved enough!");
            }

        }

        return isMoved;
    }
    
	public Location getLastLocation(){
		return lastLocation;
	}
        
	/**
	 * Connects location listener with Google client.
	 * 
	 * @param priority
	 */
	void restartLocationRequests(int priority){
		
		if( connected ){
			if(Config.logging)
				Log.d("bgservice", 
					"Reconnecting location client. " 
					+ "priority=" + priority 
					+ ", interval=" + Config.locationUpdateInterval
					+ ", fastestInterval=" + Config.locationFastestInterval
					+ ", SmallestDisplacement=" + Config.significantDistance
				);

            if( locationListener != null ) {
                // The previous listener is removed first, so only one listener receives updates
                // after a priority change.
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationListener);
            }

			locationListener = new LocationListener(){
				@Override
				public void onLocationChanged(Location location) {
					locationChanged(location);			
				}					
			};
			
			LocationRequest locationRequest = LocationRequest.create()
		    .setPriority(priority)
		    .setInterval(Config.locationUpdateInterval)
		    .setFastestInterval(Config.locationFastestInterval);
	    	
			LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationListener);
		}else{			
			// While disconnected, the request is deferred: connect starts the client, and
			// onConnected later restarts updates with balanced power rather than the priority
			// asked for here.
			connect();
			if(Config.logging)
				Log.d("bgservice", "restartLocationRequests: GoogleApiClient not connected yet");
		}
	}
	
	/**
	 * Sets coordinates what mock provider will return 
	 * @param coordinateData [lat,long,accuracy,timestamp,evt_delay * n]
	 */
	void setMockLocations(double[] coordinateData, Handler serviceHandler){
		Log.d("bgservice", "Setting mock locations");
		// Any running mock replay is stopped and replaced; the new one starts now if connected,
		// and otherwise from onConnected.
		if( mockLocation != null )
			mockLocation.shutdown();
		mockLocation = new MockLocation("MOCK", serviceHandler);
		mockLocation.setCoordinates(coordinateData);
		
		if( connected )
			mockLocation.start(googleApiClient);		
	}
	
	void restartLocationRequestsAfterConfigChange(){
		// Re-applies the current priority so that changed Config intervals take effect.
		if( highAccuracyRequested ){
			restartLocationRequests(LocationRequest.PRIORITY_HIGH_ACCURACY);
    	}else
    		restartLocationRequests(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
	}
	
	int getErrorCount(){ return locationErrorCount; }
	boolean isConnected(){ return connected; }
	GoogleApiClient getGoogleApiClient(){ return googleApiClient; }
    public GeofenceManager getGeofenceManager() { return geofenceManager; }
    
}
