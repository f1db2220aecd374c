/*
 * Checks that SignupCodeActivity reports server refusals. confirm() opens the screen for a phone,
 * submits a code, reads the error text through SignupPhoneActivityTest.dialogError(), closes the
 * dialog and asserts that no screen was started. The test first tries a phone that never signed
 * up, then one that did, with a wrong code.
 */
package com.sydera.kash_android;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sign-up code screen: a wrong code, or no code pending, shows the server's reason in the dialog.
 */
public class SignupCodeActivityTest extends AppTestBase {

    private String confirm(String phone, String code) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignupCodeActivity.class).putExtra("phone", phone);
        SignupCodeActivity activity = Robolectric.buildActivity(SignupCodeActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.codeEditText)).setText(code);
        activity.findViewById(R.id.confirmButton).performClick();
        String reason = SignupPhoneActivityTest.dialogError();
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        return reason;
    }

    @Test
    public void wrongOrUnsentCodeShowsTheServersReason() throws Exception {
        String phone = "+1" + TestUsers.freshPhone();
        assertEquals("no pending phone confirmation", confirm(phone, "1234"));

        TestUsers.signUp(phone);
        String code = server.lastSms(phone);
        // Picks whichever of 0000 and 1111 differs from the texted code, so the submitted code is
        // wrong whatever the server sent.
        assertEquals("wrong confirmation code", confirm(phone, code.equals("0000") ? "1111" : "0000"));
        // No user id is stored after either refusal.
        assertNull(settings().getUserId());
    }
}
