/*
 * Holds geofences keyed by id and converts them to and from an Android Bundle, which the
 * background service messages carry, and a JSON array. addToBundle and getFromBundle write one
 * nested Bundle per geofence into a list under "geofences", while toJson and fromJson write one
 * object per geofence with the same field names. Both readers merge into the current map instead
 * of replacing it, and an entry with an id already present replaces the earlier one. A list's
 * equality and hash come from its map, which uses the value-based equals and hashCode of Geofence.
 */
package com.jalderix.lo;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GeofenceList {
    private static final String GEOFENCE_TOKEN = "geofences";
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String RADIUS = "radius";
    private static final String ID = "id";
    private static final String EXPIRES = "expires";
    private static final String TIMESTAMP = "timestamp";

    /**
     * Keyed by geofence id; a Geofence's own id field is set by the readers and the six-argument
     * add, but it is never checked against the key.
     */
    private HashMap<String, Geofence> geofences = new HashMap<>();


    public void removeAll() {
        geofences.clear();
    }

    public void remove(String id) {
        geofences.remove(id);
    }

    public boolean contains(String id) { return geofences.containsKey(id); }

    public int size() {
        return geofences.size();
    }

    /**
     * Replaces any geofence already stored under the same id.
     */
    public void addGeofence(double lat, double lon, double rad, String id, long expires, long timestamp) {
        Geofence g = new Geofence();
        g.id = id;
        g.latitude = lat;
        g.longitude = lon;
        g.radius = rad;
        g.expires = expires;
        g.timestamp = timestamp;
        geofences.put(id, g);
    }

    public void addGeofence(double lat, double lon, double rad, String id, long expires) {
        // Stamps the geofence with the current time in milliseconds.
        addGeofence(lat, lon, rad, id, expires, System.currentTimeMillis());
    }

    public void addGeofence(Geofence gf, String id) {
        // Stores gf under id without changing gf's own id field.
        geofences.put(id, gf);
    }

    public void addGeofences(GeofenceList list) {
        // Copies references, so both lists then share the same Geofence objects; entries from list
        // overwrite matching ids here.
        geofences.putAll(list.geofences);
    }

    public HashMap<String, Geofence> getGeofences() {
        // Returns the live map, so changes made through it change this list.
        return geofences;
    }

    public Geofence getGeofence(String id) {
        return geofences.get(id);
    }


    public void addToBundle(Bundle bundle) {
        ArrayList<Parcelable> list = new ArrayList<Parcelable>();

        for (Map.Entry<String, Geofence> entry : geofences.entrySet()) {
            String id = entry.getKey();
            Geofence g = entry.getValue();
            Bundle b = new Bundle();
            b.putString("id", g.getId());
            b.putDouble("latitude", g.getLatitude());
            b.putDouble("longitude", g.getLongitude());
            b.putDouble("radius", g.getRadius());
            // This put replaces the earlier "id", so the bundle carries the map key.
            b.putString("id", id);
            b.putLong("expires", g.getExpires());
            b.putLong("timestamp", g.getTimestamp());
            list.add(b);
        }

        bundle.putParcelableArrayList(GEOFENCE_TOKEN, list);
    }

    public boolean getFromBundle(Bundle bundle) {
        // Returns false only when the key is absent; each element in the list is cast to Bundle.
        ArrayList<Parcelable> list = bundle.getParcelableArrayList(GEOFENCE_TOKEN);

        if (list == null) {
            return false;
        }

        for (Parcelable p : list) {
            Bundle b = (Bundle) p;
            String id = b.getString("id");

            Geofence g = new Geofence();
            g.id = b.getString("id");
            g.latitude = b.getDouble("latitude");
            g.longitude = b.getDouble("longitude");
            g.radius = b.getDouble("radius");
            g.expires = b.getLong("expires");
            g.timestamp = b.getLong("timestamp");

            // Here an entry without an id is stored under a null key, while fromJson drops such
            // entries.
            geofences.put(id, g);
        }

        return true;
    }

    public String toJson() throws Exception {
        StringWriter sw = new StringWriter();
        JsonWriter writer = new JsonWriter(sw);

        writer.beginArray();

        for (Map.Entry<String, Geofence> entry : geofences.entrySet()) {
            String id = entry.getKey();
            Geofence g = entry.getValue();
            writer.beginObject();

            writer.name(LATITUDE).value(g.getLatitude());
            writer.name(LONGITUDE).value(g.getLongitude());
            writer.name(RADIUS).value(g.getRadius());
            // Writes the map key as the id, not the geofence's own field.
            writer.name(ID).value(id);
            writer.name(EXPIRES).value(g.getExpires());
            writer.name(TIMESTAMP).value(g.getTimestamp());

            writer.endObject();
        }

        writer.endArray();
        return sw.toString();
    }



    public void fromJson(String json) throws Exception {
        JsonReader reader = new JsonReader(new StringReader(json));
        reader.beginArray();

        while(reader.hasNext()) {
            reader.beginObject();
            // Stays null unless the object has an id field; such objects are read and then
            // discarded.
            String id = null;

            Geofence g = new Geofence();

            // Fields may come in any order, and missing numeric fields keep their default of 0.
            while(reader.hasNext()) {
                String name = reader.nextName();

                if (name.equals(LATITUDE)) {
                    g.latitude = reader.nextDouble();
                }

                else if (name.equals(LONGITUDE)) {
                    g.longitude = reader.nextDouble();
                }

                else if (name.equals(RADIUS)) {
                    g.radius = reader.nextDouble();
                }

                else if (name.equals(ID)) {
                    id = reader.nextString();
                    g.id = id;
                }

                else if (name.equals(EXPIRES)) {
                    g.expires = reader.nextLong();
                }

                else if (name.equals(TIMESTAMP)) {
                    g.timestamp = reader.nextLong();
                }
            }

            reader.endObject();

            if (id != null) {
                geofences.put(id, g);
            }
        }

        reader.endArray();
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Seed 7 and multiplier 97 mix in the map's hash, in step with equals, which also compares
        // only the maps.
        hash = 97 * hash + ((this.geofences != null) ? this.geofences.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GeofenceList)) {
            return false;
        }

        GeofenceList other = (GeofenceList) obj;
        // Lists are equal when they map the same ids to equal geofences.
        return this.geofences.equals(other.geofences);
    }



    /**
     * Inner, non-static class, so every instance belongs to a GeofenceList; the outer class sets
     * its private fields directly.
     */
    public class Geofence {
        private double latitude;
        private double longitude;
        private double radius;
        private String id;
        private long expires;
        private long timestamp;

        public String getId() {
            return id;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public double getRadius() {
            return radius;
        }

        public long getExpires() {
            return expires;
        }

        public long getTimestamp() {
            return timestamp;
        }


        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Geofence)) {
                return false;
            }

            Geofence gf = (Geofence) other;
            // Doubles are compared by bit pattern, so NaN equals NaN and 0.0 differs from -0.0; id
            // is not compared, so geofences that differ only in id are equal.
            return Double.doubleToLongBits(this.latitude) == Double.doubleToLongBits(gf.latitude)
                    && Double.doubleToLongBits(this.longitude) == Double.doubleToLongBits(gf.longitude)
                    && Double.doubleToLongBits(this.radius) == Double.doubleToLongBits(gf.radius)
                    && this.expires == gf.expires
                    && this.timestamp == gf.timestamp;
        }


        @Override
        public int hashCode() {
            // Seed 5 and multiplier 73 combine the same five fields that equals compares; id is
            // left out.
            int hash = 5;
            hash = 73 * hash + (int) (Double.doubleToLongBits(this.latitude) ^ (Double.doubleToLongBits(this.latitude) >>> 32));
            hash = 73 * hash + (int) (Double.doubleToLongBits(this.longitude) ^ (Double.doubleToLongBits(this.longitude) >>> 32));
            hash = 73 * hash + (int) (Double.doubleToLongBits(this.radius) ^ (Double.doubleToLongBits(this.radius) >>> 32));
            // Each 64-bit value is folded to 32 bits by xoring its halves; e.g. expires
            // 0x100000001 becomes 0x100000000, which casts to 0.
            hash = 73 * hash + (int) (this.expires ^ (this.expires >>> 32));
            hash = 73 * hash + (int) (this.timestamp ^ (this.timestamp >>> 32));
            return hash;
        }
    }
}
