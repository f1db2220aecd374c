/*
 * Runs the push path for an activated user with a linked bank. With CardActivity up, the test
 * waits for a push registration id in settings, expects it to equal the token the server holds and
 * the registered version to be 1. It then broadcasts a debit message and expects the tip fragment
 * showing the retailer and no notification. With no activity up, the same broadcast must post one
 * notification whose content intent opens CardActivity with the message's type. A later credit
 * message must post a notification whose intent carries type credit.
 */
package com.sydera.kash_android.gcm;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.sydera.kash_android.TestUsers;
import com.sydera.kash_android.AppTestBase;
import com.sydera.kash_android.CardActivity;
import com.sydera.kash_android.R;
import com.sydera.standin.StandInServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push: registration with the push service, and a debit message with or without the card
 * screen in front (the push service's part is played by sending its ordered broadcast).
 */
public class GCMNotificationDispatchReceiverTest extends AppTestBase {

    private static Intent debitMessage(StandInServer.User user) {
        // The server charge of 20.00 at retailer r1 uses a code built from the first seven
        // characters of the user id and a TOTP of the user's secret at the current time; it
        // creates the purchase whose id the message carries.
        server.charge("r1", "20.00", user.id.substring(0, 7) + ":" + StandInServer.totp(user.secret, System.currentTimeMillis()));
        return new Intent(GCMNotificationDispatchReceiver.ACTION).putExtra("type", "debit")
                .putExtra("title", "Purchase").putExtra("message", "You paid $20.00 at Blue Door Coffee")
                .putExtra("id", user.purchases.get(0).id).putExtra("retailer_name", "Blue Door Coffee")
                .putExtra("amount", "20.00").putExtra("start_tip", "15").putExtra("allow_tip", "true")
                .putExtra("retailer_id", "r1");
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void cardScreenRegistersForPushAndTakesTheDebitMessage() throws Exception {
        StandInServer.User user = TestUsers.activatedWithBank(true);
        CardActivity activity = Robolectric.buildActivity(CardActivity.class).setup().get();
        waitFor("the push registration", () -> settings().getGcmRegistrationId() != null);
        assertEquals(settings().getGcmRegistrationId(), user.pushToken);
        assertEquals(1, settings().getGcmRegisteredVersion());

        // Sent as an ordered broadcast; with the card screen up the test expects the tip fragment
        // and no posted notification.
        activity.sendOrderedBroadcast(debitMessage(user), null);
        waitFor("the tip screen", () -> activity.getFragmentManager().findFragmentById(R.id.tipFrameLayout) != null);
        assertEquals("Blue Door Coffee", ((TextView) activity.findViewById(R.id.retailerNameTextView)).getText().toString());
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void withNoCardScreenTheReceiverPostsANotificationThatOpensTheCard() throws Exception {
        StandInServer.User user = TestUsers.activatedWithBank(true);
        Application app = RuntimeEnvironment.getApplication();
        app.sendOrderedBroadcast(debitMessage(user), null);
        waitFor("the notification", () -> shadowOf(notifications()).size() == 1);
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Purchase", shadowOf(notification).getContentTitle().toString());
        // getSavedIntent gives the intent the notification's PendingIntent wraps.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(CardActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("debit", open.getStringExtra("type"));

        app.sendOrderedBroadcast(new Intent(GCMNotificationDispatchReceiver.ACTION).putExtra("type", "credit"), null);
        // The check is by identity with the first Notification object, so the wait ends once index
        // 0 holds a newly posted one.
        waitFor("the second notification", () -> shadowOf(notifications()).getAllNotifications().get(0) != notification);
        open = shadowOf(shadowOf(notifications()).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals("credit", open.getStringExtra("type"));
    }
}
