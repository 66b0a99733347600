/*
 * Keeps the app's geofences in step between shared preferences, Google Play Services and a server.
 * Geofences read from a Bundle are merged into allGeofences, persisted, queued in newGeofences and
 * registered as one GeofencingRequest once the observer service's API client is connected.
 * Transition events reach handleGeofenceEvent, which reports an event per geofence only when the
 * location, config and network all pass, using GeofenceFilter's entered state to drop repeats.
 * Other events are parked, and the geofencingEnabled flag limits requests for a better fix to one
 * until locationValidated runs.
 */
package com.jalderix.elion.bgservice;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.jalderix.lo.GeofenceList;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Keeps every registered geofence in shared preferences and queues the ones not yet handed to Play
 * Services. Transition events whose location is invalid, or that arrive without config or network,
 * are parked in failedEntryAreas or failedExitAreas and replayed once locationValidated is called
 * with the config complete.
 */
public class GeofenceManager {

    /**
     * Used both as the shared preferences file name and as the key of the single JSON string
     * stored in it.
     */
    private static final String GEOFENCES_TOKEN = "geofences";
    /**
     * Action set on the PendingIntent, so Play Services transitions are delivered to
     * LocationObserverService with this action.
     */
    static final String ACTION_GEOFENCE = "com.jalderix.elion.bgservice.ACTION_GEOFENCE";
    /**
     * The dwell transition is mapped to the entry string by getTransitionType.
     */
    private static final String DWELLING_TRANSITION = "dwelling";
    /**
     * Transition strings are what getTransitionType returns and what sendEvent reports to the
     * server as the event type.
     */
    private static final String EXIT_TRANSITION = "exit";
    private static final String ENTRY_TRANSITION = "entry";
 
    private GeofenceFilter geofenceFilter;
    private LocationObserverService locationObserver;

    private Context context;
    /**
     * The persisted list and the source for timestamps and for the data stored with parked events.
     */
    private GeofenceList allGeofences = new GeofenceList();
    /**
     * Null when nothing is queued; after loadGeofences it refers to allGeofences itself, so every
     * stored geofence is registered again on the next send.
     */
    private GeofenceList newGeofences; // pending add geofence requests
    private PendingIntent pendingIntent;
    // failed events because of inaccurate location:
    private GeofenceList failedExitAreas = new GeofenceList();
    private GeofenceList failedEntryAreas = new GeofenceList();
    /**
     * Set to false after a better location fix is requested and back to true by locationValidated;
     * in this class it only decides whether another fix is requested.
     */
    private boolean geofencingEnabled = true;
 
    /**
     * Order matters: loadGeofences needs the context and fills the pending queue, while the
     * PendingIntent must exist before any request is sent.
     */
    GeofenceManager(LocationObserverService locationObserverService, Context context) {
        this.locationObserver = locationObserverService;
        this.context = context;
        createPendingIntent(context);
        this.geofenceFilter = new GeofenceFilter(context);
        geofenceFilter.load();
        loadGeofences();
    }

    public void addGeofences(Bundle bundle) {
        GeofenceList geofences = new GeofenceList();
        // A Bundle that cannot be parsed changes nothing, neither the queue nor the stored list.
        if(! geofences.getFromBundle(bundle)) {
            Log.e("bgservice", "Could not read geofences from the bundle.");
        } else { 
            // Merging into an existing queue keeps earlier additions that were made while the API
            // client was disconnected.
            if(this.newGeofences == null) {
                this.newGeofences = geofences;
            } else {
                this.newGeofences.addGeofences(geofences);
            }
            if(Config.logging) {
                Log.d("bgservice", "Add Geofences ...");
            }
            // now the new geofences will be added to all geofences:
            this.allGeofences.addGeofences(this.newGeofences); 
            this.geofenceFilter.geofencesAdded(this.newGeofences);
            // Persisting before registering keeps the stored list complete even if the connection
            // is not ready.
            storeGeofences();
            if(locationIsConnected() == true) {
                sendPendingGeofenceRequests();
            } else {
                if(Config.logging) {
                    Log.d("bgservice", "Connection to google API is not ready. Geofences are set later."); 
                }            
            }
        }
    }

