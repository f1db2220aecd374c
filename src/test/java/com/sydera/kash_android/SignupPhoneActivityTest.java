package com.sydera.kash_android;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sydera.standin.StandInServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-up by phone: the phone screen, the code screen, then the card, through their dialogs.
 */
public class SignupPhoneActivityTest extends AppTestBase {

    /** The reason the dialog's error state shows, once it shows one. */
    static String dialogError() throws Exception {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog is taken right after the click, and the test waits for its error layout to
        // become visible before reading the text.
        waitFor("the error state", () -> dialog.findViewById(R.id.errorLayout).getVisibility() == View.VISIBLE);
        return ((TextView) dialog.findViewById(R.id.errorDetailsTextView)).getText().toString();
    }

    @Test
    public void phoneThenCodeOpensTheCard() throws Exception {
        String phone = "+1" + TestUsers.freshPhone();
        final SignupPhoneActivity phoneScreen = Robolectric.buildActivity(SignupPhoneActivity.class).setup().get();
        ((EditText) phoneScreen.findViewById(R.id.phoneEditText)).setText("(" + phone.substring(2, 5) + ") " + phone.substring(5, 8) + "-" + phone.substring(8));
        // The field holds the number formatted like (415) 123-4567, yet the intent asserted below
        // carries the +1 form, so the screen turns the typed text into that form.
        phoneScreen.findViewById(R.id.signupButton).performClick();
        waitFor("the code screen", () -> shadowOf(phoneScreen).peekNextStartedActivity() != null);
        Intent next = shadowOf(phoneScreen).getNextStartedActivity();
        assertEquals(SignupCodeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(phone, next.getStringExtra("phone"));

        final SignupCodeActivity codeScreen = Robolectric.buildActivity(SignupCodeActivity.class, next).setup().get();
        ((EditText) codeScreen.findViewById(R.id.codeEditText)).setText(server.lastSms(phone));
        codeScreen.findViewById(R.id.confirmButton).performClick();
        waitFor("the card", () -> shadowOf(codeScreen).peekNextStartedActivity() != null);
        assertEquals(CardActivity.class.getName(), shadowOf(codeScreen).getNextStartedActivity().getComponent().getClassName());
        StandInServer.User user = server.userByPhone(phone);
        // The user is looked up by phone on the server, and settings must hold that user's id and
        // secret.
        assertEquals(user.id, settings().getUserId());
        assertEquals(user.secret, settings().getSharedSecret());
        assertEquals(phone, settings().getUserPhoneNumber());
    }

    @Test
    public void badNumberShowsTheServersReasonInTheDialog() throws Exception {
        SignupPhoneActivity activity = Robolectric.buildActivity(SignupPhoneActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.phoneEditText)).setText("41555");
        activity.findViewById(R.id.signupButton).performClick();
        assertEquals("invalid phone number", dialogError());

        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        // OK hides the dialog, and a refused sign-up keeps no phone number.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(settings().getUserPhoneNumber());
    }
}
