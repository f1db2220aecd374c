/*
 * Drives VerifyAccountActivity under Robolectric against the test server, starting from a user
 * whose bank was linked by hand and is still unverified. Each attempt fills the two deposit
 * fields, taps the inline confirm button and inspects the dialog this opens. The first test sends
 * 0.00 twice and expects the error layout, its message and an account still unverified. It then
 * sends the server's real deposits and expects the account verified, the stored bank state
 * Verified and CardActivity started within three seconds of main-looper time. The second test
 * checks that, after a recreation, blank or whitespace fields get the inline error and open no
 * dialog.
 */
package com.sydera.kash_android;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sydera.kash_android.model.BankAccount;
import com.sydera.kash_android.system.SettingsWrapper;
import com.sydera.standin.StandInServer;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The two micro-deposit amounts verify the bank account.
 */
public class VerifyAccountActivityTest extends AppTestBase {

    @Test
    public void wrongAmountsShowTheReasonThenThePrintedOnesVerifyAndOpenTheCard() throws Exception {
        // The test reads this server-side record's state field directly, so the checks on it below
        // watch what the server has recorded, not what the app shows.
        StandInServer.Account account = userWithUnverifiedBank();
        VerifyAccountActivity activity = Robolectric.buildActivity(VerifyAccountActivity.class).setup().get();

        // Amounts of 0.00 are expected to match neither deposit, so the dialog must switch to its
        // error layout rather than the success one.
        Dialog dialog = confirm(activity, "0.00", "0.00");
        waitFor("the error", () -> dialog.findViewById(R.id.errorLayout).getVisibility() == View.VISIBLE);
        assertEquals("the amounts do not match the deposits",
                ((TextView) dialog.findViewById(R.id.errorDetailsTextView)).getText().toString());
        // Dismissing the error with OK must leave the account unverified, and the same activity is
        // reused for the second attempt.
        dialog.findViewById(R.id.okButton).performClick();
        assertEquals("unverified", account.state);

        // The deposits are the amounts the server generated for this account; index 0 goes to the
        // first field and index 1 to the second.
        List<String> deposits = server.deposits(account.id);
        Dialog second = confirm(activity, deposits.get(0), deposits.get(1));
        waitFor("verification", () -> account.state.equals("verified"));
        // The server-side verification is awaited first and the dialog's success layout second,
        // because the screen changes only after the response arrives.
        waitFor("the success state", () -> second.findViewById(R.id.successLayout).getVisibility() == View.VISIBLE);
        assertEquals(BankAccount.State.Verified, settings().getBankState());
        // Advancing the main looper by three seconds of virtual time lets delayed tasks run; by
        // then the card screen is expected to have been started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CardActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void afterRecreationEmptyAmountsShowTheFieldErrorsAndSendNothing() throws Exception {
        userWithUnverifiedBank();
        ActivityController<VerifyAccountActivity> controller = Robolectric.buildActivity(VerifyAccountActivity.class).setup();
        // recreate destroys and rebuilds the activity, so get() afterwards returns the new
        // instance, not the one setup() built.
        controller.recreate();
        VerifyAccountActivity activity = controller.get();
        // Exactly one fragment after recreation means the restored fragment was not added a second
        // time.
        assertEquals(1, activity.getFragmentManager().getFragments().size());
        ((EditText) activity.findViewById(R.id.secondTransactionEditText)).setText("0.12");
        activity.findViewById(R.id.inlineConfirmButton).performClick();
        assertEquals("Please enter the deposit amount",
                ((EditText) activity.findViewById(R.id.firstTransactionEditText)).getError().toString());
        assertNull(((EditText) activity.findViewById(R.id.secondTransactionEditText)).getError());

        ((EditText) activity.findViewById(R.id.secondTransactionEditText)).setText(" ");
        activity.findViewById(R.id.inlineConfirmButton).performClick();
        assertEquals("Please enter the deposit amount",
                ((EditText) activity.findViewById(R.id.secondTransactionEditText)).getError().toString());
        // No dialog was ever shown, which is how the test tells that no verification request went
        // out.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Fills both fields, taps confirm and returns the latest dialog Robolectric recorded; callers
     * keep the reference because a later call returns a new dialog.
     */
    private static Dialog confirm(VerifyAccountActivity activity, String first, String second) {
        ((EditText) activity.findViewById(R.id.firstTransactionEditText)).setText(first);
        ((EditText) activity.findViewById(R.id.secondTransactionEditText)).setText(second);
        activity.findViewById(R.id.inlineConfirmButton).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** A registered user who linked a bank by hand, as the bank step leaves them. */
    private static StandInServer.Account userWithUnverifiedBank() throws Exception {
        StandInServer.User user = TestUsers.registered();
        StandInServer.Account account = TestUsers.linkBank(user, false);
        // Storing the account's id and name in the app's settings puts the app in step with the
        // server, so the activity has a bank to verify.
        SettingsWrapper.addNewBankAccount(account.id, account.name);
        return account;
    }
}
