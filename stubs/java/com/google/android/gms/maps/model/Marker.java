/*
 * Stand-in for Google Play services (maps), com.google.android.gms.
 * This is NOT that library: it is a small plain replacement, written from the app's
 * callers only, so the app builds and runs under Robolectric without Play services.
 */
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

/**
 * A marker kept by the stand-in GoogleMap. Showing or hiding its info window goes through the
 * owning map (given at construction), which asks the map's InfoWindowAdapter for the window.
 */
public final class Marker {
    /**
     * Position, title and snippet are fixed here and the options' icon is dropped, whereas a Play
     * services Marker has a setter for each.
     */
    private final String id;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final Consumer<Marker> showInfoWindowAction;
    private boolean infoWindowShown;

    /**
     * Made by the stand-in GoogleMap only. showInfoWindowAction is run by showInfoWindow(), after
     * this marker is marked as showing its window.
     */
    public Marker(String id, MarkerOptions options, Consumer<Marker> showInfoWindowAction) {
        this.id = id;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.showInfoWindowAction = showInfoWindowAction;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
        showInfoWindowAction.accept(this);
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
