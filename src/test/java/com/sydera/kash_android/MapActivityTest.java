/*
 * Checks the path from the card screen to the map. Clicking the Kash title on CardActivity starts
 * MapActivity, which is then built from that same intent and stepped through its lifecycle by
 * hand. A GPS fix near the retailers is set first so the map can load them. The markers are read
 * back as child views of the MapView.
 */
package com.sydera.kash_android;

import android.content.Intent;

import com.google.android.gms.maps.MapView;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map screen: the Kash title on the card opens MapActivity with the retailers' markers.
 */
public class MapActivityTest extends AppTestBase {

    @Test
    public void kashTitleOnCardOpensMapWithNearbyRetailers() throws Exception {
        TestUsers.activatedWithBank(true);
        StoresActivityTest.setFixNearRetailers();

        CardActivity card = Robolectric.buildActivity(CardActivity.class).setup().get();
        card.findViewById(R.id.kashTextView).performClick();
        Intent next = shadowOf(card).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());

        // Laid out before the map and the fix arrive, as on a device.
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, next).create().start();
        StoresActivityTest.layOut(controller.get());
        MapActivity activity = controller.postCreate(null).resume().visible().get();
        final MapView mapView = (MapView) activity.findViewById(R.id.map);
        // Four markers match the four nearby retailers, and the set comparison ignores the order
        // in which they were added.
        waitFor("the markers", () -> mapView.getChildCount() == 4);
        assertEquals(new HashSet<String>(Arrays.asList("Blue Door Coffee", "Market Street Deli", "Hayes Valley Books", "North Beach Pizza")),
                new HashSet<String>(StoresActivityTest.markerTitles(mapView)));
    }
}
