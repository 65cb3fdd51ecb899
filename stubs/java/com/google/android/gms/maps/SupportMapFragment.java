/*
 * Stand-in for Google Play services (maps), com.google.android.gms.
 * This is NOT that library: it is a small plain replacement, written from the app's
 * callers only, so the app builds and runs under Robolectric without Play services.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A fragment whose view is a plain empty FrameLayout standing in for the map. getMap() gives the
 * fragment's one GoogleMap stand-in and is never null.
 */
public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public SupportMapFragment() {
    }

    /** The options carry nothing in the stand-in. */
    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /**
     * Works before onCreateView too; the real getMap gives null until the fragment's view exists.
     */
    public final GoogleMap getMap() {
        return map;
    }
}
