/*
 * Bound Android service that, on request, fetches the user's bank accounts or balances from
 * KashApi, writes the results into Settings and announces each outcome with a broadcast intent.
 * Requests are served only while a client is bound, because onBind and onUnbind toggle the active
 * flag that both update methods check. Each request kind has its own in-progress flag, and while
 * it is set, repeat requests are dropped; every path of the response handler clears it. Each call
 * sends the user id and shared secret from Settings.
 */
package com.sydera.kash_android.system;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.sydera.api.crashlytics.CrashlyticsWrapper;
import com.sydera.api.kash.ApiResponseHandler;
import com.sydera.api.kash.ICaller;
import com.sydera.api.kash.InnerApiResponseHandler;
import com.sydera.api.kash.KashApi;
import com.sydera.kash_android.model.BankAccount;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service to monitor User profile.
 *
 */
public class UserWatcherService extends Service implements ICaller {

    /**
     * Action strings for the broadcasts sent through broadcast(); receivers filter on these.
     */
    public static String BALANCES_UPDATED = "com.sydera.kash_android.system.UserWatcherService.BALANCE_UPDATED";
    public static String BANK_ACCOUNT_UPDATED = "com.sydera.kash_android.system.UserWatcherService.BANK_ACCOUNT_UPDATED";
    public static String BANK_ACCOUNT_CLEARED = "com.sydera.kash_android.system.UserWatcherService.BANK_ACCOUNT_CLEARED";
    private Settings mSettings;
    /**
     * Set by onBind and cleared by onUnbind; exposed through the ICaller method active(), and the
     * service passes itself to each ApiResponseHandler.
     */
    private boolean mActive = false;
    /**
     * While a flag is set, further requests of that kind are ignored. It is set just before the
     * API call and cleared in every success and failure path.
     */
    private boolean mUserBalancesUpdateInProgress = false;
    private boolean mUserBankAccountUpdateInProgress = false;

    private final IBinder mBinder = new UserWatcherServiceBinder();
    /**
     * Clients get the service instance through this binder to call the request methods directly.
     */
    public class UserWatcherServiceBinder extends Binder {
        public UserWatcherService getService() {
            return UserWatcherService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Cached once at creation and used for the credentials of every call.
        this.mSettings = KashApplication.getSettings();
    }

    @Override
    public IBinder onBind(Intent intent) {
        this.mActive = true;
        return this.mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        this.mActive = false;
        return super.onUnbind(intent);
    }

    @Override
    public boolean active() {
        return this.mActive;
    }

    //public methods:
    public void requestUserBalancesUpdate() {
        if (!this.mUserBalancesUpdateInProgress) {
            updateUserBalances();
        }
    }

    public void requestUserBankAccountUpdate() {
        // Drops the request when an accounts call is already outstanding; the request is not
        // queued.
        if (!this.mUserBankAccountUpdateInProgress) {
            updateUserBankAccount();
        }
    }

