/*
 * Runs ActivationProfileActivity against the test server: name, email and phone are typed, Next
 * sends them and a code row appears. The code the server texted, typed in and sent with Next, must
 * register the user and start ActivationBankActivity. The first test compares the stored settings
 * (state Registered, user id, phone with +1, shared secret) with the server's user. The second
 * checks that a nine-digit phone gets a local alert and no sign-up request, and that a wrong code
 * gets an alert and stores no user id. It also checks that a new activity opened afterwards
 * resumes at the code row with the phone field disabled.
 */
package com.sydera.kash_android.activation;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sydera.kash_android.AppTestBase;
import com.sydera.kash_android.R;
import com.sydera.kash_android.TestUsers;
import com.sydera.kash_android.system.Settings;
import com.sydera.standin.StandInServer;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registration: profile and phone, the texted code, then the bank step.
 */
public class ActivationProfileActivityTest extends AppTestBase {

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String alertText() {
        // Reads the message from the R.id.text view of the latest dialog; this fails if no dialog
        // has been shown yet.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString();
    }

    /** Types the profile and the phone, taps Next and waits for the code row. */
    private ActivationProfileActivity sendProfile(String phone) throws Exception {
        final ActivationProfileActivity activity = Robolectric.buildActivity(ActivationProfileActivity.class).setup().get();
        type(activity, R.id.firstNameEditText, "Ada");
        type(activity, R.id.lastNameEditText, "Lovelace");
        type(activity, R.id.emailEditText, "ada@example.com");
        type(activity, R.id.phoneEditText, phone);
        activity.findViewById(R.id.nextButton).performClick();
        // The code row turning visible is the sign that the profile was accepted and a code sent.
        waitFor("the code row", () -> activity.findViewById(R.id.codeRow).getVisibility() == View.VISIBLE);
        return activity;
    }

    @Test
    public void profilePhoneAndCodeRegisterTheUser() throws Exception {
        String phone = TestUsers.freshPhone();
        // The phone is typed formatted: a fresh number 5551234567 becomes "(555) 1234567", yet the
        // server and settings must both end up with +15551234567.
        final ActivationProfileActivity activity = sendProfile("(" + phone.substring(0, 3) + ") " + phone.substring(3));
        // The texted code is looked up by the number in its +1 form.
        type(activity, R.id.codeEditText, server.lastSms("+1" + phone));
        activity.findViewById(R.id.nextButton).performClick();
        waitFor("the bank step", () -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(ActivationBankActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Settings.KashState.Registered, settings().getKashState());
        StandInServer.User user = server.user(settings().getUserId());
        assertEquals("+1" + phone, user.phone);
        assertEquals("+1" + phone, settings().getUserPhoneNumber());
        assertEquals(user.secret, settings().getSharedSecret());
        assertEquals("Ada Lovelace ada@example.com", user.fname + " " + user.lname + " " + user.email);
    }

    @Test
    public void badPhoneAndWrongCodeShowTheirAlertsAndReopeningResumesAtCode() throws Exception {
        String phone = TestUsers.freshPhone();
        ActivationProfileActivity first = Robolectric.buildActivity(ActivationProfileActivity.class).setup().get();
        type(first, R.id.firstNameEditText, "Ada");
        type(first, R.id.lastNameEditText, "Lovelace");
        type(first, R.id.emailEditText, "ada@example.com");
        // Dropping the first digit leaves nine digits, which must fail before any request is sent.
        type(first, R.id.phoneEditText, phone.substring(1));
        // Requests are counted before the tap, so the check below holds whatever earlier tests
        // sent to the same server.
        int signUps = Collections.frequency(server.requests(), "POST /api/user");
        first.findViewById(R.id.nextButton).performClick();
        assertEquals("valid 10 digit numeric phone number needed", alertText());
        assertEquals(signUps, Collections.frequency(server.requests(), "POST /api/user"));

        ActivationProfileActivity activity = sendProfile(phone);
        String code = server.lastSms("+1" + phone);
        // Either code differs from the texted one, so the confirmation is certain to be wrong.
        type(activity, R.id.codeEditText, code.equals("0000") ? "1111" : "0000");
        activity.findViewById(R.id.nextButton).performClick();
        waitFor("the alert", () -> "wrong confirmation code".equals(alertText()));
        // A wrong code must leave no user id in settings.
        assertNull(settings().getUserId());

        // A newly built activity, not a recreation of the first, must still resume at the code
        // step.
        final ActivationProfileActivity reopened = Robolectric.buildActivity(ActivationProfileActivity.class).setup().get();
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.codeRow).getVisibility());
        assertFalse(reopened.findViewById(R.id.phoneEditText).isEnabled());
        type(reopened, R.id.codeEditText, code);
        reopened.findViewById(R.id.nextButton).performClick();
        waitFor("the bank step", () -> shadowOf(reopened).peekNextStartedActivity() != null);
        // The user registered is the one from the profile sent before the wrong code.
        assertEquals("Lovelace", server.user(settings().getUserId()).lname);
    }
}
