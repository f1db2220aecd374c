package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' Marker: a marker made by GoogleMap.addMarker from its
 * options.
 */
public final class Marker {
    private final String mTitle;
    private final LatLng mPosition;

    /** Used by GoogleMap.addMarker. */
    public Marker(MarkerOptions options) {
        mTitle = options.mTitle;
        mPosition = options.mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public LatLng getPosition() {
        return mPosition;
    }
}
