package com.sydera.kash_android;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.sydera.kash_android.activation.ActivationBankActivity;
import com.sydera.kash_android.activation.ActivationProfileActivity;
import com.sydera.kash_android.system.Settings;
import com.sydera.standin.StandInServer;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the activation page, its Activate button, and an activated user's way in.
 */
public class SplashScreenActivityTest extends AppTestBase {

    @Test
    public void freshInstallShowsActivationPageAndActivateOpensProfileStep() {
        ActivityController<SplashScreenActivity> controller = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        SplashScreenActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activationLayout).getVisibility());

        activity.findViewById(R.id.activateButton).performClick();
        // getNextStartedActivity removes the intent it returns, so each started activity can be
        // read only once.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivationProfileActivity.class.getName(), next.getComponent().getClassName());

        // The card's wobble stops with the page.
        controller.pause().stop().destroy();
        // Ten seconds of main-looper time let any delayed or repeating work either run or remain
        // visible as scheduled after destroy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Duration.ZERO here means nothing is still scheduled; a task still posted after destroy
        // would show as a later time.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void activateOpensTheStepOfTheSavedState() {
        settings().setKashState(Settings.KashState.Registered);
        SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Registered is the state TestUsers.registered() leaves after sign-up, so Activate goes to
        // the bank step instead of the profile step.
        activity.findViewById(R.id.activateButton).performClick();
        assertEquals(ActivationBankActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void activatedUserLandsOnCardAndSaysHello() throws Exception {
        final StandInServer.User user = TestUsers.activated();

        SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertEquals(CardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The server records appVersion when the hello arrives, so a non-null value shows the
        // request was handled, and the request log confirms the route.
        waitFor("the hello", () -> server.user(user.id).appVersion != null);
        assertTrue(server.requests().contains("POST /api/user/hello"));
    }
}