    public void removeGeofences() {
        if(Config.logging) {
            Log.d("bgservice", "Remove all geofences");
        }
        // Dropping the queue keeps geofences that were never sent from being registered after
        // removal.
        this.newGeofences = null;
        this.allGeofences.removeAll();
        this.geofenceFilter.allGeofencesRemoved();
        storeGeofences();
        // Removing by PendingIntent clears every geofence this class registered with Play Services
        // in one call.
        if(locationIsConnected() == true && this.pendingIntent != null) {
            PendingResult<Status> result = LocationServices.GeofencingApi.removeGeofences(locationObserver.getGoogleApiClient(), this.pendingIntent);
            addResultCallback(result);
        }
    }

    public void removeGeofence(String geofenceId) {
        if(Config.logging) {
            Log.d("bgservice", "Removing geofence: " + geofenceId);
        }
        this.allGeofences.remove(geofenceId);
        if(this.newGeofences != null) {
            this.newGeofences.remove(geofenceId);
        }
        this.geofenceFilter.geofenceRemoved(geofenceId);
        storeGeofences();
        if(locationIsConnected() == true) {
            List<String> ids = new ArrayList<>();
            ids.add(geofenceId);
            // Removal by request id matches the id set with setRequestId when the geofence was
            // registered.
            PendingResult<Status> result = LocationServices.GeofencingApi.removeGeofences(locationObserver.getGoogleApiClient(), ids);
            addResultCallback(result);
        }
    }

