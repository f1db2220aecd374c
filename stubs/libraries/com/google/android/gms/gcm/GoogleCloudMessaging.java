package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' GoogleCloudMessaging push client: register() returns a new
 * random registration id and contacts nothing.
 */
public class GoogleCloudMessaging {
    private static GoogleCloudMessaging sInstance;

    private GoogleCloudMessaging() { }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging();
        }
        return sInstance;
    }

    /** Returns a new random registration id; never fails here. */
    public String register(String senderId) throws IOException {
        return UUID.randomUUID().toString();
    }
}
