package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the Mixpanel analytics SDK: logs each call to android.util.Log (tag "Mixpanel")
 * and sends nothing.
 */
public class MixpanelAPI {
    private static final String TAG = "Mixpanel";
    private static final Map<String, MixpanelAPI> sInstances = new HashMap<String, MixpanelAPI>();

    private final String mToken;
    private final People mPeople = new People();

    private MixpanelAPI(String token) {
        mToken = token;
    }

    /** Returns the one instance kept for this token. */
    public static synchronized MixpanelAPI getInstance(Context context, String token) {
        // Instances are keyed by token alone and the context is ignored, whereas Mixpanel also
        // keys each instance by the application context.
        MixpanelAPI api = sInstances.get(token);
        if (api == null) {
            api = new MixpanelAPI(token);
            sInstances.put(token, api);
        }
        return api;
    }

    public void track(String eventName, JSONObject properties) {
        Log.i(TAG, "track " + eventName + (properties == null ? "" : " " + properties));
    }

    public void alias(String alias, String original) {
        Log.i(TAG, "alias " + alias + " -> " + original);
    }

    public void flush() {
        Log.i(TAG, "flush (" + mToken + ")");
    }

    public People getPeople() {
        return mPeople;
    }

    /** The people-profile part of the API. */
    public static class People {
        private People() { }

        public void identify(String distinctId) {
            Log.i(TAG, "people identify " + distinctId);
        }

        public void set(JSONObject properties) {
            Log.i(TAG, "people set " + properties);
        }
    }
}
