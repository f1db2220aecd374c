package com.google.android.gms.location;

import android.location.Location;

/**
 * Stand-in for Google Play services' location LocationListener: receives the fixes requested
 * through LocationServices.FusedLocationApi.
 */
public interface LocationListener {
    void onLocationChanged(Location location);
}
