package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * Stand-in for Google Play services' LocationServices: the API token for GoogleApiClient and the
 * fused location provider, which hands on to the platform LocationManager.
 */
public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() { }
}
