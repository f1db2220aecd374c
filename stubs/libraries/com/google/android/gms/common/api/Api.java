package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Api: a named token handed to GoogleApiClient.Builder.addApi.
 */
public final class Api {
    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
