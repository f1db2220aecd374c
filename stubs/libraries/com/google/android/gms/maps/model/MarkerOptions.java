package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' MarkerOptions: the title, snippet and position of a marker
 * to add.
 */
public final class MarkerOptions {
    String mTitle;
    String mSnippet;
    LatLng mPosition;

    public MarkerOptions() { }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        mSnippet = snippet;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }
}
