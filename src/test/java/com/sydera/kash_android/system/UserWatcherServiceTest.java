package com.sydera.kash_android.system;

import android.content.Intent;

import com.sydera.kash_android.TestUsers;
import com.sydera.kash_android.AppTestBase;
import com.sydera.kash_android.CardActivity;
import com.sydera.kash_android.SplashScreenActivity;
import com.sydera.standin.StandInServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A bank account the server no longer has is cleared, and an activated user starts over
 * at the splash screen as Registered.
 */
public class UserWatcherServiceTest extends AppTestBase {

    @Test
    public void bankRemovedAtServerReturnsActivatedUserToRegisteredAndSplash() throws Exception {
        StandInServer.User user = TestUsers.activatedWithBank(true);
        // The accounts are dropped before the card screen starts, so the service's first fetch
        // finds none.
        server.dropBankAccounts(user.id);
        // CardActivity binds the service, which asks the server for the linked accounts
        Robolectric.buildActivity(CardActivity.class).setup();
        waitFor("the state Registered", () -> settings().getKashState() == Settings.KashState.Registered);
        assertNull(settings().getBankName());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), next.getComponent().getClassName());
        // Exactly these two flags: NEW_TASK is needed to start from the application context, and
        // CLEAR_TASK removes the card screen beneath.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
    }
}
