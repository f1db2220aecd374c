package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' VisibleRegion: the four corners of the map view; "far" is
 * the top edge, "near" the bottom.
 */
public final class VisibleRegion {
    public final LatLng nearLeft;
    public final LatLng nearRight;
    public final LatLng farLeft;
    public final LatLng farRight;

    public VisibleRegion(LatLng nearLeft, LatLng nearRight, LatLng farLeft, LatLng farRight) {
        this.nearLeft = nearLeft;
        this.nearRight = nearRight;
        this.farLeft = farLeft;
        this.farRight = farRight;
    }
}
