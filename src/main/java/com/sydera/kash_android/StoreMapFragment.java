/*
 * Shows retailers as map markers around the user's position. The map arrives through onMapReady.
 * The location client connects in onStart and reports through onConnected. Both callbacks call
 * waitForMapAndLocation, which centers the camera only once a map and a last location both exist,
 * and then starts location updates; the first fresh fix recenters the camera and stops those
 * updates. Camera moves that shift or zoom far enough request retailers within the visible radius,
 * and populateMap adds markers only for retailers not yet tracked in mMarkers.
 */
package com.sydera.kash_android;

import android.app.Fragment;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.sydera.api.crashlytics.CrashlyticsWrapper;
import com.sydera.api.kash.ApiResponseHandler;
import com.sydera.api.kash.ICaller;
import com.sydera.api.kash.InnerApiResponseHandler;
import com.sydera.api.kash.KashApi;
import com.sydera.kash_android.controls.dialogs.KashAlertDialog;
import com.sydera.kash_android.dataproviders.RetailersDataProvider;
import com.sydera.kash_android.model.Retailer;
import com.sydera.kash_android.system.KashApplication;
import com.sydera.kash_android.system.RunnableUtils;
import com.sydera.kash_android.system.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * active() returns mActive, which is true only between onResume and onPause. The fragment passes
 * itself as the ICaller to ApiResponseHandler for retailer requests.
 */
