/*
 * Hosts a JavaScript-enabled WebView that loads a per-user page and treats any navigation whose
 * URL starts with "kash" as a command from the page instead of a page load. onResume builds the
 * URL from the stored user id. The nested client turns the URL's path segments, through
 * JsToNativeArgs, into a command and optional JSON data. It then opens the manage screen, shows an
 * alert, finishes the activity or hides the progress bar. Two flags shared by the alert's dismiss
 * listener and the "close" command let a close wait until an open alert goes away.
 */
package com.sydera.kash_android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sydera.kash_android.system.KashApplication;
import com.sydera.kash_android.system.Settings;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WebActionActivity extends Activity {

    /**
     * The single %s takes the stored user id, so an id of 42 ends the URL with user_id=42.
     */
    private static String sUrlFormat = "https://payments.example/api/user/spinthewheelredirect?user_id=%s";

    private WebView mWebView;
    private WebActionWebViewClient mWebViewClient;
    /**
     * Stays visible over the page until the page sends the "showWebView" command.
     */
    private View mProgressBar;

    /**
     * Set just before an alert is shown and cleared by that alert's dismiss listener.
     */
    private boolean mAlertDialogShowing;
    /**
     * Records a "close" that arrived while an alert was open; the dismiss listener reads it and
     * resets it.
     */
    private boolean mAlertDialogDismissesActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_action);

        mWebViewClient = new WebActionWebViewClient(this);
        mProgressBar = findViewById(R.id.progressBar);
        mWebView = (WebView)findViewById(R.id.webView);
        mWebView.setWebViewClient(mWebViewClient);

        WebSettings settings = mWebView.getSettings();
        // The page runs scripts, but it reaches the app only through navigations that the client
        // below intercepts.
        settings.setJavaScriptEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Settings appSettings = KashApplication.getSettings();
        String url = String.format(sUrlFormat, appSettings.getUserId());
        // Runs on every resume, so coming back from ManageActivity reloads the page from the
        // start.
        mWebView.loadUrl(url);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.web_action, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here with no action taken.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private class WebActionWebViewClient extends WebViewClient {

        WebActionActivity mActivity;

        WebActionWebViewClient(WebActionActivity activity) {
            mActivity = activity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading the URL; false lets it load as a
            // normal page.
            boolean handled = false;

            if (url.startsWith("kash")) {
                // Any "kash" URL is marked handled before parsing, so a missing or unknown command
                // is swallowed and never loaded as a page.
                handled = true;

                Uri uri = Uri.parse(url);
                List<String> segments = uri.getPathSegments();
                JsToNativeArgs args = new JsToNativeArgs(segments);
                if (args.getCommand() != null) {
                    String command = args.getCommand();
                    if (command.equals("showProfile")) {
                        Intent intent = new Intent(WebActionActivity.this, ManageActivity.class);
                        // If a ManageActivity is already in the task, the activities above it are
                        // cleared instead of a second copy being stacked.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                    else if (command.equals("addBankAccount")) {
                        Intent intent = new Intent(WebActionActivity.this, ManageActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // The add_account_flow extra is the only difference from the showProfile
                        // branch.
                        intent.putExtra("add_account_flow", true);
                        startActivity(intent);
                    }
                    else if (command.equals("alert")) {
                        // With no data, nothing is shown.
                        JSONObject data = args.getData();
                        if (data != null) {
                            try {
                                // getString throws when either key is missing. The catch below
                                // then skips the alert, and mAlertDialogShowing stays unchanged
                                // because it is set only after both reads succeed.
                                String title = data.getString("title");
                                String message = data.getString("message");

                                AlertDialog alertDialog = new AlertDialog.Builder(WebActionActivity.this).create();
                                alertDialog.setTitle(title);
                                alertDialog.setMessage(message);
                                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK dismisses the dialog; the dismissal carries out a
                                        // held "close".
                                    }
                                });
                                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        mAlertDialogShowing = false;
                                        // A "close" that arrived while this dialog was open is
                                        // deferred to here, so the activity finishes only after
                                        // the user closes the alert, however it is closed.
                                        if (mAlertDialogDismissesActivity) {
                                            mAlertDialogDismissesActivity = false;
                                            finish();
                                        }
                                    }
                                });

                                // Set before show so that a "close" arriving while the alert is up
                                // is deferred.
                                mAlertDialogShowing = true;
                                alertDialog.show();
                            } catch (JSONException e) { }
                        }
                    }
                    else if (command.equals("close")) {
                        // If an alert is open, finishing now would drop the message the page just
                        // sent; the close is recorded and carried out when the alert closes instead.
                        if (mAlertDialogShowing) {
                            mAlertDialogDismissesActivity = true;
                        }
                        else {
                            finish();
                        }
                    }
                    else if (command.equals("showWebView")) {
                        // Only hides the bar; nothing in this class shows it again.
                        mProgressBar.setVisibility(View.GONE);
                    }
                }
            }

            return handled;
        }
    }
}
