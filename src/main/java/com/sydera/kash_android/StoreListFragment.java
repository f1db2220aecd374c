/*
 * Lists retailers near the device's last known location and opens a store page when a row is
 * tapped. A Google location client is built in onCreate, connected in onStart and disconnected in
 * onStop. Each successful connection runs updateList, which checks for Play Services, then for
 * enabled location settings, then for a known location, and shows a dialog for the first check
 * that fails. If all three pass, it requests retailers around that point and stores them in
 * RetailersDataProvider and mRetailers. The adapter and the row click handler both read mRetailers
 * by position. mActive is true while the fragment is resumed, and active() reports it.
 */
package com.sydera.kash_android;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.sydera.api.crashlytics.CrashlyticsWrapper;
import com.sydera.api.kash.ApiResponseHandler;
import com.sydera.api.kash.ICaller;
import com.sydera.api.kash.InnerApiResponseHandler;
import com.sydera.api.kash.KashApi;
import com.sydera.kash_android.controls.adapters.RetailersAdapter;
import com.sydera.kash_android.controls.dialogs.KashAlertDialog;
import com.sydera.kash_android.dataproviders.RetailersDataProvider;
import com.sydera.kash_android.model.Retailer;
import com.sydera.kash_android.system.KashApplication;
import com.sydera.kash_android.system.RunnableUtils;
import com.sydera.kash_android.system.Settings;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreListFragment extends Fragment implements ICaller, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Null until onCreateView runs; setRetailers checks for this before setting an adapter.
     */
    private ListView mListView;
    private GoogleApiClient mLocationClient;
    /**
     * True only between onResume and onPause.
     */
    private boolean mActive = false;
    /**
     * Null until the first successful retailer response. The click handler indexes it by row
     * position, which matches because the adapter is built from this same list.
     */
    private List<Retailer> mRetailers;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this fragment as both the connection and the failure listener, so onConnected,
        // onConnectionSuspended and onConnectionFailed arrive here.
        mLocationClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connecting on every start means each return to the foreground runs onConnected again and
        // reloads the list.
        mLocationClient.connect();
    }

    @Override
    public void onStop() {
        mLocationClient.disconnect();
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_store_list, container, false);

        mListView = (ListView) rootView.findViewById(R.id.listView);
        mListView.setDividerHeight(0);
        setupListItemClick();
        return rootView;
    }

    private void setupListItemClick() {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Show the loading spinner
                final View loadingSpinner = view.findViewById(R.id.loadingStorePageSpinner);
                loadingSpinner.setVisibility(View.VISIBLE);

                Settings settings = KashApplication.getSettings();
                // The retailer id comes from mRetailers at the tapped position, so this list must
                // be the one the adapter shows.
                KashApi.getApi().getRetailer(settings.getUserId(), settings.getSharedSecret(), mRetailers.get(position).getId(), new ApiResponseHandler(StoreListFragment.this, new InnerApiResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        Bundle storeData = new Bundle();
                        // name, address and description are required: getString throws
                        // JSONException if one is missing. That skips the hand-off, logs the
                        // response and shows an alert. The cast below assumes the hosting activity
                        // is StoresActivity.
                        try {
                            storeData.putString("name", result.getString("name"));
                            storeData.putString("address", result.getString("address"));
                            storeData.putString("description", result.getString("description"));
                            // isNull is true for a missing key as well as for JSON null, so
                            // loyalty is optional. When it is present, its nested loyalty_program
                            // object is required.
                            if (!result.isNull("loyalty")) {
                                JSONObject obj = result.getJSONObject("loyalty");
                                JSONObject loyalty = obj.getJSONObject("loyalty_program");
                                storeData.putString("progress", obj.getString("progress"));
                                // The outer free_credit is stored under available_free_credit, so
                                // it does not clash with the program's free_credit stored on the
                                // next line.
                                storeData.putString("available_free_credit", obj.getString("free_credit"));
                                storeData.putString("free_credit", loyalty.getString("free_credit"));
                                storeData.putString("progress_cost", loyalty.getString("progress_cost"));
                                storeData.putString("minimum_spend_for_redemption", loyalty.getString("minimum_spend_for_redemption"));
                            }

                            //push the storeData to storePageFragment
                            ((StoresActivity)StoreListFragment.this.getActivity()).enterStorePageView(storeData);
                        } catch (JSONException e) {
                            CrashlyticsWrapper.logException("[API Web call failure] getRetailer(): ", result, e);
                            e.printStackTrace();
                            RunnableUtils.showErrorAlert(StoreListFragment.this.getActivity(), "An error occurred when loading the store page. Please try again.");
                        }
                        // Reached after both a successful hand-off and a parse error, so the
                        // spinner is hidden either way.
                        loadingSpinner.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure(Throwable e, JSONObject response) {
                        // Both failure variants hide the spinner. This one shows the server's
                        // reason from the JSON response, or the default error string if none is
                        // found; the next one shows the raw response text.
                        loadingSpinner.setVisibility(View.GONE);
                        String defaultReason = StoreListFragment.this.getResources().getString(R.string.dialog_default_error);
                        String errorReason = KashApi.getApi().getErrorReason(response, defaultReason);
                        RunnableUtils.showErrorAlert(StoreListFragment.this.getActivity(), errorReason);
                    }

                    @Override
                    public void onFailure(Throwable e, String content) {
                        loadingSpinner.setVisibility(View.GONE);
                        RunnableUtils.showErrorAlert(StoreListFragment.this.getActivity(), content);
                    }
                }));
            }
        });
    }

    private void updateList() {
        // Checks run in a fixed order: Play Services, then the device location setting, then a
        // last known location. Only the first failing check shows its dialog.
        if (!isGooglePlayServicesAvailable()) {
            final KashAlertDialog dialog = new KashAlertDialog(getActivity());
            dialog.setTitle("Sorry");
            dialog.setText("This feature requires that Google Play Services be installed.");

            dialog.setOnOKCallback(new Runnable() {
                @Override
                public void run() {
                    // OK leaves the store list for the card screen; Cancel only dismisses the
                    // dialog.
                    Intent i = new Intent(getActivity(), CardActivity.class);
                    startActivity(i);
                }
            });

            dialog.setOnCancelCallback(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else if (!isLocationEnabled(getActivity())) {
            final KashAlertDialog dialog = new KashAlertDialog(getActivity());
            dialog.setTitle("Enable Location Services");
            dialog.setText("This feature requires Android Location Services. Please enable these services in order to continue.");

            dialog.setOnOKCallback(new Runnable() {
                @Override
                public void run() {
                    // Opens the system location settings screen so the user can turn location on.
                    Intent viewIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(viewIntent);
                }
            });

            dialog.setOnCancelCallback(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            // The fused provider returns null when it has no recent fix, even with location
            // enabled.
            Location currentLocation = LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
            if (currentLocation == null) { // Couldn't connect to the location services
                final KashAlertDialog dialog = new KashAlertDialog(getActivity());
                dialog.setTitle("Sorry");
                dialog.setText("This feature requires Google Location Services. Please enable these services in order to continue.");
                dialog.setOnOKCallback(new Runnable() {
                    @Override
                    public void run() {
                        // Opens Google's location settings screen by its action string.
                        Intent i = new Intent("com.google.android.gms.location.settings.GOOGLE_LOCATION_SETTINGS");
                        startActivity(i);
                    }
                });

                dialog.setOnCancelCallback(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                });
                dialog.show();

            } else {
                String longitude = String.valueOf(currentLocation.getLongitude());
                String latitude = String.valueOf(currentLocation.getLatitude());
                // The coordinates go out as Java decimal strings, and the search radius is always
                // the string 8000.
                String radius = "8000";
                Settings settings = KashApplication.getSettings();
                KashApi.getApi().getRetailers(settings.getUserId(), longitude, latitude, radius, settings.getSharedSecret(), new ApiResponseHandler(this, new InnerApiResponseHandler() {

                    @Override
                    public void onSuccess(JSONArray result) {
                        try {
                            // The shared provider is filled first and then read back, so the list
                            // shows the provider's parsed Retailer objects rather than raw JSON.
                            RetailersDataProvider.getDataProvider().populate(result);
                            List<Retailer> retailers = RetailersDataProvider.getDataProvider().getRetailers();
                            setRetailers(retailers);
                        } catch (JSONException e) {
                            // On a parse error the list keeps its previous contents and the
                            // default error is shown.
                            e.printStackTrace();
                            RunnableUtils.showErrorAlert(StoreListFragment.this.getActivity(), StoreListFragment.this.getResources().getString(R.string.dialog_default_error));
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, JSONObject response) {
                        String defaultReason = StoreListFragment.this.getResources().getString(R.string.dialog_default_error);
                        String errorReason = KashApi.getApi().getErrorReason(response, defaultReason);
                        RunnableUtils.showErrorAlert(StoreListFragment.this.getActivity(), errorReason);
                    }

                    @Override
                    public void onFailure(Throwable e, String content) {
                        // The raw response text is shown as the alert message.
                        RunnableUtils.showErrorAlert(StoreListFragment.this.getActivity(), content);
                    }
                }));
            }
        }
    }

    /**
     * Always stores the list. It builds a new adapter only if the view exists; otherwise only the
     * field changes.
     */
    private void setRetailers(List<Retailer> retailers) {
        mRetailers = retailers;
        if (mListView != null) {
            RetailersAdapter adapter = new RetailersAdapter(getActivity(), mRetailers);
            mListView.setAdapter(adapter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mActive = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        mActive = false;
    }

    @Override
    public boolean active() {
        return mActive;
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Runs on every successful connect, so each onStart brings a fresh retailer request.
        updateList();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d("StoreListFragment", "Location client disconnected");
        // The exception is created only so the log entry carries a stack trace; the list is not
        // refreshed until onConnected runs again.
        Exception e = new Exception();
        CrashlyticsWrapper.logException("Google Play Services disconnected", e);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Handle connection failure
        Log.d("StoreListFragment", "Location client disconnected");
        Exception e = new Exception();
        CrashlyticsWrapper.logException("Couldn't connect to Google Play Services", e);

        final KashAlertDialog dialog = new KashAlertDialog(getActivity());
        dialog.setTitle("Error");
        dialog.setText("An error occured while we tried to get your location. Please try again.");
        dialog.setOnOKCallback(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(getActivity(), CardActivity.class);
                startActivity(i);
            }
        });
        dialog.show();
    }

    /**
     * Check if google play services are available
     */
    private boolean isGooglePlayServicesAvailable() {
        // Check that Google Play services is available
        int resultCode =
                GooglePlayServicesUtil.
                        isGooglePlayServicesAvailable(getActivity());
        // If Google Play services is available
        if (ConnectionResult.SUCCESS == resultCode) {
            Log.d("Location Updates",
                    "Google Play services is available.");
            return true;
            // Google Play services was not available for some reason
        } else {
            // Any result code other than SUCCESS counts as unavailable, including codes that ask
            // for an update or that report the service disabled.
            return false;
        }
    }

    /**
     * Check if android location services are enabled
     */
    public static boolean isLocationEnabled(Context context) {
        // Starts as LOCATION_MODE_OFF, so a setting that cannot be read leaves location counted as
        // disabled.
        int locationMode = android.provider.Settings.Secure.LOCATION_MODE_OFF;
        String locationProviders;

        // KitKat and later expose a single LOCATION_MODE; if it can't be read, the mode stays
        // LOCATION_MODE_OFF, so location counts as disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = android.provider.Settings.Secure.getInt(context.getContentResolver(), android.provider.Settings.Secure.LOCATION_MODE);
            } catch (android.provider.Settings.SettingNotFoundException e) {
                // Logged through Crashlytics directly rather than through CrashlyticsWrapper.
                Crashlytics.logException(e);
                e.printStackTrace();
            }

            // Any mode other than LOCATION_MODE_OFF counts as enabled, whatever its accuracy.
            return locationMode != android.provider.Settings.Secure.LOCATION_MODE_OFF;
        } else {
            // Before KitKat this setting lists the allowed providers in one string.
            // TextUtils.isEmpty is true for both null and empty, and either one means no provider
            // is allowed.
            locationProviders = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

}
