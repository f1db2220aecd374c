package com.sydera.kash_android.activation;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sydera.kash_android.AppTestBase;
import com.sydera.kash_android.TestUsers;
import com.sydera.kash_android.CameraActivity;
import com.sydera.kash_android.R;
import com.sydera.kash_android.controls.ResizeFrameLayout;
import com.sydera.kash_android.model.BankAccount;
import com.sydera.kash_android.system.Settings;
import com.sydera.standin.StandInServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Linking a bank by hand and by signing in to the bank's site.
 */
public class ActivationBankActivityTest extends AppTestBase {
    /**
     * The controller is kept so the by-hand test can recreate the activity; mActivity is
     * reassigned afterwards because every helper reads it.
     */
    private ActivityController<ActivationBankActivity> mController;
    private ActivationBankActivity mActivity;

    @Test
    public void bankWithoutLoginGoesByHandToAnUnverifiedAccountAndThePasswordStep() throws Exception {
        StandInServer.User user = TestUsers.registered();
        ListView banks = startAndListBanks();
        List<String> names = new ArrayList<String>();
        // Each row is built fresh with a null convertView, so the names come straight from the
        // adapter, in adapter order, which must match the expected list exactly.
        for (int i = 0; i < banks.getAdapter().getCount(); i++) {
            View row = banks.getAdapter().getView(i, null, banks);
            names.add(((TextView) row.findViewById(R.id.itemTextView)).getText().toString());
        }
        assertEquals(List.of("Bank of America", "Wells Fargo", "Citibank", "Chase"), names);

        tapBank(banks, "Citibank");
        // Next on the chosen bank's screen is expected to start the camera screen; Robolectric
        // starts nothing by itself, so the test builds that activity from the recorded intent.
        top().getView().findViewById(R.id.nextButton).performClick();
        Intent camera = shadowOf(mActivity).getNextStartedActivity();
        CameraActivity cameraActivity = Robolectric.buildActivity(CameraActivity.class, camera).setup().get();
        // Tapping editImageView must finish the camera screen; its result code and intent are then
        // handed back to the bank activity through receiveResult, as a real return would.
        cameraActivity.findViewById(R.id.editImageView).performClick();
        assertTrue(cameraActivity.isFinishing());
        shadowOf(mActivity).receiveResult(camera, shadowOf(cameraActivity).getResultCode(),
                shadowOf(cameraActivity).getResultIntent());
        // executePendingTransactions applies queued fragment commits now, so top() returns the new
        // step; the helpers do this after every tap that changes step.
        mActivity.getFragmentManager().executePendingTransactions();

        EditText routing = top().getView().findViewById(R.id.routingEditText);
        top().getView().findViewById(R.id.nextButton).performClick();
        // Next with an empty routing number stays on the same step and puts the error on the
        // field.
        assertEquals("Please enter your routing number", routing.getError().toString());
        routing.setText("021000089");
        top().getView().findViewById(R.id.nextButton).performClick();
        mActivity.getFragmentManager().executePendingTransactions();

        // Back from the account step: its frame has left the window and is no longer called.
        ResizeFrameLayout left = top().getView().findViewById(R.id.containerLayout);
        // A one-element array serves as the counter because the lambda may only capture
        // effectively final locals.
        int[] calls = {0};
        left.setOnSizeChangedListener((w, h, oldw, oldh) -> calls[0]++);
        mActivity.onBackPressed();
        mActivity.getFragmentManager().executePendingTransactions();
        // These measure and pre-draw calls give the frame of the step just left a chance to report
        // a size change; the count must stay 0.
        left.measure(View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
        mActivity.getWindow().getDecorView().getViewTreeObserver().dispatchOnPreDraw();
        assertEquals(0, calls[0]);
        // Next on the routing step, which kept its number, moves forward to the account step
        // again.
        top().getView().findViewById(R.id.nextButton).performClick();
        mActivity.getFragmentManager().executePendingTransactions();
        // Recreated (as on a rotation) at the account step: the step and the routing number stay.
        mController.recreate();
        mActivity = mController.get();
        // The recreated activity restores its fragments, so pending transactions are run before
        // top() is read.
        mActivity.getFragmentManager().executePendingTransactions();
        ((EditText) top().getView().findViewById(R.id.accountEditText)).setText("12345678");
        top().getView().findViewById(R.id.nextButton).performClick();
        mActivity.getFragmentManager().executePendingTransactions();

        View confirmation = top().getView();
        assertEquals("021000089", ((TextView) confirmation.findViewById(R.id.routingTextView)).getText().toString());
        // The micro-payment note is shown for an account added by hand; addOnConfirmationScreen
        // expects it hidden after a bank sign-in.
        assertEquals(View.VISIBLE, confirmation.findViewById(R.id.microPaymentTextView).getVisibility());
        // Add without the agreement ticked must show no dialog and create no server account.
        confirmation.findViewById(R.id.addButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(user.accounts.isEmpty());

        ((CheckBox) confirmation.findViewById(R.id.userAgreementCheckBox)).setChecked(true);
        confirmation.findViewById(R.id.addButton).performClick();
        waitFor("the account", () -> !user.accounts.isEmpty());
        assertEquals("unverified", user.accounts.get(0).state);
        // The server creates two micro-deposits for an account added by hand.
        assertEquals(2, server.deposits(user.accounts.get(0).id).size());
        assertPasswordStepOpens(BankAccount.State.Unverified);
    }

    @Test
    public void signingInToChaseSelectsAnAccountAndAddsItVerified() throws Exception {
        StandInServer.User user = TestUsers.registered();
        WebView webView = signInTo("Chase");
        // Once the Chase page has finished, the activity loads a javascript: URL defining
        // window.kash with a retrieveInfo function.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:window.kash={retrieveInfo:"));

        // The accountSelect JSON fills listView with each account's display_name; the id is what
        // the next call sends.
        page(webView, "accountSelect", "{\"accounts\":[{\"id\":\"chk\",\"display_name\":\"Total Checking ...4321\"}]}");
        ListView accounts = top().getView().findViewById(R.id.listView);
        assertEquals(View.VISIBLE, top().getView().findViewById(R.id.selectionLayout).getVisibility());
        assertEquals("Total Checking ...4321", accounts.getAdapter().getItem(0));
        accounts.performItemClick(null, 0, 0);
        // Tapping row 0 calls retrieveInfo with that account's id, chk, through another
        // javascript: URL.
        assertEquals("javascript:window.kash.retrieveInfo('chk')", shadowOf(webView).getLastLoadedUrl());

        page(webView, "accountInfo", "{\"routing_number\":\"021000021\",\"account_number\":\"7770004321\"}");
        addOnConfirmationScreen("021000021", "7770004321");
        waitFor("the account", () -> !user.accounts.isEmpty());
        assertEquals("verified", user.accounts.get(0).state);
        assertPasswordStepOpens(BankAccount.State.Verified);
    }

    @Test
    public void wellsFargoStatementPdfGivesTheNumbers() throws Exception {
        StandInServer.User user = TestUsers.registered();
        WebView webView = signInTo("Wells Fargo");
        // For Wells Fargo the injected script navigates to a parsePDF command instead of defining
        // retrieveInfo.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:location.href='kash://bank/cmd/parsePDF/"));

        // The statement address is on the test server and carries the routing and account numbers
        // as query parameters, which the confirmation screen is expected to show.
        String statement = server.baseUrl() + "/bank/wellsfargo/statement.pdf?routing=121042882&account=5550001234";
        page(webView, "parsePDF", "{\"address\":\"" + statement + "\",\"page\":1}");
        // The confirmation screen appears only after a wait, so the numbers from the statement
        // arrive asynchronously.
        waitFor("the confirmation screen", () -> top().getView().findViewById(R.id.addButton) != null);
        addOnConfirmationScreen("121042882", "5550001234");
        waitFor("the account", () -> !user.accounts.isEmpty());
        assertEquals("verified", user.accounts.get(0).state);
    }

    @Test
    public void pageAlertThenGoBackLeavesTheSignInOnlyAfterOk() throws Exception {
        TestUsers.registered();
        WebView webView = signInTo("Chase");
        page(webView, "alert", "{\"title\":\"Sign-in failed\",\"message\":\"Wrong password\"}");
        assertEquals("Wrong password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // goBack is sent while the page's alert is still open.
        page(webView, "goBack", null);
        mActivity.getFragmentManager().executePendingTransactions();
        // Three back-stack entries show that goBack has not yet left the sign-in step.
        assertEquals(3, mActivity.getFragmentManager().getBackStackEntryCount());

        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        mActivity.getFragmentManager().executePendingTransactions();
        // Only after OK and an idle main looper is one entry popped, leaving two.
        assertEquals(2, mActivity.getFragmentManager().getBackStackEntryCount());
    }

    private ListView startAndListBanks() throws Exception {
        mController = Robolectric.buildActivity(ActivationBankActivity.class).setup();
        mActivity = mController.get();
        ListView banks = mActivity.findViewById(R.id.bankListView);
        // The adapter is set asynchronously, so the wait needs both a non-null adapter and all
        // four rows.
        waitFor("the banks", () -> banks.getAdapter() != null && banks.getAdapter().getCount() == 4);
        return banks;
    }

    private void tapBank(ListView banks, String name) {
        for (int i = 0; i < banks.getAdapter().getCount(); i++) {
            // Every row whose text matches is clicked, not only the first, so the bank names must
            // be distinct.
            if (banks.getAdapter().getView(i, null, banks).<TextView>findViewById(R.id.itemTextView).getText().toString().equals(name)) {
                banks.performItemClick(null, i, i);
            }
        }
        mActivity.getFragmentManager().executePendingTransactions();
    }

    /** Bank list → the bank → "sign in" → the login page loaded, then finished loading. */
    private WebView signInTo(String bank) throws Exception {
        tapBank(startAndListBanks(), bank);
        top().getView().findViewById(R.id.websiteButton).performClick();
        mActivity.getFragmentManager().executePendingTransactions();
        WebView webView = top().getView().findViewById(R.id.webView);
        String url = shadowOf(webView).getLastLoadedUrl();
        // The login URL is the base URL, then /bank/, then the name lowercased with its spaces
        // removed; Wells Fargo gives /bank/wellsfargo/login.
        assertEquals(server.baseUrl() + "/bank/" + bank.toLowerCase().replace(" ", "") + "/login", url);
        // Robolectric's WebView loads no page, so onPageFinished is called by hand; the web view
        // must be visible after it.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        assertEquals(View.VISIBLE, webView.getVisibility());
        return webView;
    }

    /** What the page's script does: navigate to a kash: command URL. */
    private void page(WebView webView, String command, String data) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String url = "kash://bank/cmd/" + command + (data == null ? "" : "/data/" + Uri.encode(data));
        // Each command must be taken over by the app (true), not handed to the web view.
        assertTrue(client.shouldOverrideUrlLoading(webView, url));
        mActivity.getFragmentManager().executePendingTransactions();
    }

    private void addOnConfirmationScreen(String routing, String account) {
        View confirmation = top().getView();
        assertEquals(routing, ((TextView) confirmation.findViewById(R.id.routingTextView)).getText().toString());
        assertEquals(account, ((TextView) confirmation.findViewById(R.id.accountTextView)).getText().toString());
        assertEquals(View.GONE, confirmation.findViewById(R.id.microPaymentTextView).getVisibility());
        ((CheckBox) confirmation.findViewById(R.id.userAgreementCheckBox)).setChecked(true);
        confirmation.findViewById(R.id.addButton).performClick();
    }

    private void assertPasswordStepOpens(BankAccount.State bankState) throws Exception {
        // After three seconds of main-looper time exactly one activity must have been started, the
        // password step, and none after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(ActivationPasswordActivity.class.getName(), next.getComponent().getClassName());
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        assertEquals(Settings.KashState.BankAccountAdded, settings().getKashState());
        assertEquals(bankState, settings().getBankState());
    }

    private Fragment top() {
        // The fragment currently in contentLayout, or null before any step has been added.
        return mActivity.getFragmentManager().findFragmentById(R.id.contentLayout);
    }
}
