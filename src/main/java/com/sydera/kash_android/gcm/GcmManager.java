/*
 * Registers the app with Google Cloud Messaging and reports the resulting registration id to the
 * Kash server. initialize creates the messaging client and starts registration only when the
 * settings hold no id for the current app version code. The background task retries with a
 * doubling wait, then sends the id through KashApi. Only the server's success callback saves the
 * id and version, so a failed report leads to a new attempt on the next initialize.
 * checkPlayServices is a separate static check for an activity to call.
 */
package com.sydera.kash_android.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sydera.api.crashlytics.CrashlyticsWrapper;
import com.sydera.api.kash.AlwaysActiveCaller;
import com.sydera.api.kash.ApiResponseHandler;
import com.sydera.api.kash.InnerApiResponseHandler;
import com.sydera.api.kash.KashApi;
import com.sydera.kash_android.system.KashApplication;
import com.sydera.kash_android.system.Settings;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Performs registration with the GCM service and reports the registration ID to the server.
 */
public class GcmManager {
    private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    private static final int MAX_NUMBER_OF_RETRIES = 10;

    private static final long DEFAULT_BACKOFF_PERIOD = 2000L;

    private Context mContext;
    private GoogleCloudMessaging mGcm;

    /**
     * Constructor. Initialize the GCM manager.
     *
     * @param context - context
     */
    public GcmManager(Context context) {
        mContext = context;
    }

    /**
     * Initialize the manager (to be called on application start).
     */
    public void initialize() {
        mGcm = GoogleCloudMessaging.getInstance(mContext);

        // Skips all network work when a usable id for this version is already stored.
        if (!isRegistered()) {
            registerInBackground();
        }
    }

    /**
     * Check whether the registration to GCM was performed for the current app version.
     *
     * @return - true iff registered
     */
    private boolean isRegistered() {
        // Registration counts only if the stored version equals the current versionCode and the
        // stored id is non-empty. After an app update the version code differs, so the app
        // registers again.
        boolean registered = false;

        Settings settings = KashApplication.getSettings();
        int registeredVersion = settings.getGcmRegisteredVersion();
        int currentVersion = getAppVersion(mContext);

        if (currentVersion == registeredVersion) {
            String registerationId = settings.getGcmRegistrationId();
            if (registerationId != null && !registerationId.isEmpty()) {
                registered = true;
            }
        }

        return registered;
    }

    /**
     * Request code given to the Play Services error dialog, so the activity can tell its result
     * apart in onActivityResult.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Check if play services are available, and if not it tries to allow them.
     *
     */
    public static boolean checkPlayServices(Activity activity) {
        boolean success = true;

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        // Any result other than SUCCESS returns false. A recoverable error shows the Play Services
        // dialog to the user, and any other error is only logged.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                String errorMessage = "This device is not supported by Google Play Services";
                CrashlyticsWrapper.logException(errorMessage, new RuntimeException(errorMessage));
            }

            success = false;
        }

        return success;
    }

    /**
     * Get the application version.
     *
     * @param context - context
     *
     * @return version number
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package name is looked up, and a failure here is turned into an
            // unchecked exception.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Register application with GCM. Spawns an asynchronous task on the thread pool to perform the
     * registration, so its retry waits hold up no other task. Should avoid calling this method
     * directly.
     */
    private void registerInBackground() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String registrationId = null;
                // A kind of an exponential back off for retries, in ms
                long backoff_period = DEFAULT_BACKOFF_PERIOD;

                // The loop stops at the first non-null id or after 10 attempts. Each IOException
                // sleeps and then doubles the wait: 2000, 4000, 8000 ms and so on. Ten failures in
                // a row add up to 2,046,000 ms of sleeping, which is why this runs on a background
                // thread.
                for (int i = 0; i < MAX_NUMBER_OF_RETRIES && registrationId == null; i++) {
                    try {
                        // Creates the client here when it has not been set yet.
                        if (mGcm == null) {
                            mGcm = GoogleCloudMessaging.getInstance(mContext);
                        }
                        registrationId = mGcm.register(GCM_SENDER_ID);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        try {
                            Thread.sleep(backoff_period);
                        } catch (InterruptedException e1) {
                            // Restores the thread's interrupt flag that the caught
                            // InterruptedException cleared.
                            Thread.currentThread().interrupt();
                        }
                        backoff_period *= 2;
                    }
                }

                // An id is sent to the server only when it is non-empty. Otherwise the failure is
                // logged as an exception.
                if (registrationId != null && !registrationId.isEmpty()) {
                    final String registrationIdFinal = registrationId;

                    Settings settings = KashApplication.getSettings();
                    // Sends the id with the user's id and shared secret from the settings. The
                    // response handler is given AlwaysActiveCaller's instance, which is
                    // independent of any dialog.
                    KashApi.getApi().setPushNotificationRegistration(settings.getUserId(),
                            settings.getSharedSecret(), registrationId,
                            new ApiResponseHandler(AlwaysActiveCaller.getInstance(),
                                    new InnerApiResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            Settings settings = KashApplication.getSettings();
                            // The version code is read again at success time and saved together
                            // with the id. This is the pair that isRegistered checks on the next
                            // start.
                            int currentVersion = getAppVersion(mContext);

                            settings.setGcmRegistrationId(registrationIdFinal);
                            settings.setGcmRegisteredVersion(currentVersion);
                        }

                        @Override
                        public void onFailure(Throwable e, JSONObject response) {
                            // Each failure overload logs the call name with whatever detail it
                            // receives, either a JSON response or a string, and does not save
                            // anything to settings.
                            CrashlyticsWrapper.logException("[API Web call failure] " +
                                    "setPushNotificationRegistration(): ", response, e);
                            e.printStackTrace();
                        }

                        @Override
                        public void onFailure(Throwable e, String content) {
                            CrashlyticsWrapper.logException("[API Web call failure] " +
                                    "setPushNotificationRegistration(): " + content, e);
                            e.printStackTrace();
                        }

                        @Override
                        public void onFailure(Throwable e) {
                            CrashlyticsWrapper.logException("[API Web call failure] " +
                                    "setPushNotificationRegistration()", e);
                            e.printStackTrace();
                        }
                    }));
                } else {
                    // Reached after every attempt fails or the id comes back empty. Without a
                    // stored id, initialize will try again on the next launch.
                    String errorMessage = "Failed to register for GCM. " +
                            "Unable to receive push notifications.";
                    CrashlyticsWrapper.logException(errorMessage,
                            new RuntimeException(errorMessage));
                }

                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
    }
}
