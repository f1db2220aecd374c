/*
 * Runs ActivationPasswordActivity with the KashState set to BankAccountAdded and a targetIntent
 * extra naming CardActivity, then types the PIN twice and taps OK. Equal four-digit PINs must
 * store the PIN, move the state to Activated and start the target class. A three-digit PIN puts
 * the error on the first field only, and differing PINs put it on the second only, with nothing
 * stored or started in either case.
 */
package com.sydera.kash_android.activation;

import android.content.Intent;
import android.widget.EditText;

import com.sydera.kash_android.AppTestBase;
import com.sydera.kash_android.CardActivity;
import com.sydera.kash_android.R;
import com.sydera.kash_android.system.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The PIN: two equal 4-digit PINs activate the user and open the card.
 */
public class ActivationPasswordActivityTest extends AppTestBase {

    private ActivationPasswordActivity enter(String pin, String pinAgain) {
        // Each activity starts from BankAccountAdded, the state the bank step leaves behind.
        settings().setKashState(Settings.KashState.BankAccountAdded);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivationPasswordActivity.class)
                .putExtra("targetIntent", CardActivity.class);
        ActivationPasswordActivity activity = Robolectric.buildActivity(ActivationPasswordActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.passwordEditText)).setText(pin);
        ((EditText) activity.findViewById(R.id.passwordAgainEditText)).setText(pinAgain);
        activity.findViewById(R.id.okButton).performClick();
        return activity;
    }

    /**
     * getError is null when the field has no error, so the helper returns null then rather than
     * failing on toString.
     */
    private static String error(ActivationPasswordActivity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void twoEqualPinsActivateAndOpenTheCard() {
        ActivationPasswordActivity activity = enter("4821", "4821");
        assertEquals(CardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("4821", settings().getPassword());
        assertEquals(Settings.KashState.Activated, settings().getKashState());
    }

    @Test
    public void shortOrDifferentPinsShowTheFieldError() {
        // Only the first field gets the length error; the second gets none even though it is also
        // three digits.
        ActivationPasswordActivity shortPins = enter("482", "482");
        assertEquals("Your PIN must be 4 digits", error(shortPins, R.id.passwordEditText));
        assertNull(error(shortPins, R.id.passwordAgainEditText));
        assertNull(shadowOf(shortPins).getNextStartedActivity());

        // Each enter builds a new activity over the same settings, so after both failures the
        // password must still be unset and the state unchanged.
        ActivationPasswordActivity different = enter("4821", "4822");
        assertNull(error(different, R.id.passwordEditText));
        assertEquals("The two PINs do not match", error(different, R.id.passwordAgainEditText));
        assertNull(shadowOf(different).getNextStartedActivity());
        assertNull(settings().getPassword());
        assertEquals(Settings.KashState.BankAccountAdded, settings().getKashState());
    }
}
