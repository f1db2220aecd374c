/*
 * Drives EnterReferralCodeActivity against StandInServer with activated users. A friend's code
 * typed in lower case is still claimed, and the success text replaces the OK button. An unknown
 * code shows the server's reason in an alert, leaves OK enabled and stores nothing.
 */
package com.sydera.kash_android;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sydera.standin.StandInServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Entering a referral code: another user's code is claimed; an unknown one shows the
 * server's reason.
 */
public class EnterReferralCodeActivityTest extends AppTestBase {

    @Test
    public void claimsAnotherUsersCode() throws Exception {
        StandInServer.User friend = TestUsers.activated();
        final StandInServer.User user = TestUsers.activated();
        final EnterReferralCodeActivity activity = Robolectric.buildActivity(EnterReferralCodeActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.codeEditText)).setText(friend.referralCode.toLowerCase());
        activity.findViewById(R.id.okButton).performClick();

        waitFor("the success text", () -> activity.findViewById(R.id.referSuccessText).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.okButton).getVisibility());
        assertEquals(friend.referralCode, user.enteredCode);
    }

    @Test
    public void unknownCodeShowsTheServersReason() throws Exception {
        StandInServer.User user = TestUsers.activated();
        final EnterReferralCodeActivity activity = Robolectric.buildActivity(EnterReferralCodeActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.codeEditText)).setText("NOSUCH1");
        activity.findViewById(R.id.okButton).performClick();

        // The alert's text is the server's reason, word for word.
        waitFor("the alert", () -> ShadowDialog.getLatestDialog() != null);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("unknown referral code", ((TextView) alert.findViewById(R.id.text)).getText().toString());
        // After the failure, OK is enabled again for another try.
        assertTrue(activity.findViewById(R.id.okButton).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.referSuccessText).getVisibility());
        assertNull(user.enteredCode);
    }
}