    private void createPendingIntent(Context context) {
        Intent intent = new Intent(context, LocationObserverService.class);
        intent.setAction(ACTION_GEOFENCE);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent each time, so
        // removal by PendingIntent covers all earlier registrations.
        this.pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    void sendPendingGeofenceRequests() {
        if(this.newGeofences == null) {
            if(Config.logging) {
                Log.d("bgservice", "No pending geofence events");
            }
        } else {
            addGeofencesFromList(this.newGeofences);
            // The queue is cleared as soon as the asynchronous request is sent; a failed result is
            // only logged, so those geofences are not retried from here.
            this.newGeofences = null;
        }
    }

    private void addGeofencesFromList(GeofenceList geofenceList) {
        
        if(geofenceList.size() == 0) {
            if(Config.logging) {
                Log.d("bgservice", "addGeofences: list is empty");
            }
        } else {
            if(Config.logging) {

                try {
                    Log.d("bgservice", "Adding the following geofences to the LocationServices: " + geofenceList.size());
                } catch(Exception e) {                    
                }      
            }

            GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

            // Map keys are the geofence ids and become the Play Services request ids.
            Set<Map.Entry<String, GeofenceList.Geofence>> globalGeofencesSet = geofenceList.getGeofences().entrySet();

            for (Map.Entry<String, GeofenceList.Geofence> entry : globalGeofencesSet) {
                String geofenceId = entry.getKey();
                GeofenceList.Geofence geofenceData = entry.getValue();
                Geofence geofence = new Geofence.Builder()
                        .setCircularRegion(
                                geofenceData.getLatitude(),
                                geofenceData.getLongitude(),
                                (float) geofenceData.getRadius())
                        .setRequestId(geofenceId)
                        .setTransitionTypes(
                                Geofence.GEOFENCE_TRANSITION_ENTER |
                                        Geofence.GEOFENCE_TRANSITION_EXIT)
                        .setExpirationDuration((geofenceData.getExpires() > 0) ? geofenceData.getExpires() : Geofence.NEVER_EXPIRE)
                        .build();        
                builder.addGeofence(geofence);

                if(Config.logging) {
                    try {
                        Log.d("bgservice", "Geofence added to the LocationServices: " + geofenceId);
                    } catch (Exception e) {
                    }
                }
            }
            GeofencingRequest geofencingRequest = builder.build();

            PendingResult<Status> result = LocationServices.GeofencingApi.addGeofences(locationObserver.getGoogleApiClient(), geofencingRequest, this.pendingIntent);

            addResultCallback(result);
        }        
    }

    private void addResultCallback(PendingResult<Status> result) {
        result.setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                // Failures are only logged; the stored and queued lists are not rolled back.
                if (status.isSuccess() == false) {
                    Log.e("bgservice", "Error in LocationObserver: " + status);
                }
            }
        });
    }

    public long getGeofenceTimestamp(String geofenceId) {
        GeofenceList.Geofence geofence = this.allGeofences.getGeofence(geofenceId);
        // Unknown ids give 0, which sendEvent passes on as the timestamp.
        return geofence == null ? 0 : geofence.getTimestamp();
    }

    public static String getTransitionType(GeofencingEvent event) {
        int transition = event.getGeofenceTransition();
        switch(transition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                return ENTRY_TRANSITION;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return EXIT_TRANSITION;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                // Dwell is reported as entry; it is never requested here, since registration only
                // asks for enter and exit.
                return ENTRY_TRANSITION;
            default:
                // Any other value yields an empty string, which handleGeofenceEvent treats like an
                // entry because only the exit string is checked.
                return "";
        }
    }

    // handles invalid or valid GeofenceEvents:
    public void handleGeofenceEvent(String transition, Location loc, List<Geofence> triggeringGeofences) {

        boolean isMoved = this.locationObserver.isMoved(loc) == true;
        // An exit also needs the phone to have moved; for example, an exit with an accurate fix
        // but no movement counts as invalid and is parked.
        boolean locationIsValid = validateLocation(loc, transition) && (!Objects.equals(transition, EXIT_TRANSITION) || isMoved);

        boolean readyForTransmitting = checkConfig() && this.locationObserver.hasNetworkConnection();

        // check if is moved enough and ready to hand over to server
        boolean isMovedEnough = isMoved && readyForTransmitting;

        if(readyForTransmitting == true && locationIsValid == true) {
            handleValidatedGeofenceEvent(triggeringGeofences, transition, loc);
        } else {
            handleInvalidGeofenceEvent(triggeringGeofences, transition, isMovedEnough);
            if(locationIsValid == false)
                Log.e("bgservice", "Geofence event location is inaccurate or phone is not moved enough for handling!");
            if(readyForTransmitting == false)
                Log.e("bgservice", "Incomplete configuration or no internet connection for geofences!");
        }       
    }

    // log invalid geofence events, try to get better location fix
    protected void handleInvalidGeofenceEvent(List<Geofence> triggeringGeofences, String transition, boolean requestForBetterLocation) {

        if(Config.logging) {
            Log.d("bgservice", "Geofence location is not valid.");
        }

        for (Geofence triggeringGeofence : triggeringGeofences) {
            String requestId = triggeringGeofence.getRequestId();

            // Only the exit string is tested; every other transition is parked as an entry.
            if(transition.equals(EXIT_TRANSITION)) { 
                // remove from failedEntryAreas if exited again without successful entry:
                if(this.failedEntryAreas.contains(requestId)) {
                    this.failedEntryAreas.remove(requestId);
                } else if(this.geofenceFilter.geofenceHasBeenEnteredEarlier(requestId)) {
                    // first exit event cannot be skipped:
                    Log.d("bgservice", "Storing geofence event in failedExitAreas ...");
                    this.failedExitAreas.addGeofence(this.allGeofences.getGeofence(requestId), requestId);
                }
            } else {
                Log.d("bgservice", "Storing geofence event in failedEntryAreas ...");
                // A new entry replaces any parked exit for the same geofence, so at most one of
                // the two lists holds a given id.
                this.failedExitAreas.remove(requestId);
                this.failedEntryAreas.addGeofence(this.allGeofences.getGeofence(requestId), requestId);
            }                     
        }

        // The flag makes only the first invalid event request a better fix; later ones are still
        // parked until locationValidated resets it.
        if(requestForBetterLocation && this.geofencingEnabled) {
            Log.d("bgservice", "Stopping geofencing.");
            stopGeofenceEvents();
            this.locationObserver.requestForMoreAccurateLocation();
        }       
    }

    protected boolean validateLocation(Location loc, String transition) {

        if(loc == null) {
            // A missing location counts as valid, so only a present but rejected fix blocks the
            // event.
            return true;
        }                    
        return this.locationObserver.validateNewLocation(loc, false) == true;
    }

    protected boolean checkConfig() {

        boolean success = true;

        // All three values are needed to build and address the server event.
        if(Config.userId == null || Config.deviceHash == null || Config.geofencesUrl == null) {

            success = false;
            if(Config.logging) {
                Log.d("bgservice", "Could not send geofence event to server. userId=" + Config.userId + ", deviceHash=" + Config.deviceHash + ", geofencesUrl=" + Config.geofencesUrl);
            }
        }     
        return success;        
    }

    protected void handleValidatedGeofenceEvent(List<Geofence> triggeringGeofences, String transition, Location loc) {

        if(Config.logging) {
            Log.d("bgservice", "Geofence location is valid.");
        } 

        if(transition.equals(EXIT_TRANSITION)) { 
            handleExit(triggeringGeofences, loc);
        } else {          
            handleEntry(triggeringGeofences, loc);
        }
    }

    private void handleExit(List<Geofence> triggeringGeofences, Location loc) {
        for (Geofence triggeringGeofence : triggeringGeofences) {
            String requestId = triggeringGeofence.getRequestId();
            // first check if there is a failed entry event for this geofence:
            if (this.failedEntryAreas.contains(requestId)) {
                // skip "exited" event if entry failed:
                if(Config.logging) {
                    Log.d("bgservice", "Geofence has a failed Entry event.");
                }
                this.failedEntryAreas.remove(requestId);
                this.geofenceFilter.geofenceExited(requestId);
            } else if(this.geofenceFilter.geofenceHasBeenEnteredEarlier(requestId)) {
                if(Config.logging) {
                    Log.d("bgservice", "Geofence has been entered early ... notify");
                }
                this.locationObserver.notifyAboutLocationChange(loc); // send new location event to server
                sendEvent(EXIT_TRANSITION, requestId, loc);
                this.geofenceFilter.geofenceExited(requestId);
            } else {                    
                // The filter is still updated so a later entry is treated as new.
                this.geofenceFilter.geofenceExited(requestId);
            }
        }
    }

    private void handleEntry(List<Geofence> triggeringGeofences, Location loc) {
        for (Geofence triggeringGeofence : triggeringGeofences) {
            String requestId = triggeringGeofence.getRequestId();
            // first check if there is a failed exit event for this geofence:
            if (this.failedExitAreas.contains(requestId)) {
                // remove failedExitAreas object, treat following entry as a valid new event:
                if(Config.logging) {
                    Log.d("bgservice", "Geofence has a failed Exit event.");
                }
                this.failedExitAreas.remove(requestId);
            } else if(this.geofenceFilter.geofenceHasBeenEnteredEarlier(requestId)) {
                if(Config.logging) {
                    Log.d("bgservice", "Geofence has been entered already: " + requestId);
                }
            } else {
                // The filter is marked entered before sending, so a repeat entry is ignored even
                // if the send is skipped.
                this.geofenceFilter.geofenceEntered(requestId);
                this.locationObserver.notifyAboutLocationChange(loc); // send new location event to server
                sendEvent(ENTRY_TRANSITION, requestId, loc);
            }
        }
    }

    private void sendEvent(String type, String geofenceId, Location loc) {
        GeofenceEventData geofenceEventData = new GeofenceEventData( 
                Config.userId, 
                Config.deviceHash, 
                type, 
                geofenceId,
                getGeofenceTimestamp(geofenceId), 
                loc); 
        // Without a network connection the event is dropped rather than parked.
        if(this.locationObserver.hasNetworkConnection()) {                
            Networking.send(getUrlWithId(Config.geofencesUrl, geofenceId), geofenceEventData);
        }
    }

    private void triggerEventsForFailedExits() {

        if(Config.logging) {
            Log.d("bgservice", "triggerEventsForFailedExits ... " + this.failedExitAreas.getGeofences().size());
        }

        Set<Map.Entry<String, GeofenceList.Geofence>> globalGeofencesSet = this.failedExitAreas.getGeofences().entrySet();

        // Parked exits are sent with the observer's last location, since the event's own location
        // was rejected.
        for (Map.Entry<String, GeofenceList.Geofence> entry : globalGeofencesSet) {

            String geofenceId = entry.getKey();

            // An exit is replayed only if the geofence is still entered; in every case it is then
            // marked exited.
            if(this.geofenceFilter.geofenceHasBeenEnteredEarlier(geofenceId)) {                    
                sendEvent(EXIT_TRANSITION, geofenceId, this.locationObserver.getLastLocation());
            }
            this.geofenceFilter.geofenceExited(geofenceId);
        }
        // The list is emptied after the loop, even for events that sendEvent skipped for lack of
        // network.
        this.failedExitAreas.removeAll();
    }

    private void triggerEventsForFailedEntries() {

        if(Config.logging) {
            Log.d("bgservice", "triggerEventsForFailedEntries ... " + this.failedEntryAreas.getGeofences().size());
        }

        Set<Map.Entry<String, GeofenceList.Geofence>> globalGeofencesSet = this.failedEntryAreas.getGeofences().entrySet();

        for (Map.Entry<String, GeofenceList.Geofence> entry : globalGeofencesSet) {

            String geofenceId = entry.getKey();

            // send event only if no successful entry was reported in the meantime:
            if(this.geofenceFilter.geofenceHasBeenEnteredEarlier(geofenceId) == false) {                    
                // Marking entered before sending stops a later live entry for the same geofence
                // from being reported twice.
                this.geofenceFilter.geofenceEntered(geofenceId);
                sendEvent(ENTRY_TRANSITION, geofenceId, this.locationObserver.getLastLocation());
            }            
        }
        // Emptied after the loop, as with parked exits.
        this.failedEntryAreas.removeAll();
    }

    /**
     * Use geofence url as REST-API and replace variable ${geofenceId} with actual geofence id.
     * 
     */
    private String getUrlWithId(String url, String geofenceId) {
        return url.replace("${geofenceId}", geofenceId);
    }

    void stopGeofenceEvents() {
        this.geofencingEnabled = false;
    }

    void locationValidated() {
        if(Config.logging) {
            Log.d("bgservice", "Location validated, enabling geofences ... currentStatus is " + this.geofencingEnabled);
        }
        if(this.geofencingEnabled == false) {
            resumeGeofenceEvents();
        }
        // Once the config is complete, parked exits are replayed before parked entries, and both
        // lists are emptied. Until then the events stay parked.
        if(checkConfig()) {
            triggerEventsForFailedExits();
            triggerEventsForFailedEntries();
        }
    }
    
    private void resumeGeofenceEvents() {
        this.geofencingEnabled = true;
    }
 
    /**
     * Writes the whole of allGeofences each time, so callers must update that list before calling;
     * commit writes synchronously and any exception is only logged.
     */
    protected void storeGeofences() {
        try {
            String json = allGeofences.toJson();
            if(Config.logging) {
                Log.d("bgservice", "Storing geofences ...");
            }
            SharedPreferences preferences = this.context.getSharedPreferences(GEOFENCES_TOKEN, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(GEOFENCES_TOKEN, json);
            editor.commit();
        } catch (Exception ex) {
            Log.e("bgservice", "Error while exporting geofences: " + ex);
        }
    }
 
    private void loadGeofences() {
        SharedPreferences preferences = this.context.getSharedPreferences(GEOFENCES_TOKEN, Context.MODE_PRIVATE);
        // Null when nothing was ever stored, which leaves the lists empty.
        String geofencesJson = preferences.getString(GEOFENCES_TOKEN, null);
        if(Config.logging) {
            Log.d("bgservice", "Loading geofences: " + geofencesJson);
        }
        if (geofencesJson != null) {
            try {
                // On a parse error the exception is logged and newGeofences is left unset, so
                // nothing is re-registered.
                this.allGeofences.fromJson(geofencesJson);
                this.newGeofences = this.allGeofences;
            } catch (Exception e) {
                Log.e("bgservice", "Could not read geofences: " + e);
            }
        } else {
            if(Config.logging) {
                Log.d("bgservice", "Geofences were not found at the shared preferences.");
            }
        }
    }

    /**
     * Returns the live list, so changes made by callers affect what storeGeofences writes.
     */
    protected GeofenceList getGeofenceList() { 
        return allGeofences;
    }

    protected boolean locationIsConnected() { 
        return this.locationObserver.isConnected();
    }

    /**
     * Both accessors return the live parked lists used by the replay methods.
     */
    protected GeofenceList getFailedExitAreas() {
        return this.failedExitAreas;
    }

    protected GeofenceList getFailedEntryAreas() {
        return this.failedEntryAreas;
    }
}
