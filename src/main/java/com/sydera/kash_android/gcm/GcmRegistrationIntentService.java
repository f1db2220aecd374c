package com.sydera.kash_android.gcm;

import android.app.IntentService;
import android.content.Intent;

/**
 * Intent service for GCM registration.
 */
public class GcmRegistrationIntentService extends IntentService {
    /**
     * Constructor.
     */
    public GcmRegistrationIntentService() {
        // The name is used for the worker thread of the service.
        super("GcmRegistrationIntentService");
    }

    /**
     * An intent is dispatched to start this service. No work is performed.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
