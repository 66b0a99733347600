/*
 * Tracks geofence ids in two sets, entered and removed, answers whether an id appears in either,
 * and persists both sets to a private preferences file. Enter events add an id to the entered set,
 * and exit events drop it from both sets. Removing geofences moves ids from entered to removed,
 * and adding them again moves them back. load must be called after construction to restore saved
 * ids, and the sets reach disk only when store runs.
 */
package com.jalderix.elion.bgservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.jalderix.lo.GeofenceList;

import java.util.HashSet;
import java.util.Set;

/**
 * Filters out redundant geofences and keeps the record
 */
public class GeofenceFilter {

    /**
     * The key string must stay as it is; changing it would orphan sets already saved under it.
     */
    private static final String ENTERED_GEOFENCES_TOKEN = "entered_geofences";
    private static final String REMOVED_GEOFENCES_TOKEN = "removed_geofences";
    /**
     * This preferences file is separate from Config's and holds only the two string sets.
     */
    private static final String FILENAME = "bgservice_geofence_filter";

    Context context;

    // Geofences that user has entered
    private Set<String> enteredGeofences;

    // Geofences that have been removed
    private Set<String> removedGeofences;

    public GeofenceFilter(Context context) {
        this.enteredGeofences = new HashSet<String>();
        this.removedGeofences = new HashSet<String>();
        this.context = context;
    }

    /**
     * Saved ids are merged into the current sets instead of replacing them, so calling load after
     * changes keeps the ids already held in memory.
     */
    public void load() {
        // Load from disk
        SharedPreferences sp = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);

        Set<String> enteredGeofences = sp.getStringSet(ENTERED_GEOFENCES_TOKEN, null);
        if (enteredGeofences != null) {
            this.enteredGeofences.addAll(enteredGeofences);
        }

        Set<String> removedGeofences = sp.getStringSet(REMOVED_GEOFENCES_TOKEN, null);
        if (removedGeofences != null) {
            this.removedGeofences.addAll(removedGeofences);
        }

        if (Config.logging) {
            Log.d(Config.TAG, "Entered geofences: size=" + this.enteredGeofences.size());
            for (String id : this.enteredGeofences) {
                Log.d(Config.TAG, id);
            }
            Log.d(Config.TAG, "Removed geofences: size=" + this.removedGeofences.size());
            for (String id : this.removedGeofences) {
                Log.d(Config.TAG, id);
            }
        }
    }

    public void store() {
        // Any failure while writing is logged and swallowed, and the in-memory sets stay as they
        // are.
        try {

            SharedPreferences sp = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);

            SharedPreferences.Editor e = sp.edit();
            if (Config.logging) {
                Log.d(Config.TAG, "Storing entered and removed geofences");
            }
            // The live sets are passed to the editor, and apply writes them asynchronously.
            e.putStringSet(ENTERED_GEOFENCES_TOKEN, this.enteredGeofences);
            e.putStringSet(REMOVED_GEOFENCES_TOKEN, this.removedGeofences);
            e.apply();
        } catch (Exception ex) {
            Log.e(Config.TAG, "Error while storing geofence filters: " + ex);
        }
    }

    public void geofenceExited(String id) {
        if (id == null) {
            throw new NullPointerException("Geofence id argument is null.");
        }

        if (Config.logging) {
            Log.d(Config.TAG, "Removing Geofences Entry event for " + id);
        }

        // Exiting forgets the id in both sets, so a later geofenceHasBeenEnteredEarlier call for
        // it returns false.
        this.enteredGeofences.remove(id);
        this.removedGeofences.remove(id);

        store();
    }

    public boolean geofenceHasBeenEnteredEarlier(String id) {

        if (id == null) {
            throw new NullPointerException("Geofence id argument is null.");
        }
        if (Config.logging) {
            Log.d(Config.TAG, "Geofences entered earlier:");
        }

        for (String key : this.enteredGeofences) {
            Log.d(Config.TAG, key);
        }

        // An id in the removed set also counts. For example, after entering "A" and calling
        // allGeofencesRemoved, removed is {A}, so a query for "A" still returns true.
        boolean isAlreadyPresent = this.enteredGeofences.contains(id) ||
                this.removedGeofences.contains(id);

        if (Config.logging) {
            Log.d(Config.TAG, "Geofence " + id + " isAlreadyPresent=" + isAlreadyPresent);
        }

        return isAlreadyPresent;
    }

    public void geofenceEntered(String id) {

        if (Config.logging) {
            Log.d(Config.TAG, "Storing Geofences Entry event for " + id);
        }

        this.enteredGeofences.add(id);
        store();
    }

    /**
     * Replaces the removed set with the ids that were entered, so ids removed earlier drop out.
     * For example, entered {A} and removed {B} become entered {} and removed {A}.
     */
    public void allGeofencesRemoved() {
        this.removedGeofences.clear();
        this.removedGeofences.addAll(this.enteredGeofences);
        this.enteredGeofences.clear();
        store();
    }

    /**
     * Ids added again that were in the removed set return to entered. This method and
     * geofenceRemoved do not call store, so their changes persist only on a later store.
     */
    public void geofencesAdded(GeofenceList added) {
        for (String key : added.getGeofences().keySet()) {
            if (this.removedGeofences.contains(key)) {
                if (Config.logging) {
                    Log.d(Config.TAG, "Moving '" + key + "' from REMOVED to ENTERED.");
                }
                this.removedGeofences.remove(key);
                this.enteredGeofences.add(key);
            }
        }
    }

    public void geofenceRemoved(String id) {
        // Only an id that is currently in the entered set moves to removed; any other id leaves
        // both sets unchanged.
        if (this.enteredGeofences.contains(id)) {
            this.enteredGeofences.remove(id);
            this.removedGeofences.add(id);
        }
    }
}
