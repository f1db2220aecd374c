/*
 * Drives CardActivity against StandInServer through several flows: paying with a PIN while reading
 * the shown QR code as a terminal would, wrong PINs, recreation, the notice and dynamic button
 * that follow the server's messages, a user the server has forgotten, and the tip and loyalty
 * screens after a purchase. Small helpers find the fragment in cardLayout after running pending
 * transactions, read a TextView's text under a view or the activity's window, and move the main
 * looper's clock forward. Tests either change the server before building the screen, or pause and
 * resume the screen after a change so it asks again.
 */
package com.sydera.kash_android;

import android.app.Dialog;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sydera.standin.StandInServer;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The card screen: the pay code, the notices and messages, tip and loyalty.
 */
public class CardActivityTest extends AppTestBase {

    /**
     * Pending fragment transactions run first, so a card that a click has just switched is already
     * the one found.
     */
    private static Fragment card(CardActivity activity) {
        activity.getFragmentManager().executePendingTransactions();
        return activity.getFragmentManager().findFragmentById(R.id.cardLayout);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(CardActivity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Moves the main looper's clock forward and runs everything posted for that span, so delayed
     * work fires without real waiting.
     */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The card screen once a purchase at r1 of that amount has opened its tip screen. */
    private static CardActivity tipScreenAfterBuying(StandInServer.User user, String amount) throws Exception {
        // The purchase is made on the server first; the screen built afterwards is expected to
        // open the tip screen by itself.
        TestUsers.buy(user, "r1", amount);
        CardActivity activity = Robolectric.buildActivity(CardActivity.class).setup().get();
        waitFor("the tip screen", () -> activity.getFragmentManager().findFragmentById(R.id.tipFrameLayout) != null);
        return activity;
    }

    /**
     * Pays with the pay code the terminal reads: <first 7 of user id>:<current one-time code>.
     * CardActivity's 60 s timer reads System.currentTimeMillis(): instrumented, it follows Robolectric's clock.
     */
    @Test
    @Config(instrumentedPackages = "com.sydera.kash_android.CardActivity")
    public void payShowsQrCodeTheTerminalAcceptsUntilTheCardTurnsGreen() throws Exception {
        StandInServer.User user = TestUsers.activatedWithBank(true);
        CardActivity activity = Robolectric.buildActivity(CardActivity.class).setup().get();
        activity.findViewById(R.id.payNowButton).performClick();
        ((EditText) activity.findViewById(R.id.pinEditText)).setText(TestUsers.PIN);
        // The correct PIN swaps in the code fragment at once, before the looper runs.
        assertTrue(card(activity) instanceof CodeFragment);
        shadowOf(Looper.getMainLooper()).idle();

        // The shown bitmap is the code turned a quarter; Robolectric keeps the pixels of the one it was made from.
        // The app draws the code without a quiet zone, so the reader is told the image holds nothing else.
        ImageView code = (ImageView) activity.findViewById(R.id.codeImageView);
        Bitmap qr = shadowOf(((BitmapDrawable) code.getDrawable()).getBitmap()).getCreatedFromBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String payCode = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        // The code read is also the failure message, so a mismatch shows what was decoded.
        assertTrue(payCode, payCode.startsWith(user.id.substring(0, 7) + ":"));

        // 61 s passes the 60 s timer, so the code fragment gives way to the green card. The code
        // read earlier is still charged once by the terminal at r4.
        idleFor(61);
        assertTrue(card(activity) instanceof GreenCardFragment);
        server.charge("r4", "12.00", payCode);
        assertEquals(1, user.purchases.size());
    }

    @Test
    public void wrongPinClearsTheFieldAndShowsNoCode() throws Exception {
        TestUsers.activatedWithBank(true);
        CardActivity activity = Robolectric.buildActivity(CardActivity.class).setup().get();
        activity.findViewById(R.id.payNowButton).performClick();
        EditText pin = (EditText) activity.findViewById(R.id.pinEditText);
        // 9999 is not the user's PIN. After two seconds of looper time the field is empty but
        // still shown, and the card stays green with no code.
        pin.setText("9999");
        idleFor(2);
        assertEquals("", pin.getText().toString());
        assertEquals(View.VISIBLE, pin.getVisibility());
        assertTrue(card(activity) instanceof GreenCardFragment);
    }

    @Test
    public void recreatedScreenKeepsOneCard() throws Exception {
        TestUsers.activatedWithBank(true);
        ActivityController<CardActivity> controller = Robolectric.buildActivity(CardActivity.class).setup();
        // recreate rebuilds the activity from its saved state; counting the fragments in
        // cardLayout catches a card added again on top of the restored one.
        controller.recreate();
        assertTrue(card(controller.get()) instanceof GreenCardFragment);
        assertEquals(1, controller.get().getFragmentManager().getFragments().stream().filter(f -> f.getId() == R.id.cardLayout).count());
    }

    @Test
    public void noticesAndDynamicButtonFollowTheServerMessages() throws Exception {
        StandInServer.User user = TestUsers.activatedWithBank(false);
        ActivityController<CardActivity> controller = Robolectric.buildActivity(CardActivity.class).setup();
        CardActivity activity = controller.get();
        // With an unverified bank, the notice shows right after setup with the verify-bank title.
        View notice = activity.findViewById(R.id.importantNotice);
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertEquals(activity.getString(R.string.verify_bank_account_notice_title), text(activity, R.id.importantNoticeTitle));

        // the first message decides: an unverified bank, then no referral code entered yet, then sharing
        Object[][] messages = {{"Verify your bank account", VerifyAccountActivity.class},
                {"Have a referral code?", EnterReferralCodeActivity.class}, {"Invite your friends", ReferralActivity.class}};
        // Each row holds a button title and the screen its tap opens. Before the second and third
        // rows the server's state changes and the screen is paused and resumed so it asks for its
        // messages again. Verifying the bank moves on to the referral prompt, and a claimed code
        // moves on to inviting friends.
        for (Object[] message : messages) {
            if (message[1] == EnterReferralCodeActivity.class) {
                user.accounts.get(0).state = "verified";
                controller.pause().resume();
            } else if (message[1] == ReferralActivity.class) {
                user.enteredCode = "ABCDEF";
                controller.pause().resume();
            }
            waitFor((String) message[0], () -> message[0].equals(text(activity, R.id.dynamicButtonTitle)));
            activity.findViewById(R.id.dynamicButton).performClick();
            // getNextStartedActivity consumes the started intent, so each round checks only its
            // own tap.
            assertEquals(((Class<?>) message[1]).getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void userTheServerNoLongerKnowsSeesTheAuthFailureNotice() throws Exception {
        StandInServer.User user = TestUsers.activatedWithBank(true);
        // The server drops the user, so the screen's request for them fails; this shows the auth
        // failure notice and hides the dynamic button.
        server.forgetUser(user.id);
        CardActivity activity = Robolectric.buildActivity(CardActivity.class).setup().get();
        String title = activity.getString(R.string.user_auth_failure_notice_title);
        waitFor("the auth failure notice", () -> title.equals(text(activity, R.id.importantNoticeTitle)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.importantNotice).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.dynamicButton).getVisibility());
    }

    @Test
    public void purchaseOpensTipAndLoyaltyAndDoneSendsTheTip() throws Exception {
        StandInServer.User user = TestUsers.activatedWithBank(true);
        CardActivity activity = tipScreenAfterBuying(user, "20.00");
        // While the tip screen is open, the card area shows loyalty progress.
        assertTrue(card(activity) instanceof LoyaltyProgressFragment);
        View tip = activity.findViewById(R.id.tipFrameLayout);
        assertEquals("Blue Door Coffee", text(tip, R.id.retailerNameTextView));
        // $23.00 on a $20.00 purchase is a starting tip of 15%; plus raises it to 20%.
        assertEquals("$23.00", text(tip, R.id.amountTextView));
        tip.findViewById(R.id.plusButton).performClick();
        assertEquals("total with 20% tip", text(tip, R.id.withTipTextView));
        // From 20%, four presses reach 0% and the fifth leaves it there, so the tip never drops
        // below zero. One plus then gives 5%, which is $21.00.
        for (int i = 0; i < 5; i++) {
            tip.findViewById(R.id.minusButton).performClick();
        }
        assertEquals("total with 0% tip", text(tip, R.id.withTipTextView));
        tip.findViewById(R.id.plusButton).performClick();
        assertEquals("$21.00", text(tip, R.id.amountTextView));

        // Done sends the 5% tip of $1.00, which the server records. The loyalty text then shows
        // what is left: after $20.00, $30.00 more.
        tip.findViewById(R.id.tipDoneButton).performClick();
        String progress = "Spend $30.00 more to get $5.00 for free!";
        waitFor("the loyalty progress", () -> progress.equals(text(activity, R.id.progressTextView)));
        assertEquals(0, new BigDecimal("1.00").compareTo(user.purchases.get(0).tip));
        // One second later the tip screen has been removed.
        idleFor(1);
        assertEquals(null, activity.getFragmentManager().findFragmentById(R.id.tipFrameLayout));

        activity.findViewById(R.id.doneButton).performClick();
        assertTrue(card(activity) instanceof GreenCardFragment);
    }

    @Test
    public void noTipSendsAZeroTipAndTheTipScreenWaitsForTheReply() throws Exception {
        StandInServer.User user = TestUsers.activatedWithBank(true);
        CardActivity activity = tipScreenAfterBuying(user, "20.00");
        // No tip covers the screen with the full overlay until the server replies, and the server
        // then holds a zero tip.
        activity.findViewById(R.id.noTipButton).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fullOverlayLayout).getVisibility());

        waitFor("the reply", () -> activity.findViewById(R.id.fullOverlayLayout).getVisibility() == View.GONE);
        assertEquals(0, BigDecimal.ZERO.compareTo(user.purchases.get(0).tip));
        idleFor(1);
        assertEquals(null, activity.getFragmentManager().findFragmentById(R.id.tipFrameLayout));
    }

    @Test
    public void failedTipShowsTheAlertThenTheCreditEarned() throws Exception {
        StandInServer.User user = TestUsers.activatedWithBank(true);
        CardActivity activity = tipScreenAfterBuying(user, "50.00");
        user.purchases.get(0).tip = BigDecimal.ZERO; // tipped elsewhere meanwhile: the server refuses a second tip
        activity.findViewById(R.id.tipDoneButton).performClick();
        // The refused tip brings up an alert titled Oops!. Its OK button leads on to the loyalty
        // text, here the $5.00 earned by the $50.00 purchase.
        waitFor("the alert", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("Oops!", text(alert.getWindow().getDecorView(), R.id.title));

        alert.findViewById(R.id.okTextView).performClick();
        String earned = "You earned $5.00 free credit at this store!";
        waitFor("the credit earned", () -> earned.equals(text(activity, R.id.progressTextView)));
    }
}
