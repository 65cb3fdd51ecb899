/*
 * Stand-in for Google Play services (maps), com.google.android.gms.
 * This is NOT that library: it is a small plain replacement, written from the app's
 * callers only, so the app builds and runs under Robolectric without Play services.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera change made by CameraUpdateFactory. Exactly one of target, bounds or zoom is used:
 * a bounds update centres the camera on the middle of the bounds and keeps the zoom.
 */
public final class CameraUpdate {
    private final LatLng target;
    private final LatLngBounds bounds;
    private final Float zoom;

    CameraUpdate(LatLng target, LatLngBounds bounds, Float zoom) {
        this.target = target;
        this.bounds = bounds;
        this.zoom = zoom;
    }

    CameraPosition applyTo(CameraPosition current) {
        if (target != null) {
            return CameraPosition.fromLatLngZoom(target, current.zoom);
        }
        if (bounds != null) {
            LatLng centre = new LatLng(
                    (bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                    (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
            return CameraPosition.fromLatLngZoom(centre, current.zoom);
        }
        return CameraPosition.fromLatLngZoom(current.target, zoom);
    }
}
