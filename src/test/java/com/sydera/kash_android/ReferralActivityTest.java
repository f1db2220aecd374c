package com.sydera.kash_android;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sydera.standin.StandInServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Inviting: a referral by email and one by phone reach the server and the screen says so;
 * a 9-digit phone is refused on the spot.
 */
public class ReferralActivityTest extends AppTestBase {

    @Test
    public void sendsReferralsByEmailAndByPhone() throws Exception {
        final StandInServer.User user = TestUsers.activated();
        final ReferralActivity activity = Robolectric.buildActivity(ReferralActivity.class).setup().get();
        final TextView success = (TextView) activity.findViewById(R.id.referSuccessText);

        refer(activity, "Grace", "grace@example.com");
        // Waits until the server has stored the referral and the success text is visible.
        waitFor("the email referral", () -> user.referrals.size() == 1 && success.getVisibility() == View.VISIBLE);
        assertEquals("Invitation sent to Grace", success.getText().toString());
        assertEquals("grace@example.com", user.referrals.get(0).getString("email"));

        refer(activity, "Alan", "1-415-555-0123");
        // The size check alone could pass before the text changes, so this wait also needs the new
        // name in the message.
        waitFor("the phone referral", () -> user.referrals.size() == 2 && success.getText().toString().equals("Invitation sent to Alan"));
        // The server receives 4155550123 from 1-415-555-0123: the dashes and the leading 1 are
        // dropped, leaving ten digits.
        assertEquals("4155550123", user.referrals.get(1).getString("phone"));
        assertEquals("Alan", user.referrals.get(1).getString("name"));
    }

    @Test
    public void nineDigitPhoneShowsItsAlertAndSendsNothing() throws Exception {
        StandInServer.User user = TestUsers.activated();
        ReferralActivity activity = Robolectric.buildActivity(ReferralActivity.class).setup().get();
        // 415-555-012 has nine digits, one short of ten, so the screen refuses it without sending
        // a request.
        refer(activity, "Alan", "415-555-012");

        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("valid 10 digit numeric phone number needed", ((TextView) alert.findViewById(R.id.text)).getText().toString());
        assertTrue(activity.findViewById(R.id.nextButton).isEnabled()); // no call started
        assertTrue(user.referrals.isEmpty());
    }

    private static void refer(ReferralActivity activity, String name, String emailOrPhone) {
        ((EditText) activity.findViewById(R.id.referralNameEditText)).setText(name);
        ((EditText) activity.findViewById(R.id.emailOrPhoneEditText)).setText(emailOrPhone);
        activity.findViewById(R.id.nextButton).performClick();
        // Runs queued main-thread work, so the effects of the click, such as the alert in the
        // second test, exist when the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