    //Private methods:
    private void updateUserBankAccount() {
        // With no bound client, returns without calling the API and leaves the in-progress flag
        // unset.
        if (this.mActive) {
            this.mUserBankAccountUpdateInProgress = true;
            KashApi.getApi().getAccounts(this.mSettings.getUserId(), this.mSettings.getSharedSecret(), new ApiResponseHandler
                    (this, new InnerApiResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            try {
                                // Settings changes only when the key is present; a missing key is
                                // logged and Settings is left untouched.
                                if(response.has("accounts")) {
                                    JSONArray accounts = response.getJSONArray("accounts");
                                    ArrayList<BankAccount> bankAccounts = new ArrayList<>();
                                    for(int i =0; i < accounts.length(); i++){
                                        JSONObject account = accounts.getJSONObject(i);
                                        String verificationState = account.getString("verification_state");
                                        String type = account.getString("type");
                                        String id = account.getString("id");
                                        // getString throws JSONException if any of the four keys
                                        // is missing, which abandons the whole list, so no account
                                        // from that response is saved.
                                        String name = account.getString("name");

                                        BankAccount newAccount = new BankAccount(id, name, verificationState, type);
                                        bankAccounts.add(newAccount);
                                    }
                                    if (bankAccounts.size() > 0) {
                                        // Only the first account reaches Settings; with two
                                        // accounts, the second is parsed and then discarded.
                                        BankAccount ba = bankAccounts.get(0); //use the first account

                                        SettingsWrapper.updateBankAccount(ba.getId(), ba.getName(), ba.getState());
                                        broadcastUserBankAccountUpdated();
                                    } else {
                                        // An empty array means no bank, so name and state are
                                        // cleared and listeners get the cleared broadcast instead
                                        // of the updated one.
                                        SettingsWrapper.clearAccount();
                                        broadcastUserBankAccountCleared();
                                    }
                                } else {
                                    CrashlyticsWrapper.logException("Failed to find 'accounts' in JSON response for getAccounts()", new Exception());
                                }
                            } catch (JSONException e) {
                                CrashlyticsWrapper.logException("Failed to parse JSON response for getAccounts()", e);
                                e.printStackTrace();
                            } finally {
                                // The finally block clears the flag even after a JSONException, so
                                // a malformed response does not block later requests.
                                mUserBankAccountUpdateInProgress = false;
                            }
                        }

                        @Override
                        public void onFailure(Throwable e, JSONObject errorResponse) {
                            CrashlyticsWrapper.logException("[API Web call failure] getAccounts()", errorResponse, e);
                            e.printStackTrace();
                            // Each failure variant clears the flag as well, or the next request
                            // would be ignored.
                            mUserBankAccountUpdateInProgress = false;
                        }

                        @Override
                        public void onFailure(Throwable e, String errorResponse) {
                            CrashlyticsWrapper.logException("[API Web call failure] getAccounts(): " + errorResponse, e);
                            e.printStackTrace();
                            mUserBankAccountUpdateInProgress = false;
                        }

                        @Override
                        public void onFailure(Throwable e) {
                            CrashlyticsWrapper.logException("[API Web call failure] getAccounts()", e);
                            e.printStackTrace();
                            mUserBankAccountUpdateInProgress = false;
                        }

                    }));
        }
    }

    private void updateUserBalances() {
        if (this.mActive) {
            this.mUserBalancesUpdateInProgress = true;
            KashApi.getApi().getUser(this.mSettings.getUserId(), this.mSettings.getSharedSecret(), new ApiResponseHandler
                    (this, new InnerApiResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            try {
                                Settings localSettings = KashApplication.getSettings();
                                // All three keys must be present; if any is missing, the limit,
                                // the spent amount and the balance keep their old values.
                                if (response.has("uninvoiced_amount") && response.has("daily_limit") && response.has("kash_balance")) {
                                    double uninvoicedAmount = response.getDouble("uninvoiced_amount");
                                    double dailyLimit = response.getDouble("daily_limit");
                                    String balance = response.getString("kash_balance");
                                    // The doubles are narrowed to float to match Settings, while
                                    // the balance stays as the server's text.
                                    localSettings.setMoneyLimit((float) dailyLimit);
                                    localSettings.setMoneySpent((float) uninvoicedAmount);
                                    localSettings.setKashBalance(balance);
                                } else {
                                    CrashlyticsWrapper.logException("Failed to find 'uninvoiced_amount' and/or 'daily_limit' in JSON response for getUser()", new Exception());
                                }

                                if (response.has("points")) {
                                    long points = response.getLong("points");
                                    localSettings.setCurrentPoints(points);
                                } else {
                                    CrashlyticsWrapper.logException("Failed to find 'points' in JSON response for getUser()", new Exception());
                                }
                                
                                if (response.has("enter_referral_code_link")) {
                                	localSettings.setEnterReferralCodeLink(response.getString("enter_referral_code_link"));
                                } else {
                                	// A missing link is stored as null, so a link from an earlier
                                	// response is not kept.
                                	localSettings.setEnterReferralCodeLink(null);
                                }
                                
                                // Sent even when the limit keys or points were missing; only a
                                // JSONException skips it.
                                broadcastUserBalancesUpdated();
                            } catch (JSONException e) {
                                CrashlyticsWrapper.logException("Failed to parse JSON response for getUser()", e);
                                e.printStackTrace();
                            } finally {
                                mUserBalancesUpdateInProgress = false;
                            }
                        }

                        @Override
                        public void onFailure(Throwable e, JSONObject errorResponse) {
                            CrashlyticsWrapper.logException("[API Web call failure] getUser()", errorResponse, e);
                            e.printStackTrace();
                            mUserBalancesUpdateInProgress = false;
                        }

                        @Override
                        public void onFailure(Throwable e, String errorResponse) {
                            CrashlyticsWrapper.logException("[API Web call failure] getUser(): " + errorResponse, e);
                            e.printStackTrace();
                            mUserBalancesUpdateInProgress = false;
                        }

                        @Override
                        public void onFailure(Throwable e) {
                            CrashlyticsWrapper.logException("[API Web call failure] getUser()", e);
                            e.printStackTrace();
                            mUserBalancesUpdateInProgress = false;
                        }

                    }));
        }
    }

    private void broadcastUserBalancesUpdated() {
        broadcast(BALANCES_UPDATED);
    }
    
    private void broadcastUserBankAccountUpdated() {
        broadcast(BANK_ACCOUNT_UPDATED);
    }

    private void broadcastUserBankAccountCleared() {
        broadcast(BANK_ACCOUNT_CLEARED);
    }

    private void broadcast(String name) {
        // Carries only an action and no extras; the new values are already in Settings when it is
        // sent.
        Intent i = new Intent();
        i.setAction(name);
        sendBroadcast(i);
    }

}
