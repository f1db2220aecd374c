package com.sydera.kash_android;

import android.content.ComponentName;
import android.content.Intent;

import com.google.android.gms.maps.MapView;
import com.sydera.api.kash.AlwaysActiveCaller;
import com.sydera.api.kash.ApiResponseHandler;
import com.sydera.api.kash.InnerApiResponseHandler;
import com.sydera.api.kash.KashApi;
import com.sydera.kash_android.system.Settings;
import com.sydera.kash_android.system.UserWatcherService;
import com.sydera.standin.StandInServer;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 16, the map screen: the Kash title on the card opens MapActivity with the retailers' markers.
 */
public class MapActivityTest extends AppTestBase {

    @Test
    public void kashTitleOnCardOpensMapWithNearbyRetailers() throws Exception {
        StandInServer.User user = StoresActivityTest.registerUser();
        final boolean[] linked = new boolean[1];
        KashApi.getApi().addBankAccount(user.id, user.secret, "026009593", "12345678", true, new ApiResponseHandler(AlwaysActiveCaller.getInstance(), new InnerApiResponseHandler() {
            @Override
            public void onSuccess(JSONObject result) {
                linked[0] = true;
            }
        }));
        waitFor("the bank account", () -> linked[0]);
        settings().setKashState(Settings.KashState.Activated);
        StoresActivityTest.setFixNearRetailers();

        // The system's part: binding the card screen to UserWatcherService.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), UserWatcherService.class),
                Robolectric.buildService(UserWatcherService.class).create().get().onBind(null));
        CardActivity card = Robolectric.buildActivity(CardActivity.class).setup().get();
        card.findViewById(R.id.kashTextView).performClick();
        Intent next = shadowOf(card).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());

        // Laid out before the map and the fix arrive, as on a device.
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, next).create().start();
        StoresActivityTest.layOut(controller.get());
        MapActivity activity = controller.postCreate(null).resume().visible().get();
        final MapView mapView = (MapView) activity.findViewById(R.id.map);
        waitFor("the markers", () -> mapView.getChildCount() == 4);
        assertEquals(new HashSet<String>(Arrays.asList("Blue Door Coffee", "Market Street Deli", "Hayes Valley Books", "North Beach Pizza")),
                new HashSet<String>(StoresActivityTest.markerTitles(mapView)));
    }
}
