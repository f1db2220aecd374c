/*
 * Hosts a bank's login page in a WebView, runs per-bank JavaScript on matching pages, and gets the
 * routing and account numbers back through a custom URL bridge. onCreateView reads the
 * SupportedBank argument, sets up the WebView and starts loading the bank's URL.
 * BankLoginWebViewClient then runs injections in onPageFinished and turns navigations to URLs
 * starting with "kash" into commands in shouldOverrideUrlLoading. Those commands switch between
 * the web page, a loading layout and an account list, ask the page for a chosen account's details,
 * or download a PDF statement and search its text. Results and the request to leave go to the host
 * activity through IBankLogin, which onAttach requires the activity to implement.
 */
package com.sydera.kash_android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.SimpleTextExtractionStrategy;
import com.itextpdf.text.pdf.parser.TextExtractionStrategy;
import com.sydera.api.crashlytics.CrashlyticsWrapper;
import com.sydera.api.mixpanel.MixpanelUtils;
import com.sydera.kash_android.model.Injection;
import com.sydera.kash_android.model.SupportedBank;
import com.sydera.kash_android.system.DownloadTask;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BankLoginFragment extends Fragment {
    private static final String TAG = "BankLoginFragment";

    /**
     * Host activity, cast in onAttach; every callback still checks it for null before calling it.
     */
    private IBankLogin mInterface;
    /**
     * Start URL of the selected bank, loaded once at the end of onCreateView.
     */
    private String mUrl;
    private WebView mWebView;
    private WebChromeClient mWebChromeClient;
    private BankLoginWebViewClient mWebViewClient;
    /**
     * Each bridge command sets mWebView, mLoadingLayout and mSelectionLayout together, so one of
     * the three is shown while the others are hidden or gone.
     */
    private RelativeLayout mLoadingLayout;
    private LinearLayout mSelectionLayout;
    private ListView mListView;
    /**
     * Pattern and script pairs from the selected bank; onPageFinished runs the script of every
     * entry whose pattern matches the whole finished URL.
     */
    private List<Injection> mInjections;
    /**
     * True from just before an 'alert' dialog is shown until it is dismissed; the 'goBack' command
     * reads it to decide whether leaving must wait.
     */
    private boolean mAlertDialogShowing;
    /**
     * Set by 'goBack' while an alert is up; the alert's OK button then clears it and calls onBack.
     */
    private boolean mAlertDialogDismissesActivity;
    /**
     * Accounts from the latest 'accountSelect' command; list positions index straight into it, so
     * it has to stay in step with the adapter built from it.
     */
    private JSONArray mBankAccounts;

    private SupportedBank mSelectedBank;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching; the Fragment framework adds the returned root to container
        // itself.
        View rootView = inflater.inflate(R.layout.fragment_bank_login, container, false);

        mWebChromeClient = new WebChromeClient();
        // Built here, after onAttach has run, so the client's constructor captures the attached
        // activity for its adapters and downloads.
        mWebViewClient = new BankLoginWebViewClient(this);

        mWebView = (WebView) rootView.findViewById(R.id.webView);
        mWebView.setWebChromeClient(mWebChromeClient);
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // The page stays hidden behind the loading layout until onPageFinished or a 'showWebView'
        // command reveals it.
        mWebView.setVisibility(View.INVISIBLE);

        mLoadingLayout = (RelativeLayout) rootView.findViewById(R.id.loadingLayout);
        mLoadingLayout.setVisibility(View.VISIBLE);

        mSelectionLayout = (LinearLayout) rootView.findViewById(R.id.selectionLayout);
        mSelectionLayout.setVisibility(View.INVISIBLE);
        mListView = (ListView) rootView.findViewById(R.id.listView);

        // getting the supported bank
        Bundle args = getArguments();
        // A 'bank' Parcelable argument is required; without it mSelectedBank is null and the next
        // line throws.
        mSelectedBank = args.getParcelable("bank");
        mUrl = mSelectedBank.getUrl();
        mInjections = mSelectedBank.getInjections();

        // Log console messages and report uncaught javascript errors.
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Installed after the earlier setWebChromeClient call, so this instance is the one the
        // WebView actually uses.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.v(TAG, cm.message() + " -- [" + cm.lineNumber() + ":" + cm.sourceId() + "]");

                // Only messages starting with 'Uncaught' are reported to the crash logger; all
                // other console output is just logged.
                if( cm != null && cm.message() != null && cm.message().startsWith("Uncaught") ) {
                    String message = cm.message();
                    int line = cm.lineNumber();
                    String logMessage = message + " -- [" + (cm.sourceId()==null?"unknown":cm.sourceId()) + ":" + line + "]";
                    CrashlyticsWrapper.logException(logMessage,
                            new RuntimeException("Javascript failed during webview execution"));
                }

                // Returning true tells the WebView the message has been handled here.
                return true;
            }

        });

        // Start the webview
        mWebView.loadUrl(mUrl);

        // Analytics
        trackViaBankLogin(mSelectedBank.getName());

        return rootView;
    }


    /**
     * Bridge between page and native code: page scripts navigate to a URL starting with 'kash',
     * and JsToNativeArgs reads a command and optional JSON data from its path segments.
     */
    private class BankLoginWebViewClient extends WebViewClient {
        private static final String WELLS_FARGO_ROUTING_NUMBER = "Routing Number (RTN):";
        private static final String WELLS_FARGO_ACCOUNT_NUMBER = "Account number:";
        BankLoginFragment mFragment;
        /**
         * Used as the Context for the account list adapter and the PDF download task.
         */
        Activity mActivity;
        BankLoginWebViewClient(BankLoginFragment fragment) {
            mFragment = fragment;
            mActivity = fragment.getActivity();
        }

        /**
         * Returns true for any 'kash' URL so the WebView never tries to load it, and false for
         * every other URL so normal pages load.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            boolean handled = false;
            if( url.startsWith("kash") ) {
                Uri uri = Uri.parse(url);
                List<String> args = uri.getPathSegments();
                JsToNativeArgs jsArgs = new JsToNativeArgs(args);

                // A bridge URL without a command is still consumed, with no effect.
                if( jsArgs.getCommand() == null ) return true;

                String command = jsArgs.getCommand();
                Log.v(TAG, "Command:" + command);

                if( command.equals("hide") ) {
                    mWebView.setVisibility(View.INVISIBLE);
                    mLoadingLayout.setVisibility(View.VISIBLE);
                    mSelectionLayout.setVisibility(View.INVISIBLE);
                } else if ( command.equals("accountSelect") ) {
                    // Show the user the account selection list.

                    JSONObject obj = jsArgs.getData();
                    // Missing data ends handling but the URL still counts as handled.
                    if( obj == null ) return true;

                    if( obj.has("accounts") ){
                        try {
                            trackShowAccountSelection();

                            mBankAccounts = obj.getJSONArray("accounts");
                            // An empty account array changes no view and installs no click
                            // listener.
                            if( mBankAccounts.length() > 0 ) {
                                ArrayList<String> accountStrings = new ArrayList<String>();
                                for(int i = 0; i < mBankAccounts.length(); i++) {
                                    JSONObject o = mBankAccounts.getJSONObject(i);
                                    // Each account must carry display_name here and id at click
                                    // time; a missing display_name throws and no list is shown at
                                    // all.
                                    String displayName = o.getString("display_name");
                                    accountStrings.add(displayName);
                                }
                                ArrayAdapter adapter = new ArrayAdapter(mActivity,
                                        android.R.layout.simple_list_item_1, accountStrings);
                                mListView.setAdapter(adapter);
                                // Swaps the page for the account list; the user now picks one
                                // account.
                                mWebView.setVisibility(View.INVISIBLE);
                                mLoadingLayout.setVisibility(View.INVISIBLE);
                                mSelectionLayout.setVisibility(View.VISIBLE);

                                // Set up the listener
                                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        try {
                                            trackSelectAccount();

                                            JSONObject o = mBankAccounts.getJSONObject(position);
                                            String accountId = o.getString("id");

                                            // Ask the page's javascript to retrieve the info for
                                            // the selected account.
                                            String retrieveCommand =
                                                    String.format("javascript:window.kash.retrieveInfo('%s')", accountId);
                                            // The loading layout is shown while the page script
                                            // fetches the account's details.
                                            mWebView.loadUrl(retrieveCommand);

                                            mWebView.setVisibility(View.INVISIBLE);
                                            mLoadingLayout.setVisibility(View.VISIBLE);
                                            mSelectionLayout.setVisibility(View.INVISIBLE);

                                        } catch (JSONException e) {
                                            CrashlyticsWrapper.logException("Failed to parse parameters for 'accountSelect'", e);
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            CrashlyticsWrapper.logException("Failed to parse parameters for 'accountSelect'", e);
                            e.printStackTrace();
                        }
                    }
                } else if (command.equals("accountInfo")) {
                    // The page's javascript reports the routing and account numbers.
                    JSONObject obj = jsArgs.getData();
                    if( obj == null ) return true;

                    try {
                        // Both fields are required; if either is absent the catch below logs it
                        // and the host is not called.
                        String routingNumber = obj.getString("routing_number");
                        String accountNumber = obj.getString("account_number");

                        // Analytics
                        trackCompletion();

                        // instantlyVerify is always true here and on the PDF path.
                        if (mInterface != null) mInterface.onBankInfo(routingNumber, accountNumber, true);
                    } catch (JSONException e) {
                        CrashlyticsWrapper.logException("Failed to parse parameters for 'accountInfo'", e);
                        e.printStackTrace();
                    }
                } else if (command.equals("parsePDF")) {
                    JSONObject obj = jsArgs.getData();
                    if( obj == null) return true;
                    try {
                        String address = obj.getString("address");
                        // Page number of the statement to parse, counted from 1 as iText does.
                        final int page = obj.getInt("page");

                        Calendar c = Calendar.getInstance();
                        Uri src = Uri.parse(address);
                        String originServer = src.getScheme() + "://" + src.getHost();
                        String cookies = CookieManager.getInstance().getCookie(originServer);

                        // The local file name is the current time in milliseconds plus .pdf, e.g.
                        // a time of 123456 gives 123456.pdf.
                        DownloadTask task = new DownloadTask(mActivity,
                                cookies,
                                Long.toString(c.getTimeInMillis()) + ".pdf" ) {
                            // Runs once the download has produced a local file: parse the page,
                            // delete the file, search the text, then report to the host.
                            @Override
                            public void onComplete(String path) {
                                // Analytics
                                trackDownloadPDF();

                                // Found the requested PDF. Need to parse it.
                                try {
                                    String text = parsePdf(path, page);
                                    // Null covers both a page number beyond the page count and a
                                    // file that could not be read.
                                    if( text == null ) {
                                        // Analytics
                                        trackPDFParserFail();

                                        // Thrown only to reach the catch at the end of this
                                        // callback, which logs it; the host gets no call on this
                                        // path.
                                        throw new RuntimeException("Unable to parse PDF file: " + path);
                                    }

                                    // Analytics
                                    trackPDFParserSuccess();

                                    // Parsed PDF. Delete it since it is no longer needed.
                                    File file = new File(path);
                                    // Deleted before the number search, so the file is removed
                                    // whether or not both numbers are found.
                                    file.delete();


                                    // Look for the account and routing numbers in the text.
                                    Map<String,String> parts = findAccount(text);
                                    if( parts == null ) {
                                        throw new RuntimeException("Failed to find account and " +
                                                "routing information from parsed PDF: " + path);
                                    }

                                    // Keys are the ones findAccount puts into its map.
                                    String routingNumber = parts.get("routing_number");
                                    String accountNumber = parts.get("account_number");

                                    // Return this to the interface
                                    if (mInterface != null) mInterface.onBankInfo(routingNumber, accountNumber, true);

                                } catch(Exception e ) {
                                    // Every exception in this callback ends here; it is logged and
                                    // nothing else happens.
                                    CrashlyticsWrapper.logException("Failed to process downloaded PDF", e);
                                    e.printStackTrace();
                                }
                            }
                            @Override
                            public void onFailure(Throwable e) {
                                // Analytics
                                trackDownloadPDFFail();

                                CrashlyticsWrapper.logException("Failed to download PDF", e);
                                e.printStackTrace();
                            }
                        };
                        // Starts the download in the background; the views below switch to loading
                        // right away, before it completes.
                        task.execute(address);

                        // Show the progress bar
                        mWebView.setVisibility(View.GONE);
                        mLoadingLayout.setVisibility(View.VISIBLE);
                        mSelectionLayout.setVisibility(View.INVISIBLE);

                    } catch(JSONException e) {
                        CrashlyticsWrapper.logException("Failed to parse parameters for 'parsePDF'", e);
                        e.printStackTrace();
                    }
                } else if (command.equals("progressUpdate")) {
                    JSONObject obj = jsArgs.getData();
                    if( obj == null) return true;
                    try {
                        // The text is only logged; no view shows it.
                        String text = obj.getString("text");
                        Log.v(TAG, "Update progress: " + text);
                    } catch(JSONException e) {
                        CrashlyticsWrapper.logException("Failed to parse parameters for 'progressUpdate'", e);
                        e.printStackTrace();
                    }

                } else if (command.equals("showWebView")) {
                    // Shows the page and takes the other two views out of the layout (GONE) rather
                    // than just hiding them.
                    mWebView.setVisibility(View.VISIBLE);
                    mLoadingLayout.setVisibility(View.GONE);
                    mSelectionLayout.setVisibility(View.GONE);
                } else if (command.equals("alert")) {
                    JSONObject obj = jsArgs.getData();
                    if( obj == null) return true;

                    try {
                        String title = obj.getString("title");
                        String message = obj.getString("message");

                        // Analytics
                        trackError(message);

                        // Built on the fragment's current activity, not the mActivity captured by
                        // the client.
                        AlertDialog alertDialog = new AlertDialog.Builder(
                                BankLoginFragment.this.getActivity()).create();
                        // Setting Dialog Title
                        alertDialog.setTitle(title);
                        // Setting Dialog Message
                        alertDialog.setMessage(message);
                        // Setting OK Button
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only a 'goBack' that came while this dialog was up makes
                                        // OK leave the screen; the flag is cleared first so onBack
                                        // runs once.
                                        if (mAlertDialogDismissesActivity) {
                                            mAlertDialogDismissesActivity = false;
                                            if (mInterface != null) mInterface.onBack();
                                        }
                                    }
                                });

                        // Set up a handler for dialogDismiss so that we can make sure that we should police when
                        // the activity QUITS, waiting to do it until the user clicks ok on the alert. We'll set
                        // a bool right now to show that we're in-alert
                        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                // Cleared on every kind of dismissal, so a later 'goBack' leaves
                                // straight away.
                                mAlertDialogShowing = false;
                            }
                        });

                        // Set before show() so a 'goBack' arriving right after already sees the
                        // alert as showing.
                        mAlertDialogShowing = true;

                        // Showing Alert Message
                        alertDialog.show();
                    } catch (JSONException e) {
                        CrashlyticsWrapper.logException("Failed to parse parameters for 'alert'", e);
                        e.printStackTrace();
                    }
                } else if (command.equals("goBack")) {
                    // Did the user execute the goBack code before dismissing the alert errror box?
                    if (mAlertDialogShowing) {
                        // Leaving is deferred; the alert's OK button calls onBack instead.
                        mAlertDialogDismissesActivity = true;
                    } else {
                        if (mInterface != null) mInterface.onBack();
                    }
                }
                // Reached for every command, known or not, so all 'kash' URLs are consumed.
                handled = true;
            }
            return handled;
        }

        /**
         * Returns the text of one page using iText's simple extraction strategy, or null when the
         * page number is larger than the page count or the file cannot be read.
         */
        private String parsePdf(String filePath, int pageOfInterest) {
            PdfReader reader = null;
            try {
                reader = new PdfReader(filePath);
                PdfReaderContentParser parser = new PdfReaderContentParser(reader);
                int numberOfPages = reader.getNumberOfPages();

                // E.g. asking for page 3 of a 2-page file returns null before any parsing.
                if( pageOfInterest > numberOfPages ) return null;

                TextExtractionStrategy strategy;
                strategy = parser.processContent(pageOfInterest, new SimpleTextExtractionStrategy());
                return strategy.getResultantText();
            } catch (IOException e) {
                CrashlyticsWrapper.logException("Failed to find downloaded PDF: " + filePath, e);
                e.printStackTrace();
            } finally {
                // The reader is closed on every path, including the early null return.
                if( reader != null ) reader.close();
            }
            return null;
        }

        /**
         * Scans the text line by line for the two labels and returns the trimmed rest of each
         * labelled line; returns null unless both labels have been found.
         */
        private Map<String,String> findAccount(String text) {
            Map<String,String> returnValue = null;
            String accountNumber = null;
            String routingNumber = null;
            StringReader stringReader = new StringReader(text);
            LineNumberReader reader = new LineNumberReader(stringReader);
            try {
                while (true) {
                    String line = reader.readLine();
                    if (line == null) break;

                    // Look for account and routing numbers
                    int index = line.indexOf(WELLS_FARGO_ACCOUNT_NUMBER);
                    if (index >= 0) {
                        // E.g. the line 'Account number: 12345 ' gives 12345.
                        accountNumber = line.substring(index + WELLS_FARGO_ACCOUNT_NUMBER.length()).trim();
                    }
                    // Both labels are checked on every line, so one line can supply both values; a
                    // later match for one label overwrites the earlier one until the other
                    // appears.
                    index = line.indexOf(WELLS_FARGO_ROUTING_NUMBER);
                    if (index >= 0) {
                        routingNumber = line.substring(index + WELLS_FARGO_ROUTING_NUMBER.length()).trim();
                    }

                    // Stops at the first line by which both values have been seen.
                    if( accountNumber != null && routingNumber != null ) {
                        returnValue = new HashMap<String, String>();
                        returnValue.put("account_number", accountNumber);
                        returnValue.put("routing_number", routingNumber);
                        break;
                    }
                }
            } catch (IOException e) {
                CrashlyticsWrapper.logException("Failed to parse PDF contents", e);
                e.printStackTrace();
            } finally {
                // Closing the underlying StringReader is enough, as the LineNumberReader wraps
                // only it.
                stringReader.close();
            }

            return returnValue;
        }

        /**
         * Runs each matching injection after every finished load, then reveals the page.
         */
        public void onPageFinished(WebView view, String url) {
            for(int i = 0; i < mInjections.size(); i++) {
                Injection injection = mInjections.get(i);
                String patternString = injection.getPattern();
                String javaScript = injection.getJavascript();

                Pattern pattern = Pattern.compile(patternString);
                Matcher matcher = pattern.matcher(url);
                if (matcher.matches()) {

                    // Analytics
                    trackInjection(url);

                    // The script runs in the loaded page through a javascript: URL.
                    view.loadUrl("javascript:" + javaScript);
                };
            }
            // Reveals the page after every load, so a page with no matching injection is shown to
            // the user.
            mFragment.mWebView.setVisibility(View.VISIBLE);
            mFragment.mLoadingLayout.setVisibility(View.INVISIBLE);
            mSelectionLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mInterface = (IBankLogin) activity;
        } catch (ClassCastException e) {
            // Fails at attach time when the host activity does not implement IBankLogin.
            throw new ClassCastException(activity.toString() + " must implement BankLoginInterface");
        }
    }

    /**
     * Interface used to communicate with parent containing activity.
     */
    public interface IBankLogin {
        /**
         * Called with the account details retrieved from the user's bank.
         * @param routingNumber Routing number for the user's account.
         * @param accountNumber The user's account number at the bank.
         * @param instantlyVerify Whether the account counts as verified at once.
         */
        public void onBankInfo(String routingNumber, String accountNumber, boolean instantlyVerify);

        /**
         * Called when we are done with the BankLogin screen and would ideally go back.
         */
        public void onBack();
    }

    /*
      * @brief Track that the user initially got to the 'Connect your bank' screen.
     */
    private void trackViaBankLogin(String bankName) {
        // A failed put is only printed; the event is sent either way.
        JSONObject props = new JSONObject();
        try {
            props.put("bank_name", bankName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Records which bank's login page was opened.
        MixpanelUtils.getInstance(getActivity()).track("app-add-bank-via-login", props);
    }

    /*
    * @brief Track that the user completed the 'Connect your bank' form
    */
    private void trackCompletion() {
        MixpanelUtils.getInstance(getActivity()).track("app-add-bank-via-login-complete");
    }

    /*
    * @brief Track that the user has the account column shown to them.
    */
    private void trackShowAccountSelection() {
        MixpanelUtils.getInstance(getActivity()).track("app-add-bank-via-login-show-account-selection");
    }

    /*
    * @brief Track that the user selected an account from the column list.
    */
    private void trackSelectAccount() {
        MixpanelUtils.getInstance(getActivity()).track("app-add-bank-via-login-select-account");
    }

    /*
    * @brief Track that the PDF was parsed successfully.
    */
    private void trackPDFParserSuccess() {
        MixpanelUtils.getInstance(getActivity()).track("app-add-bank-via-login-pdf-parse-success");
    }

    /*
    * @brief Track that parsing the PDF failed.
    */
    private void trackPDFParserFail() {
        MixpanelUtils.getInstance(getActivity()).track("app-add-bank-via-login-pdf-parse-fail");
    }

    /*
    * @brief Track that the PDF was successfully downloaded.
    */
    private void trackDownloadPDF() {
        MixpanelUtils.getInstance(getActivity()).track("app-add-bank-via-login-download-pdf");
    }

    /*
    * @brief Track that the PDF failed downloading.
    */
    private void trackDownloadPDFFail() {
        MixpanelUtils.getInstance(getActivity()).track("app-add-bank-via-login-download-pdf-fail");
    }

    /*
    * @brief Track that a javascript injection occurred.
    */
    private void trackInjection(String url) {
        // Records each URL that received an injection.
        JSONObject props = new JSONObject();
        try {
            props.put("url", url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MixpanelUtils.getInstance(getActivity()).track("app-add-bank-via-login-inject", props);
    }

    /*
    * @brief Track that an alert error occurred.
    */
    private void trackError(String message) {
        // Records the message of each 'alert' shown.
        JSONObject props = new JSONObject();
        try {
            props.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MixpanelUtils.getInstance(getActivity()).track("app-add-bank-via-login-error", props);
    }



}
