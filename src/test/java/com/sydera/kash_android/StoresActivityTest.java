package com.sydera.kash_android;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings.Secure;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.VisibleRegion;
import com.sydera.kash_android.model.Retailer;
import com.sydera.standin.StandInServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stores list, a store page with loyalty progress, the Map tab, and the location
 * dialogs.
 */
public class StoresActivityTest extends AppTestBase {

    /** Gives the device a fix at Blue Door Coffee (r1). */
    static void setFixNearRetailers() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.788);
        fix.setLongitude(-122.4075);
        // The fix is stamped with the current time rather than left at zero.
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The shadow LocationManager keeps this as the GPS provider's last known location; no
        // location updates are sent.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    static int retailerFetches() {
        // Counts exact entries in the server's request log; the tests compare the count before and
        // after a step.
        return Collections.frequency(server.requests(), "GET /api/user/retailers");
    }

    /** Marker titles on the map view (each marker is a child view tagged with its Marker). */
    static List<String> markerTitles(MapView mapView) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < mapView.getChildCount(); i++) {
            // Each child's tag must be a Marker; any other child would fail the cast.
            titles.add(((Marker) mapView.getChildAt(i).getTag()).getTitle());
        }
        return titles;
    }

    /** Lays the activity's content out at the screen's size, as the first frame would. */
    static void layOut(android.app.Activity activity) {
        View content = activity.findViewById(android.R.id.content);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // Measuring EXACTLY at the display size forces the content to that size, so list rows are
        // created and getChildAt returns a row instead of null.
        content.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, width, height);
    }

    @Test
    public void listsNearbyRetailersAndTapOpensStorePageWithLoyaltyProgress() throws Exception {
        StandInServer.User user = TestUsers.registered();
        // One purchase of 12.50 at r1 gives the store page spending to show progress for. It is
        // paid with the first seven characters of the user id and the current time-based code.
        server.charge("r1", "12.50", user.id.substring(0, 7) + ":" + StandInServer.totp(user.secret, System.currentTimeMillis()));
        setFixNearRetailers();

        StoresActivity activity = Robolectric.buildActivity(StoresActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.listView);
        // The adapter is set only once the retailers arrive, and layOut follows so that
        // getChildAt(0) below has a row.
        waitFor("the retailers", () -> list.getAdapter() != null);
        layOut(activity);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((Retailer) list.getAdapter().getItem(i)).getName());
        }
        // Four retailers are near the fix, and the farther one, which the map test later finds, is
        // left out of the list.
        assertEquals(4, names.size());
        assertFalse(names.contains("Lake Merritt Bakery"));
        assertEquals("Blue Door Coffee", ((TextView) list.getChildAt(0).findViewById(R.id.nameTextView)).getText().toString());

        list.performItemClick(list.getChildAt(0), 0, 0);
        waitFor("the store page", () -> activity.findViewById(R.id.storeName) != null);
        assertEquals("Blue Door Coffee", ((TextView) activity.findViewById(R.id.storeName)).getText().toString());
        assertEquals("220 Powell St, San Francisco, CA 94102", ((TextView) activity.findViewById(R.id.storeAddress)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loyaltyRelativeLayout).getVisibility());
        // 25 follows from the message: 12.50 spent plus 37.50 still needed is 50.00, and 12.50 of
        // 50.00 is 25 percent.
        assertEquals(25, ((ProgressBar) activity.findViewById(R.id.loyaltyProgressBar)).getProgress());
        assertEquals("Spend $37.50 more to get $5.00 for free!", ((TextView) activity.findViewById(R.id.loyaltyMsg)).getText().toString());

        // Back from the store page returns to the list inside the same activity rather than
        // finishing it.
        activity.onBackPressed();
        waitFor("the list again", () -> activity.findViewById(R.id.storeName) == null && activity.findViewById(R.id.listView) != null);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void locationOffOrNoFixShowsItsDialogAndSendsNothing() throws Exception {
        TestUsers.registered();
        int fetches = retailerFetches();

        // Turning location mode off in secure settings brings up the enable-location dialog.
        Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Secure.LOCATION_MODE, Secure.LOCATION_MODE_OFF);
        Robolectric.buildActivity(StoresActivity.class).setup();
        // Idling the main looper lets the dialog be posted before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Enable Location Services", ((TextView) dialog.findViewById(R.id.title)).getText().toString());

        // Location on, but the device has no fix yet.
        Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Secure.LOCATION_MODE, Secure.LOCATION_MODE_HIGH_ACCURACY);
        // A second activity is built, and the latest dialog is now the one for having no fix.
        Robolectric.buildActivity(StoresActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.text)).getText().toString().contains("requires Google Location Services"));
        // Neither case fetched retailers; the request count is what it was before both activities.
        assertEquals(fetches, retailerFetches());
    }

    @Test
    public void mapTabCentresOnFixShowsMarkersOnceAndFetchesAgainOnlyAfterAFarMove() throws Exception {
        TestUsers.registered();
        setFixNearRetailers();
        StoresActivity activity = Robolectric.buildActivity(StoresActivity.class).setup().get();
        activity.findViewById(R.id.mapTextView).performClick();
        // Runs the tab's fragment transaction now, so the MapView exists for layOut and
        // findViewById.
        activity.getFragmentManager().executePendingTransactions();
        layOut(activity);
        final MapView mapView = (MapView) activity.findViewById(R.id.map);
        waitFor("the markers", () -> mapView.getChildCount() == 4);

        final GoogleMap[] map = new GoogleMap[1];
        // The map arrives through the callback, and the one-element array lets the lambda store it
        // for use after idle().
        mapView.getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        VisibleRegion region = map[0].getProjection().getVisibleRegion();
        // The middle of the visible region is the fix, 37.788 and -122.4075, within 0.01 and 0.001
        // degrees.
        assertEquals(37.788, (region.farLeft.latitude + region.nearRight.latitude) / 2, 0.01);
        assertEquals(-122.4075, (region.farLeft.longitude + region.nearRight.longitude) / 2, 0.001);
        assertEquals(4, new HashSet<String>(markerTitles(mapView)).size());
        assertFalse(markerTitles(mapView).contains("Lake Merritt Bakery"));

        int fetches = retailerFetches();
        // A move of 0.001 degrees of latitude stays close to where the retailers were last
        // fetched, so no new request is made.
        map[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(37.789, -122.4075), 12));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(fetches, retailerFetches());

        // Halfway to Oakland: the answer holds the bakery and again most of the others.
        map[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(37.796, -122.339), 12));
        // The far move causes exactly one fetch, and its answer brings the fifth retailer.
        waitFor("the bakery's marker", () -> markerTitles(mapView).contains("Lake Merritt Bakery"));
        assertEquals(fetches + 1, retailerFetches());
        assertEquals(5, new HashSet<String>(markerTitles(mapView)).size());
        // Five children and five distinct titles mean that markers already on the map were not
        // added again.
        assertEquals(5, mapView.getChildCount());
    }
}