public class StoreMapFragment extends Fragment implements ICaller, OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    /**
     * These are the thresholds for a new request: the camera center must move more than 15 percent
     * of the visible radius, or the zoom must change by more than 0.3 levels. For example, with a
     * visible radius of 4000 m, a pan of more than 600 m triggers a request.
     */
    private static final double MINIMUM_DISTANCE_DELTA = 0.15,
                                MINIMUM_ZOOM_DELTA = 0.3;
    /**
     * mRequestInProgress is set when a retailer request starts and cleared in each of its three
     * response callbacks. While it is set, camera moves start no second request.
     */
    private boolean mActive = false,
                    mRequestInProgress = false;
    /**
     * Holds the camera position from the last camera change, for comparison with the next one. It
     * is null until the first change, so that change always requests retailers unless the zoom is
     * below 8.
     */
    private CameraPosition mPreviousPosition;
    private static final float DEFAULT_CAMERA_ZOOM = 12;

    private MapView mMapView;
    private GoogleMap mMap;
    private GoogleApiClient mLocationClient;
    private Location mLastLocation;

    private List<Retailer> mRetailers;
    /**
     * Groups markers by their position, so populateMap can skip retailers already drawn. It is
     * cleared together with the map when the zoom drops below 8.
     */
    private Map<LatLng, List<Marker>> mMarkers = new HashMap<LatLng, List<Marker>>();

    public StoreMapFragment() { }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_store_map, container, false);
        mMapView = (MapView) rootView.findViewById(R.id.map);
        // MapView needs the fragment lifecycle forwarded to it. This forwards onCreate; onResume,
        // onPause, onDestroy and onLowMemory are forwarded below.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);

        // The client is built here, but it only connects in onStart and disconnects in onStop.
        mLocationClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        MapsInitializer.initialize(getActivity());

        return rootView;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        map.setMyLocationEnabled(true);

        mMap = map;

        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                boolean reQuery = false;

                // If user is zoomed out really far, just clear the map and the tracked markers.
                if (cameraPosition.zoom < 8) {
                    mMap.clear();
                    mMarkers.clear();
                // Otherwise see if we need to populate more markers
                } else if (mPreviousPosition != null) {
                    // For example, a target moved 500 m with a visible radius of 3000 m gives 500
                    // > 450, so a request follows. A zoom change from 12 to 12.2 with no pan does
                    // not.
                    if (distanceBetweenCoordinates(mPreviousPosition.target, cameraPosition.target) >
                            (getCurrentVisibleRadius() * MINIMUM_DISTANCE_DELTA) ||
                        Math.abs(cameraPosition.zoom - mPreviousPosition.zoom) > MINIMUM_ZOOM_DELTA) {

                        reQuery = true;
                    }
                } else {
                    reQuery = true;
                }

                // A move during a pending request is dropped, not queued. mPreviousPosition still
                // advances, so the next comparison starts from this position.
                if (reQuery && !mRequestInProgress) {
                    getRetailersFromServer(cameraPosition.target.latitude, cameraPosition.target.longitude);
                }

                mPreviousPosition = cameraPosition;
            }
        });

        // Handles the case where the location arrived before the map.
        waitForMapAndLocation();
    }

    @Override
    public void onStart() {
        super.onStart();
        mLocationClient.connect();
    }

    @Override
    public void onStop() {
        mLocationClient.disconnect();
        super.onStop();
    }

    @Override
    public void onResume() {
        mActive = true;
        mMapView.onResume();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
        mActive = false;
    }

    @Override
    public boolean active() {
        return mActive;
    }

    @Override
    public void onConnected(android.os.Bundle bundle) {
        // getLastLocation returns null when no fix is known. In that case a dialog offers the
        // system location settings instead of centering the map.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
        if (mLastLocation != null) {
            // Handles the case where the map was ready before the location.
            waitForMapAndLocation();
        } else {
            final KashAlertDialog dialog = new KashAlertDialog(getActivity());
            dialog.setTitle("Sorry");
            dialog.setText(
                    "This feature requires Google Location Services. " +
                    "Please enable these services in order to continue.");
            dialog.setOnOKCallback(new Runnable() {
                @Override
                public void run() {
                    // Open Google Location Settings so that user can turn it on
                    Intent settings = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                    startActivity(settings);
                }
            });
            dialog.setOnCancelCallback(new Runnable() {
                @Override
                public void run() { dialog.dismiss(); }
            });
            dialog.show();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only the first update is used. Updates start only after the map exists, so mMap is set
        // here.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(location.getLatitude(),
                           location.getLongitude()),
                DEFAULT_CAMERA_ZOOM));

        stopLocationUpdates();
    }

    /**
     * Waits for the map to finish loading and we have the user's location, then updates the camera
     * to show them.
     */
    private void waitForMapAndLocation() {
        // Both values must be present: onMapReady and onConnected each call this method, and
        // whichever runs second does the centering.
        if (mMap != null && mLastLocation != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude()),
                    DEFAULT_CAMERA_ZOOM));
            startLocationUpdates();
        }
    }

    private void getRetailersFromServer(double lat, double lng) {
        // The flag is cleared only by the response callbacks. Nothing else resets it.
        mRequestInProgress = true;

        String latStr = String.valueOf(lat);
        String lngStr = String.valueOf(lng);
        // The radius is in meters, taken from the visible region at call time. The center and
        // radius are sent as strings.
        String radStr = String.valueOf(getCurrentVisibleRadius());

        Settings settings = KashApplication.getSettings();

        // Longitude is passed before latitude, and the user id and shared secret come from the app
        // settings.
        KashApi.getApi().getRetailers(settings.getUserId(), lngStr, latStr, radStr,
            settings.getSharedSecret(), new ApiResponseHandler(this, new InnerApiResponseHandler() {
                @Override
                public void onSuccess(JSONArray result) {
                    mRequestInProgress = false;

                    try {
                        // The provider's list after populate replaces mRetailers, and populateMap
                        // skips the entries it already drew.
                        RetailersDataProvider.getDataProvider().populate(result);
                        List<Retailer> retailers =
                                RetailersDataProvider.getDataProvider().getRetailers();
                        // Only add new retailers to the Map. We already have the others
                        mRetailers = retailers;
                        populateMap();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable e, JSONObject response) {
                    mRequestInProgress = false;

                    // Uses the server's error reason from the response if present, otherwise the
                    // default dialog text.
                    String defaultReason = getResources().getString(R.string.dialog_default_error);
                    String errorReason = KashApi.getApi().getErrorReason(response, defaultReason);
                    RunnableUtils.showErrorAlert(getActivity(), errorReason);
                }

                @Override
                public void onFailure(Throwable e, String content) {
                    mRequestInProgress = false;

                    RunnableUtils.showErrorAlert(getActivity(), content);
                }
            }));
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d("StoreMapFragment", "Location client disconnected");
        final Exception e = new Exception();
        // A fresh Exception is created only to carry the message into the crash log.
        CrashlyticsWrapper.logException("Google Play Services disconnected", e);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d("StoreMapFragment", "Location client disconnected");
        final Exception e = new Exception();
        CrashlyticsWrapper.logException("Couldn't connect to Google Play Services", e);

        final KashAlertDialog dialog = new KashAlertDialog(getActivity());
        dialog.setTitle("Error");
        dialog.setText(
            "An error occured while we tried to get your location. Please try again.");
        dialog.setOnOKCallback(new Runnable() {
                @Override
                public void run() {
                    // The OK button opens StoresActivity again.
                    Intent i = new Intent(getActivity(), StoresActivity.class);
                    startActivity(i);
                }
            });
        dialog.show();
    }

    private void populateMap() {
        // For each retailer, a marker is added unless one with the same title and position is
        // already tracked under its LatLng key. For example, two retailers at one position with
        // different names get two markers in the same list.
        for (int i = 0; i < mRetailers.size(); i++) {
            Retailer retailer = mRetailers.get(i);
            boolean duplicate = false;
            List<Marker> markers = mMarkers.get(retailer.getLatLng());
            if (markers != null) {
                for (int j = 0; j < markers.size(); j++) {
                    if (markers.get(j).getTitle().equals(retailer.getName()) &&
                            markers.get(j).getPosition().equals(retailer.getLatLng())) {
                        // We've already added this marker, so ignore it
                        duplicate = true;
                        break;
                    }
                }

                if (duplicate) continue;
            } else {
                mMarkers.put(retailer.getLatLng(), new ArrayList<Marker>());
            }

            Marker marker = mMap.addMarker(new MarkerOptions()
                    .title(retailer.getName())
                    .snippet(retailer.getAddress())
                    .position(retailer.getLatLng()));
            // The list is looked up by the new marker's position, so this relies on that position
            // equaling the retailer LatLng used as the key above.
            mMarkers.get(marker.getPosition()).add(marker);
        }
    }

    /**
     * Returns the radius that is currently visible on the screen, in meters.
     */
    private float getCurrentVisibleRadius() {
        // Takes half the diagonal from the far-left to the near-right corner of the visible
        // region. For example, a 6000 m diagonal gives a 3000 m radius.
        VisibleRegion vr = mMap.getProjection().getVisibleRegion();
        return distanceBetweenCoordinates(vr.farLeft, vr.nearRight) / 2.0f;
    }

    private float distanceBetweenCoordinates(LatLng coord1, LatLng coord2) {
        // distanceTo returns meters between the two points. The provider name is only a label on
        // the Location objects.
        Location loc1 = new Location("Kash");
        loc1.setLatitude(coord1.latitude);
        loc1.setLongitude(coord1.longitude);

        Location loc2 = new Location("Kash");
        loc2.setLatitude(coord2.latitude);
        loc2.setLongitude(coord2.longitude);

        return loc1.distanceTo(loc2);
    }

    /**
     * Start updating user's location
     */
    protected void startLocationUpdates() {
        LocationRequest request = new LocationRequest();
        // Asks for updates every 5 s and accepts them no faster than every 1 s, at balanced power
        // accuracy.
        request.setInterval(5000);
        request.setFastestInterval(1000);
        request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        LocationServices.FusedLocationApi.requestLocationUpdates(
                mLocationClient, request, this);
    }

    /**
     * Stop updating user's location
     */
    protected void stopLocationUpdates() {
        // Called after the first location update, so the camera follows the user only once.
        LocationServices.FusedLocationApi.removeLocationUpdates(
                mLocationClient, this);
    }
}
