package com.sydera.kash_android;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The web action page: it loads for the stored user, and its kash: commands (played here
 * through the page's WebViewClient, as WebView runs no pages under Robolectric) act.
 */
public class WebActionActivityTest extends AppTestBase {

    @Test
    public void loadsThePageForTheUserAndActsOnItsCommands() {
        settings().setUserId("5f2e0c9a11b3");
        WebActionActivity activity = Robolectric.buildActivity(WebActionActivity.class).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("?user_id=5f2e0c9a11b3"));
        WebViewClient page = shadowOf(webView).getWebViewClient();

        // false means the web view loads the link itself; true means the app handled the URL as a
        // command.
        assertFalse(page.shouldOverrideUrlLoading(webView, "https://www.cardpay.example/wheel"));
        assertTrue(page.shouldOverrideUrlLoading(webView, "kash://page/cmd/showWebView"));
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());

        page.shouldOverrideUrlLoading(webView, "kash://page/cmd/showProfile");
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ManageActivity.class.getName(), profile.getComponent().getClassName());
        // Flags are compared exactly, so CLEAR_TOP must be the only flag set on the profile
        // intent.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, profile.getFlags());
        page.shouldOverrideUrlLoading(webView, "kash://page/cmd/addBankAccount");
        Intent addBank = shadowOf(activity).getNextStartedActivity();
        assertEquals(ManageActivity.class.getName(), addBank.getComponent().getClassName());
        // The add-bank command reuses ManageActivity and tells it apart only by the
        // add_account_flow extra.
        assertTrue(addBank.getBooleanExtra("add_account_flow", false));

        // The alert's JSON is URI-encoded into the segment after /data/ so its quotes, spaces and
        // the dollar sign survive in the URL; only the message is checked.
        page.shouldOverrideUrlLoading(webView, "kash://page/cmd/alert/data/" + Uri.encode("{\"title\":\"You won\",\"message\":\"$5 of credit\"}"));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("$5 of credit", shadowOf(alert).getMessage().toString());
        page.shouldOverrideUrlLoading(webView, "kash://page/cmd/close");
        // close while the alert is showing must not finish the activity yet.
        assertFalse(activity.isFinishing());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The finish runs from work queued by the OK click, so the main looper is idled before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
