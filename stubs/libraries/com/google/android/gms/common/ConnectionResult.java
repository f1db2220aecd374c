package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult: only the success code, since the
 * stand-in services are always available and never fail to connect.
 */
public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() { }
}
