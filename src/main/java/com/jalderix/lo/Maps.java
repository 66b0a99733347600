/*
 * Hosts a map fragment inside the activity's layout and sends map events back through a Bridge
 * callback. The constructor adds the fragment hidden and then waits for the GoogleMap
 * asynchronously. Until onMapReady stores gm, most commands do nothing because they check gm for
 * null. Each public command is posted to the UI thread. Markers and circles are kept in maps keyed
 * by ids the caller chooses, and setLatLngBounds pairs a marker with the circle of the same id. A
 * user-touch flag freezes setLatLngBounds until show, hide, addCircle, removeCircle or cleanup
 * clears it; render stores a snapshot that getRenderBitmap hands out once.
 */
package com.jalderix.lo;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.ErrorDialogFragment;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Maps {
    /**
     * Passed to bridge.beginAsyncCallback with every event this map sends, so the receiver can
     * tell which map it came from.
     */
    private final int callbackId;
    private final LoActivity activity;
    private Bridge bridge;
    private MapFragment fragment;
    private GoogleMap gm;
    /**
     * Latest snapshot from render; it is written and taken under the object lock and is null again
     * once getRenderBitmap has taken it.
     */
    private Bitmap bitmap;
    /**
     * Keyed by the caller's circle id; the keys are matched against markers in setLatLngBounds, so
     * a marker only counts for framing when a circle shares its id.
     */
    HashMap<String, Circle> circles;
    HashMap<String, Marker> markers;

    /**
     * When true, setLatLngBounds leaves the camera where it is; camera changes outside the
     * programmatic window, long clicks and marker clicks set it.
     */
    private boolean mapTouchedByUser = false;
    /**
     * Time in ms when setLatLngBounds last moved the camera; -1 makes the elapsed time huge, so no
     * programmatic move counts as ongoing before the first one.
     */
    private long mapLocationUpdateProcessTimeFrame = -1;
    /**
     * Base zoom used by calculateZoomLevel; a radius of 1000 m gives 14 / 1.08, about 12.96.
     */
    private final double ONE_MILE_ON_MAP_ZOOM = 14;

    /**
     * A camera change less than 5000 ms after setLatLngBounds started is taken as caused by this
     * code, not by the user.
     */
    private boolean isMapLocationUpdateProcessOngoing() {
        return System.currentTimeMillis() - mapLocationUpdateProcessTimeFrame < 5000;
    }

    /**
     * The map is ready only after onMapReady has sent its event; calls made before that, which
     * need gm, are silently dropped.
     */
    public Maps(Bridge aBridge, final int aCallbackId) {
        bridge = aBridge;
        activity = aBridge.getActivity();
        callbackId = aCallbackId;
        markers = new HashMap<>();
        circles = new HashMap<>();
        // Fragment transactions and map listeners must be set up on the UI thread, so the whole
        // setup is posted there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GoogleMapOptions options = new GoogleMapOptions()
                        .zoomControlsEnabled(false);
                fragment = MapFragment.newInstance(options);

                FragmentManager fragmentManager = activity.getFragmentManager();
                FragmentTransaction fragmentTransaction
                        = fragmentManager.beginTransaction();
                // The fragment is placed in the activity's own layout container, whose child
                // bounds are later set by setBounds.
                fragmentTransaction.add(activity.getLayout().getId(), fragment);

                // The fragment starts hidden and stays so until show is called.
                fragmentTransaction.hide(fragment);
                fragmentTransaction.commit();
                // Runs the commit now, so the fragment is already added when getMapAsync is
                // requested below.
                fragmentManager.executePendingTransactions();

                fragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap aGm) {
                        gm = aGm;

                        // Returning null from getInfoWindow keeps the map's default window frame,
                        // and getInfoContents supplies only what goes inside it.
                        gm.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                            @Override
                            public View getInfoWindow(Marker marker) {
                                return null;
                            }

                            @Override
                            public View getInfoContents(Marker marker) {
                                Log.i("liblo", "GoogleMaps: Showing custom infowindow!");
                                LayoutInflater inflater = activity.getLayoutInflater();
                                // The layout and the view ids below are looked up by name at run
                                // time, so resources with these names must exist in the app's
                                // package.
                                int layoutID = activity.getResources()
                                        .getIdentifier("windowlayout", "layout", activity.getPackageName());
                                View v = inflater.inflate(layoutID, null);

                                // A null snippet, or one shorter than 6 characters, is not parsed
                                // and gets the default window.
                                if (marker.getSnippet() != null && marker.getSnippet().length() >= 6) {
                                    int h1 = activity.getResources().getIdentifier("heading1", "id", activity.getPackageName());
                                    TextView heading1 = (TextView) v.findViewById(h1);

                                    int h2 = activity.getResources().getIdentifier("heading2", "id", activity.getPackageName());
                                    TextView heading2 = (TextView) v.findViewById(h2);


                                    int l1 = activity.getResources().getIdentifier("subheading1", "id", activity.getPackageName());
                                    TextView subheading1 = (TextView) v.findViewById(l1);
                                    int m1 = activity.getResources().getIdentifier("mainlabel1", "id", activity.getPackageName());
                                    TextView mainlabel1 = (TextView) v.findViewById(m1);

                                    int l2 = activity.getResources().getIdentifier("subheading2", "id", activity.getPackageName());
                                    TextView subheading2 = (TextView) v.findViewById(l2);
                                    int m2 = activity.getResources().getIdentifier("mainlabel2", "id", activity.getPackageName());
                                    TextView mainlabel2 = (TextView) v.findViewById(m2);

                                    String snippet = marker.getSnippet();

                                    try {
                                        // Each heading is set only if its key is present, and each
                                        // subheading/mainlabel pair only if both keys are present;
                                        // e.g. {"heading1":"A","subheading1":"B"} sets heading1
                                        // alone.
                                        JSONObject data = new JSONObject(snippet);
                                        if (data.has("heading1"))
                                            heading1.setText(data.getString("heading1"));
                                        if (data.has("heading2"))
                                            heading2.setText(data.getString("heading2"));
                                        if (data.has("subheading1") && data.has("mainlabel1")) {
                                            subheading1.setText(data.getString("subheading1"));
                                            mainlabel1.setText(data.getString("mainlabel1"));
                                        }
                                        if (data.has("subheading2") && data.has("mainlabel2")) {
                                            subheading2.setText(data.getString("subheading2"));
                                            mainlabel2.setText(data.getString("mainlabel2"));
                                        }


                                    } catch (JSONException e) {
                                        // A plain-text snippet gets the map's default window.
                                        return null;
                                    }

                                    return v;
                                }
                                return null;
                            }
                        });


                        // Any camera move outside the 5-second programmatic window, such as a pan
                        // or pinch, marks the map as touched, so automatic framing stops.
                        gm.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                            @Override
                            public void onCameraChange(CameraPosition position) {
                                if (!isMapLocationUpdateProcessOngoing()) {
                                    // change came from user action
                                    mapTouchedByUser = true;
                                    Log.i("liblo", "User has touched a map - freezing");
                                }
                            }
                        });

                        // Reports the pressed coordinates to the caller and also freezes automatic
                        // framing.
                        gm.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                            @Override
                            public void onMapLongClick(LatLng point) {
                                sendEvent("onLongClick", point.latitude, point.longitude);
                                mapTouchedByUser = true;

                            }
                        });

                        // Maps the clicked native marker back to the caller's id by a linear
                        // search comparing native ids; the first match is reported and freezes
                        // framing.
                        gm.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                            public boolean onMarkerClick(Marker marker) {
                                for (String markerId : markers.keySet()) {
                                    if (markers.get(markerId).getId().equals(marker.getId())) {
                                        sendEvent("onMarkerClicked", markerId);
                                        mapTouchedByUser = true;
                                        break;
                                    }
                                }
                                // The custom window is forced only when there is a title and
                                // "heading1" appears past index 0 of the snippet, as in a JSON
                                // snippet that starts with "{"; returning false lets the map also
                                // run its default click handling.
                                if (marker.getTitle() != null && marker.getSnippet() != null && marker.getSnippet().indexOf("heading1") > 0) {
                                    Log.i("liblo", "GoogleMaps: Has title to show!");
                                    marker.showInfoWindow();
                                }
                                return false;
                            }
                        });

                        // Sent only after all listeners are installed and gm is set, so commands
                        // the caller issues after this event take effect.
                        sendEvent("onMapReady");
                    }
                });
            }
        });
    }


    /**
     * Makes the map visible and clears the touch flag, so the next setLatLngBounds can frame the
     * map again.
     */
    public void show() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentManager fragmentManager = activity.getFragmentManager();
                FragmentTransaction fragmentTransaction
                        = fragmentManager.beginTransaction();
                fragmentTransaction.show(fragment);
                fragmentTransaction.commit();
                fragmentManager.executePendingTransactions();
                resetMapTouch();
            }
        });
    }

    /**
     * Unlike show, this does not call executePendingTransactions, so the hide takes effect when
     * the fragment manager next runs its queue.
     */
    public void hide() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentManager fragmentManager = activity.getFragmentManager();
                FragmentTransaction fragmentTransaction
                        = fragmentManager.beginTransaction();
                fragmentTransaction.hide(fragment);
                fragmentTransaction.commit();
                resetMapTouch();
            }
        });
    }

    /**
     * Positions the fragment's view in the activity layout; it is skipped if the fragment has no
     * view yet.
     */
    public void setBounds(final int x, final int y, final int w, final int h) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (fragment.getView() != null) {
                    activity.getLayout().setChildBounds(fragment.getView(), x, y, w, h);
                }
            }
        });
    }

    @Deprecated
    public void setZoom(final float zoom) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (gm != null) {
                    gm.moveCamera(CameraUpdateFactory.zoomTo(zoom));
                }
            }
        });
    }

    /**
     * runOnUiThread runs the runnable at once when already on the UI thread, as it is when
     * setLatLngBounds calls this.
     */
    private void setZoomByRadius(final double radius) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (gm != null) {
                    Log.i("liblo", "setZoomByRadius ... radius = " + calculateZoomLevel(radius));
                    gm.moveCamera(CameraUpdateFactory.zoomTo((float) calculateZoomLevel(radius)));
                }
            }
        });
    }

    /**
     * Each doubling of the radius lowers the zoom by 1 / 1.08, about 0.93; e.g. 2000 m gives (14 -
     * 1) / 1.08 ≈ 12.04 and 500 m gives (14 + 1) / 1.08 ≈ 13.89, while a radius of 0 gives
     * positive infinity.
     */
    private double calculateZoomLevel(double radiusInMeters) {
        return (ONE_MILE_ON_MAP_ZOOM - Math.log(radiusInMeters / 1000) / Math.log(2)) / 1.08;
    }

    /**
     * Half the corner-to-corner distance of the bounds, as given by Point's distanceTo, is
     * compared with the largest circle radius and the larger one sets the zoom; e.g. a diagonal of
     * 3000 and a radius of 2000 use 2000.
     */
    private void setZoomByBounds(final LatLngBounds bounds, double markerRadius) {
        double maxDistanceFromBounds = Point.buildLocationLatLng(bounds.northeast)
                .distanceTo(Point.buildLocationLatLng(bounds.southwest));
        double rad = maxDistanceFromBounds / 2;
        setZoomByRadius(Math.max(rad, markerRadius));
    }

    public void setPadding(final int left, final int top, final int right, final int bottom) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (gm != null) {
                    gm.setPadding(left, top, right, bottom);
                }
            }
        });
    }

    /**
     * The fragment is removed later on the UI thread, while the touch flag is cleared at once on
     * the calling thread.
     */
    public void cleanup() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeView();
            }
        });
        resetMapTouch();
    }

    private void resetMapTouch() {
        mapTouchedByUser = false;
    }

    /**
     * The snapshot arrives asynchronously; the callback stores it and then sends onRenderFinished,
     * after which the caller fetches it with getRenderBitmap. No event is sent while gm is null.
     */
    public void render() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (gm != null) {
                    gm.snapshot(new GoogleMap.SnapshotReadyCallback() {
                        @Override
                        public void onSnapshotReady(Bitmap bitmap) {
                            setBitmap(bitmap);
                            sendEvent("onRenderFinished");
                        }
                    });
                }
            }
        });
    }

    /**
     * Takes the stored bitmap and clears it, so each snapshot is handed out once and a second call
     * returns null until the next render finishes.
     */
    public synchronized Bitmap getRenderBitmap() {
        Bitmap bmp = bitmap;
        bitmap = null;
        return bmp;
    }

    /**
     * Moves only the center; the current zoom stays.
     */
    public void setLocation(final double latitude, final double longitude) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (gm != null) {
                    LatLng latLng = new LatLng(latitude, longitude);
                    gm.moveCamera(CameraUpdateFactory.newLatLng(latLng));
                }
            }
        });
    }

    /**
     * Frames all markers that have a circle with the same id, unless the user has touched the map.
     */
    public void setLatLngBounds(final int padding) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mapTouchedByUser) {
                    Log.i("liblo", "Map is touched by user leaving it as is  ...");
                    return;
                }
                if (gm != null) {
                    // Both maps must be non-empty; markers without a matching circle, and circles
                    // without a matching marker, are left out.
                    if (markers.size() > 0 && circles.size() > 0) {
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        // Double.MIN_VALUE is the smallest positive double, so the check below
                        // passes only once a paired circle with a positive radius was found; with
                        // no shared key the bounds are never built.
                        double maxRadius = Double.MIN_VALUE;
                        for (String key : markers.keySet()) {
                            if (circles.containsKey(key)) {
                                Log.i("liblo", "Includes position for key " + key);
                                maxRadius = Math.max(maxRadius, circles.get(key).getRadius());
                                builder.include(markers.get(key).getPosition());
                            }
                        }
                        if (maxRadius > Double.MIN_VALUE) {
                            // Opens the 5-second window, so the camera changes caused by the two
                            // moves below are not taken as a user touch.
                            mapLocationUpdateProcessTimeFrame = System.currentTimeMillis();

                            LatLngBounds bounds = builder.build();
                            // This move sets the center. The zoom is then replaced by
                            // setZoomByRadius, whose runnable runs at once, as this is already the UI thread.
                            gm.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
                            setZoomByBounds(bounds, maxRadius);
                        } else {
                            Log.i("liblo", "No markers .... ");
                        }
                    }
                }
            }
        });
    }

    /**
     * When the permission check fails, the call is ignored and no event is sent.
     */
    public void setMyLocationEnabled(final boolean value) {
        if (ApplicationPermissions.hasNeededPermissionsForContext(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (gm != null) {
                        gm.setMyLocationEnabled(value);
                    }
                }
            });
        }
    }

    public boolean isPlayServicesAvailable() {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(bridge.getActivity()) == ConnectionResult.SUCCESS;
    }

    /**
     * The listener's id is passed to the error dialog as its request code; the listener reports
     * onUpdateDialogCompleted with true only for Activity.RESULT_OK.
     */
    public void showUpdateDialog() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int resultCode = GooglePlayServicesUtil
                        .isGooglePlayServicesAvailable(bridge.getActivity());

                // When Play services already report SUCCESS, no dialog and no event follow.
                if (resultCode != ConnectionResult.SUCCESS) {

                    int id = bridge.getActivity().addIntentListener(new LoActivity.IntentListener() {
                        @Override
                        public void onActivityResult(int resultCode, Intent data) {
                            sendEvent("onUpdateDialogCompleted", resultCode == Activity.RESULT_OK);
                        }
                    });

                    Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode,
                            bridge.getActivity(),
                            id);

                    ErrorDialogFragment f = ErrorDialogFragment
                            .newInstance(errorDialog);

                    f.show(bridge.getActivity().getFragmentManager(),
                            "Location Updates");
                }
            }
        });
    }

    /**
     * Does nothing while gm is null; an id used twice replaces the map entry, so later calls with
     * that id reach only the newest circle.
     */
    public void addCircle(
            final String circleId,
            final double latitude,
            final double longitude,
            final double radius,
            final int fillcolor,
            final int strokecolor,
            final int strokewidth,
            final float zindex,
            final boolean visible) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (gm != null) {
                    Circle circle = gm.addCircle(new CircleOptions()
                            .center(new LatLng(latitude, longitude))
                            .radius(radius)
                            .fillColor(fillcolor)
                            .strokeColor(strokecolor)
                            .strokeWidth(strokewidth)
                            .zIndex(zindex)
                            .visible(visible));
                    Log.i("liblo", "circle added id " + circleId + " orig " + circle.getId());
                    circles.put(circleId, circle);
                    // Clearing the touch flag lets the next setLatLngBounds frame the map again
                    // with the new circle.
                    resetMapTouch();
                }
            }
        });
    }

    /**
     * An unknown id is logged and ignored.
     */
    public void setCircleLocation(final String circleid, final double latitude, final double longitude) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (gm != null) {
                    LatLng latLng = new LatLng(latitude, longitude);

                    Circle circle = circles.get(circleid);
                    if (circle == null) {
                        Log.i("liblo", "setCircleLocation - " + circleid + " cannot be found!");
                    } else {
                        circle.setCenter(latLng);
                    }
                }
            }
        });
    }

    /**
     * The circle is removed from the map and from the id table, and framing is allowed again; an
     * unknown id is only logged.
     */
    public void removeCircle(final String circleid) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (gm != null) {
                    Circle circle = circles.get(circleid);
                    if (circle == null) {
                        Log.i("liblo", "removeCircle - " + circleid + " cannot be found!");
                    } else {
                        circle.remove();
                        circles.remove(circleid);
                        resetMapTouch();
                    }
                }
            }
        });
    }


    /**
     * A null icon leaves the descriptor null, which gives the map's default marker; an id used
     * twice replaces the map entry. Unlike addCircle, this keeps the touch flag.
     */
    public void addMarker(
            final String markerId,
            final double latitude,
            final double longitude,
            final String title,
            final String snippet,
            final Bitmap icon,
            final boolean flat,

            final float anchor_x,
            final float anchor_y,

            final float rotation,
            final float alpha,
            final boolean draggable,
            final boolean visible) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (gm != null) {
                    BitmapDescriptor iconbmp = null;
                    if (icon != null) {
                        iconbmp = BitmapDescriptorFactory.fromBitmap(icon);
                    }

                    MarkerOptions options = new MarkerOptions();
                    options = options
                            .position(new LatLng(latitude, longitude))
                            .title(title)
                            .snippet(snippet)
                            .icon(iconbmp)
                            .flat(flat)
                            .rotation(rotation)
                            .alpha(alpha)

                            .draggable(draggable)
                            .visible(visible);
                    // An anchor of (0, 0) is treated as "not given" and keeps the default anchor,
                    // so only non-zero pairs are applied.
                    if (anchor_x != 0 || anchor_y != 0) {
                        options = options.anchor(anchor_x, anchor_y);
                    }
                    Marker marker = gm.addMarker(options);
                    Log.i("liblo", "marker added id " + markerId + " orig " + marker.getId());
                    markers.put(markerId, marker);
                }
            }
        });
    }

    public void setMarkerLocation(final String markerid, final double latitude, final double longitude) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (gm != null) {
                    LatLng latLng = new LatLng(latitude, longitude);
                    Marker marker = markers.get(markerid);
                    if (marker == null) {
                        Log.i("liblo", "setMarkerLocation - " + markerid + " cannot be found!");
                    } else {
                        marker.setPosition(latLng);
                    }
                }
            }
        });
    }

    /**
     * Removes the marker from the map and from the id table; unlike removeCircle it leaves the
     * touch flag as it is.
     */
    public void removeMarker(final String markerid) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (gm != null) {

                    Marker marker = markers.get(markerid);
                    if (marker == null) {
                        Log.i("liblo", "removeMarker - " + markerid + " cannot be found!");
                    } else {
                        marker.remove();
                        markers.remove(markerid);
                    }
                }
            }
        });
    }

    /**
     * Synchronized with getRenderBitmap because the snapshot callback and the reader may run on
     * different threads.
     */
    private synchronized void setBitmap(Bitmap bmp) {
        bitmap = bmp;
    }

    /**
     * Must run on the UI thread; cleanup posts it there.
     */
    private void removeView() {
        FragmentManager fragmentManager = activity.getFragmentManager();
        FragmentTransaction fragmentTransaction
                = fragmentManager.beginTransaction();
        fragmentTransaction.remove(fragment);
        fragmentTransaction.commit();
    }

    /**
     * The first parameter is the event name and the rest are its values, all sent under this map's
     * callbackId.
     */
    private void sendEvent(final Object... params) {
        bridge.beginAsyncCallback(callbackId, params);
    }

}
