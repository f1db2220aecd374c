package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' LocationRequest: holds the interval used for the platform
 * location updates; the fastest interval and priority are kept but do not change anything.
 */
public class LocationRequest {
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    long mInterval;
    long mFastestInterval;
    int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;

    public LocationRequest() { }

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }
}
