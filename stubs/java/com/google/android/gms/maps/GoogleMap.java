// Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap. The map is not
// drawn: it keeps its markers, circles, camera, padding, my-location flag and listeners, and
// shows a marker's info window in the fragment's view. clickMarker and longClick play what a
// user's finger does on a real map.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class GoogleMap {
    private static final float MIN_ZOOM = 2, MAX_ZOOM = 21;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    /** Set by MapFragment each time it makes its view. */
    FrameLayout view;
    private final ArrayList<Marker> markers = new ArrayList<>();
    private final ArrayList<Circle> circles = new ArrayList<>();
    private int ids;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private boolean myLocation;
    private InfoWindowAdapter adapter;
    private OnCameraChangeListener cameraListener;
    private OnMapLongClickListener longClickListener;
    private OnMarkerClickListener markerListener;
    private Marker infoMarker;
    private View infoWindow;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + ids++, options) {
            @Override
            public void remove() {
                markers.remove(this);
                if (infoMarker == this) {
                    hideInfoWindow();
                }
            }

            @Override
            public void showInfoWindow() {
                GoogleMap.this.showInfoWindow(this);
            }
        };
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle("c" + ids++, options) {
            @Override
            public void remove() {
                circles.remove(this);
            }
        };
        circles.add(circle);
        return circle;
    }

    /**
     * Applies the update at once. Bounds put the camera on their centre at the largest zoom that
     * fits them inside the view less map padding and the update's padding (the zoom stays as it
     * was while the view has no size). Then the camera-change listener is told.
     */
    public void moveCamera(CameraUpdate update) {
        LatLng target = update.target != null ? update.target : camera.target;
        float zoom = Float.isNaN(update.zoom) ? camera.zoom : update.zoom;
        if (update.bounds != null) {
            LatLng sw = update.bounds.southwest, ne = update.bounds.northeast;
            double lngSpan = ne.longitude - sw.longitude + (ne.longitude < sw.longitude ? 360 : 0);
            target = new LatLng((sw.latitude + ne.latitude) / 2, sw.longitude + lngSpan / 2);
            float dp = view.getResources().getDisplayMetrics().density;
            double w = (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight() - 2 * update.padding) / dp;
            double h = (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom() - 2 * update.padding) / dp;
            if (w > 0 && h > 0) {
                // At zoom z the world is 256 * 2^z dp wide and high (Mercator).
                double world = Math.min(w * 360 / lngSpan,
                        h * 2 * Math.PI / (mercator(ne.latitude) - mercator(sw.latitude)));
                zoom = (float) (Math.log(world / 256) / Math.log(2));
            }
        }
        camera = new CameraPosition(target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
        if (cameraListener != null) {
            cameraListener.onCameraChange(camera);
        }
    }

    private static double mercator(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** Map padding is the view's padding, so an info window keeps inside it too. */
    public void setPadding(int left, int top, int right, int bottom) {
        view.setPadding(left, top, right, bottom);
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocation = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocation;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        this.adapter = adapter;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerListener = listener;
    }

    /** Draws the map's view into a bitmap and hands it to callback on the main thread. */
    public void snapshot(final SnapshotReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()),
                        Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(bitmap));
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    /**
     * A finger's tap on marker: an open info window closes and the marker-click listener is told;
     * unless it returns true, the camera moves to the marker and its info window opens. Markers
     * removed from this map take no taps.
     */
    public void clickMarker(Marker marker) {
        if (!markers.contains(marker)) {
            return;
        }
        hideInfoWindow();
        if (markerListener != null && markerListener.onMarkerClick(marker)) {
            return;
        }
        moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        marker.showInfoWindow();
    }

    /** A finger's long press at point: the long-click listener is told. */
    public void longClick(LatLng point) {
        if (longClickListener != null) {
            longClickListener.onMapLongClick(point);
        }
    }

    /**
     * One info window at a time, and only for a visible marker with a title: the adapter's
     * getInfoWindow, else its getInfoContents, else the title and snippet as text, added to the
     * map's view.
     */
    private void showInfoWindow(Marker marker) {
        if (marker.getTitle() == null || !marker.isVisible()) {
            return;
        }
        hideInfoWindow();
        View window = adapter == null ? null : adapter.getInfoWindow(marker);
        if (window == null && adapter != null) {
            window = adapter.getInfoContents(marker);
        }
        if (window == null) {
            TextView text = new TextView(view.getContext());
            text.setText(marker.getSnippet() == null ? marker.getTitle()
                    : marker.getTitle() + "\n" + marker.getSnippet());
            window = text;
        }
        view.addView(window);
        infoWindow = window;
        infoMarker = marker;
    }

    private void hideInfoWindow() {
        if (infoWindow != null) {
            view.removeView(infoWindow);
        }
        infoWindow = null;
        infoMarker = null;
    }
}
