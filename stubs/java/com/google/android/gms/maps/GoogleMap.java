/*
 * Stand-in for Google Play services (maps), com.google.android.gms.
 * This is NOT that library: it is a small plain replacement, written from the app's
 * callers only, so the app builds and runs under Robolectric without Play services.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A map with no drawing. Markers, the camera, the info window and the listeners are kept.
 * Camera moves take effect at once; the camera-change and map-loaded callbacks are posted to the
 * main looper, so they run after the caller returns, and go to the listener registered when they
 * run; a camera-change callback reports the camera as it is then, so moves made in one go are
 * seen at their end, as a drawn map reports them. The methods under "Test triggers" act as a user
 * would.
 */
public final class GoogleMap {

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private int nextMarkerId = 0;
    private CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
    private boolean myLocationEnabled;
    private View infoWindowView;

    private OnMyLocationButtonClickListener myLocationButtonClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnMapClickListener mapClickListener;
    private OnMapLoadedCallback mapLoadedCallback;
    private InfoWindowAdapter infoWindowAdapter;

    GoogleMap() {
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    /**
     * The stand-in "finishes loading" right after each registration: the callback is posted to
     * the main looper and called once, if it is still the registered one when the post runs.
     */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mapLoadedCallback == callback) {
                    mapLoadedCallback = null;
                    callback.onMapLoaded();
                }
            }
        });
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        // Applies even a bounds update at once; the real map throws IllegalStateException for a
        // bounds update with padding before the map has been laid out.
        setCamera(update.applyTo(cameraPosition));
    }

    /** No animation: the camera moves at once, as with moveCamera. */
    public void animateCamera(CameraUpdate update) {
        setCamera(update.applyTo(cameraPosition));
    }

    /** Adds a marker, which the map keeps until clear(). */
    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        Marker marker = new Marker("m" + nextMarkerId++, options, this::renderInfoWindow);
        markers.add(marker);
        return marker;
    }

    /** Removes every marker (and so any info window shown). */
    public void clear() {
        for (Marker marker : markers) {
            marker.hideInfoWindow();
        }
        markers.clear();
        infoWindowView = null;
    }

    private void setCamera(final CameraPosition position) {
        cameraPosition = position;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnCameraChangeListener listener = cameraChangeListener;
                if (listener != null) {
                    listener.onCameraChange(cameraPosition);
                }
            }
        });
    }

    /** Run by Marker.showInfoWindow: one window at a time, built by the adapter if any. */
    private void renderInfoWindow(Marker shown) {
        for (Marker marker : markers) {
            if (marker != shown) {
                marker.hideInfoWindow();
            }
        }
        View view = null;
        if (infoWindowAdapter != null) {
            view = infoWindowAdapter.getInfoWindow(shown);
            if (view == null) {
                view = infoWindowAdapter.getInfoContents(shown);
            }
        }
        // null stands for the map's default window.
        infoWindowView = view;
    }

    // ---- Test triggers (not part of the real API) ----

    /** The markers now on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<Marker>(markers));
    }

    /**
     * A user tap on a marker: calls the OnMarkerClickListener; unless it returns true, does the
     * default, i.e. centres the camera on the marker (camera change posted) and shows its info
     * window (InfoWindowAdapter.getInfoWindow, then getInfoContents if that gave null).
     *
     * @return the info window view shown, or null if the listener consumed the tap or the
     *         default window is used
     */
    public View clickMarker(Marker marker) {
        OnMarkerClickListener listener = markerClickListener;
        if (listener != null && listener.onMarkerClick(marker)) {
            return null;
        }
        setCamera(CameraPosition.fromLatLngZoom(marker.getPosition(), cameraPosition.zoom));
        marker.showInfoWindow();
        // The view is returned as built; the real map renders the info window into an image, so
        // later changes to the view would not show there.
        return infoWindowView;
    }

    /** A user tap on the marker's info window: calls the OnInfoWindowClickListener. */
    public void clickInfoWindow(Marker marker) {
        OnInfoWindowClickListener listener = infoWindowClickListener;
        if (listener != null) {
            listener.onInfoWindowClick(marker);
        }
    }

    /**
     * A user drag of the map to centre on target (zoom kept): the camera moves at once and the
     * OnCameraChangeListener is called from the main looper.
     */
    public void dragCameraTo(LatLng target) {
        setCamera(CameraPosition.fromLatLngZoom(target, cameraPosition.zoom));
    }

    /** A user tap on the map away from markers: closes any info window, calls OnMapClickListener. */
    public void clickMap(LatLng point) {
        for (Marker marker : markers) {
            marker.hideInfoWindow();
        }
        infoWindowView = null;
        OnMapClickListener listener = mapClickListener;
        if (listener != null) {
            listener.onMapClick(point);
        }
    }

    /**
     * A user tap on the my-location button: calls the OnMyLocationButtonClickListener. The
     * stand-in has no location of its own, so when the listener returns false nothing else happens.
     */
    public void clickMyLocationButton() {
        OnMyLocationButtonClickListener listener = myLocationButtonClickListener;
        if (listener != null) {
            // The return value is dropped; the real map centres on the user's location when the
            // listener returns false.
            listener.onMyLocationButtonClick();
        }
    }
}
