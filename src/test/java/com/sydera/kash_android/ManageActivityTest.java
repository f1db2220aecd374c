/*
 * Drives ManageActivity and MoreTransactionsActivity against StandInServer. The profile fields are
 * shown from the start, but the bank name and balance appear only once UserWatcherService's
 * broadcasts arrive, so the test waits for them. The helper shown reads the transactions frame's
 * first child as either a list adapter or a message text, which lets a test wait for either
 * outcome. The first test ends on CardActivity to show that the manage button followed by a PIN
 * opens this screen.
 */
package com.sydera.kash_android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sydera.kash_android.system.UserWatcherService;
import com.sydera.standin.StandInServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account screen: the profile, the bank and the balance that UserWatcherService
 * reports, recent purchases, the balance dialog, the referral link and the longer list.
 */
public class ManageActivityTest extends AppTestBase {

    @Test
    public void showsAccountBalanceAndPurchasesAndIsOpenedByManageAndPin() throws Exception {
        StandInServer.User user = TestUsers.activated();
        StandInServer.Account bank = TestUsers.linkBank(user, false);
        // Eleven purchases at r3 and one at r1 make twelve. The account screen lists the latest
        // ten, newest first, and the longer list shows all twelve.
        for (int i = 1; i <= 11; i++) {
            TestUsers.buy(user, "r3", i + ".00");
        }
        TestUsers.buy(user, "r1", "50.00"); // earns $5.00 of free credit

        final ManageActivity manage = Robolectric.buildActivity(ManageActivity.class).setup().get();
        assertEquals("Ada Lovelace", text(manage.findViewById(R.id.nameTextView)));
        assertEquals("ada@example.com", text(manage.findViewById(R.id.emailTextView)));
        // The phone number shown is the one held in the settings.
        assertEquals(settings().getUserPhoneNumber(), text(manage.findViewById(R.id.phoneTextView)));
        // the bank and the balance only come through the service's broadcasts
        waitFor("the bank", () -> bank.name.equals(text(manage.findViewById(R.id.bankNameTextView))));
        assertEquals("unverified", text(manage.findViewById(R.id.bankVerificationStateTextView)));
        // At least one bank update broadcast went out through the application.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> UserWatcherService.BANK_ACCOUNT_UPDATED.equals(i.getAction())));
        // $5.00 is the free credit earned by the $50.00 purchase.
        waitFor("the balance", () -> "$5.00".equals(text(manage.findViewById(R.id.kashBalanceTextView))));
        // No code has been entered yet, so the referral link stays visible.
        assertEquals(View.VISIBLE, manage.findViewById(R.id.enterReferralCode).getVisibility());
        waitFor("the purchases", () -> shown(manage) instanceof ListAdapter);
        ListAdapter purchases = (ListAdapter) shown(manage);
        assertEquals(10, purchases.getCount());
        // The row view is built directly from the adapter, with a throwaway FrameLayout as its
        // parent, to read its text.
        View first = purchases.getView(0, null, new FrameLayout(manage));
        assertEquals("$50.00 at Blue Door Coffee", text(first.findViewById(R.id.transactionDetailsTextView)));

        manage.findViewById(R.id.kashBalanceInformationTextView).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(manage.getString(R.string.kash_balance_explaination), text(dialog.findViewById(R.id.text)));

        manage.findViewById(R.id.enterReferralCode).performClick();
        assertEquals(EnterReferralCodeActivity.class.getName(), shadowOf(manage).getNextStartedActivity().getComponent().getClassName());
        manage.findViewById(R.id.moreTransactionsButtonTextView).performClick();
        Intent more = shadowOf(manage).getNextStartedActivity();
        assertEquals(MoreTransactionsActivity.class.getName(), more.getComponent().getClassName());
        // Built from the intent the account screen started, so it gets the same extras.
        final MoreTransactionsActivity all = Robolectric.buildActivity(MoreTransactionsActivity.class, more).setup().get();
        waitFor("all purchases", () -> shown(all) instanceof ListAdapter);
        assertEquals(12, ((ListAdapter) shown(all)).getCount());

        CardActivity card = Robolectric.buildActivity(CardActivity.class).setup().get();
        card.findViewById(R.id.manageButton).performClick();
        ((EditText) card.findViewById(R.id.pinEditText)).setText("1234");
        assertEquals(ManageActivity.class.getName(), shadowOf(card).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noPurchasesShowTheirMessageAndAClaimedCodeHidesTheReferralLink() throws Exception {
        StandInServer.User user = TestUsers.activated();
        TestUsers.linkBank(user, false);
        // A code already claimed on the server hides the referral link once the screen hears back.
        // The second wait then expects the empty-list message.
        user.enteredCode = "ABCDEF";
        settings().setEnterReferralCodeLink("https://www.cardpay.example/redeem/" + user.id);

        final ManageActivity manage = Robolectric.buildActivity(ManageActivity.class).setup().get();
        waitFor("the server's answer", () -> manage.findViewById(R.id.enterReferralCode).getVisibility() == View.GONE);
        waitFor("the message", () -> "No recent transactions...".equals(shown(manage)));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** What the transactions frame shows: its list's adapter or its message. */
    private static Object shown(Activity activity) {
        View shown = ((FrameLayout) activity.findViewById(R.id.recentTransactionsFrame)).getChildAt(0);
        // An empty frame gives null; any child that is not a list is read as a TextView.
        return shown instanceof ListView ? ((ListView) shown).getAdapter() : shown == null ? null : ((TextView) shown).getText().toString();
    }
}
