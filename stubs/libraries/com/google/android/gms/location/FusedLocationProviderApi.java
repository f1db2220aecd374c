package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play services' fused location provider: hands on to the platform
 * LocationManager of the client's context. The last location is the newest last known fix of the
 * GPS, network and passive providers; updates come from the GPS and network providers, on the
 * caller's looper (the main looper if it has none), and stop when the client disconnects.
 */
public class FusedLocationProviderApi {
    private static final String[] LAST_LOCATION_PROVIDERS = {
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER
    };
    private static final String[] UPDATE_PROVIDERS = {
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER
    };

    private final Map<LocationListener, android.location.LocationListener> mListeners =
            new HashMap<LocationListener, android.location.LocationListener>();

    FusedLocationProviderApi() { }

    /** Returns the newest last known fix of the providers that exist, or null if none has one. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = locationManager(client);
        List<String> providers = manager.getAllProviders();
        Location newest = null;
        for (String provider : LAST_LOCATION_PROVIDERS) {
            if (!providers.contains(provider)) {
                continue;
            }
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    /** Forwards the platform fixes to the listener until removeLocationUpdates or disconnect. */
    public synchronized void requestLocationUpdates(final GoogleApiClient client,
                                                    LocationRequest request,
                                                    final LocationListener listener) {
        removeLocationUpdates(client, listener);

        final LocationManager manager = locationManager(client);
        android.location.LocationListener platformListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // After disconnect, the platform listener stays registered until its next fix,
                // which is dropped and unregisters it.
                if (client.isConnected()) {
                    listener.onLocationChanged(location);
                } else {
                    removeLocationUpdates(client, listener);
                }
            }
        };
        mListeners.put(listener, platformListener);

        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        List<String> providers = manager.getAllProviders();
        for (String provider : UPDATE_PROVIDERS) {
            if (providers.contains(provider)) {
                // Priority and fastest interval have no effect here; only the interval is passed
                // on.
                manager.requestLocationUpdates(provider, request.mInterval, 0f, platformListener,
                        looper);
            }
        }
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener platformListener = mListeners.remove(listener);
        if (platformListener != null) {
            locationManager(client).removeUpdates(platformListener);
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
