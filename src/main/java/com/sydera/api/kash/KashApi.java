/*
 * Sends the app's REST calls to the service. Each public method builds a SortedRequestParams,
 * signs it through signParams with the shared secret and relative path, and sends it with GET,
 * POST or PUT on one shared AsyncHttpClient. signUp and validate are the only calls sent unsigned.
 * The get, post and put helpers start a request on the calling thread when that thread has a
 * Looper, and otherwise post it to a background HandlerThread created in the private constructor.
 * Replies go to the ApiResponseHandler's wrapped handler.
 */
package com.sydera.api.kash;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KashApi {

    /**
     * Static and shared by every request. The constructor, which getApi runs once, sets its
     * User-Agent.
     */
    private static AsyncHttpClient asyncClient = new AsyncHttpClient();
    private HandlerThread mHandlerThread;
    /**
     * Handler on mHandlerThread's Looper. get, post and put queue requests on it when the calling
     * thread has no Looper.
     */
    private Handler mHandler;

    /**
     * Falls back to defaultReason when the response is null, has no "error" key, or getString
     * throws. For example, {"error":"Invalid code"} gives "Invalid code", while {} gives the
     * default.
     */
    public String getErrorReason(JSONObject response, String defaultReason) {
    	String errorDetails = defaultReason;
        if (response != null && response.has("error")) {
            try {
				errorDetails = response.getString("error");
			} catch (JSONException je) {
				je.printStackTrace();
			}
        }
        return errorDetails;
    }

    /**
     * Sends only the phone, with no timestamp or signature, as validate below also does.
     */
    public void signUp(String phone, ApiResponseHandler responseHandler) {
        String relativeUrl = "/user";
        String absoluteUrl = getAbsoluteUrl(relativeUrl);

        // SortedRequestParams keeps insertion order, so both the signed text and the sent request
        // list the fields in the order of these puts.
        SortedRequestParams params = new SortedRequestParams();
        params.put("phone", phone);
        post(absoluteUrl, params, responseHandler);
    }


    /**
     * Posts phone and code together, unsigned like signUp.
     */
    public void validate(String phone, String code, ApiResponseHandler responseHandler) {
        String relativeUrl = "/user/validate";
        String absoluteUrl = getAbsoluteUrl(relativeUrl);

        SortedRequestParams params = new SortedRequestParams();
        params.put("phone", phone);
        params.put("code", code);
        post(absoluteUrl, params, responseHandler);
    }

    public void getMessages(String userId, String sharedSecret, ApiResponseHandler responseHandler) {
        String relativeUrl = "/user/messages";
        String absoluteUrl = getAbsoluteUrl(relativeUrl);

        SortedRequestParams params = new SortedRequestParams();
        params.put("user_id", userId);
        // signParams must run after the last put. It appends timestamp and signature over the
        // fields present at that moment, so a field put afterward would be sent outside the
        // signature.
        signParams(params, sharedSecret, relativeUrl);
        get(absoluteUrl, params, responseHandler);
    }

    /**
     * Same signed GET shape as getMessages, on the linked-account path.
     */
    public void getAccounts(String userId, String sharedSecret, ApiResponseHandler responseHandler) {
        String relativeUrl = "/user/linkedaccount";
        String absoluteUrl = getAbsoluteUrl(relativeUrl);

        SortedRequestParams params = new SortedRequestParams();
        params.put("user_id", userId);
        signParams(params, sharedSecret, relativeUrl);
        get(absoluteUrl, params, responseHandler);
    }

    public void addBankAccount(String userId,
                               String sharedSecret,
                               String routingNumber,
                               String accountNumber,
                               boolean instantlyVerify,
                               ApiResponseHandler responseHandler) {
        String relativeUrl = "/user/linkedaccount/bank";
        String absoluteUrl = getAbsoluteUrl(relativeUrl);

        SortedRequestParams params = new SortedRequestParams();
        params.put("user_id", userId);
        params.put("routing_number", routingNumber);
        params.put("account_number", accountNumber);
        // The boolean goes out as the text "true" or "false", and that text is what gets signed.
        params.put("instantly_verified", instantlyVerify ? "true" : "false");
        signParams(params, sharedSecret, relativeUrl);

        post(absoluteUrl, params, responseHandler);
    }

    /**
     * Overload on the same path that sends cheque_image_url instead of routing and account
     * numbers.
     */
    public void addBankAccount(String userId,
                               String sharedSecret,
                               String imageUrl,
                               ApiResponseHandler responseHandler) {
        String relativeUrl = "/user/linkedaccount/bank";
        String absoluteUrl = getAbsoluteUrl(relativeUrl);

        SortedRequestParams params = new SortedRequestParams();
        params.put("user_id", userId);
        params.put("cheque_image_url", imageUrl);
        signParams(params, sharedSecret, relativeUrl);

        post(absoluteUrl, params, responseHandler);
    }

    /**
     * Updates profile fields with a signed PUT rather than a POST.
     */
    public void updateUser(String userId,
                           String sharedSecret,
                           String firstname,
                           String lastname,
                           String email,
                           String profilePictureUrl,
                           ApiResponseHandler responseHandler) {
        String relativeUrl = "/user/me";
        String absoluteUrl = getAbsoluteUrl(relativeUrl);

        SortedRequestParams params = new SortedRequestParams();
        params.put("user_id", userId);
        params.put("fname", firstname);
        params.put("lname", lastname);
        params.put("email", email);
        // A null picture URL is left out of the list, so it is neither signed nor sent. firstname,
        // lastname and email are always put.
        if (profilePictureUrl != null) {
            params.put("profile_picture_url", profilePictureUrl);
        }
        signParams(params, sharedSecret, relativeUrl);
        put(absoluteUrl, params, responseHandler);
    }

    /**
     * Same path as updateUser, read with a signed GET.
     */
    public void getUser(String userId, String sharedSecret, ApiResponseHandler responseHandler) {
        String relativeUrl = "/user/me";
        String absoluteUrl = getAbsoluteUrl(relativeUrl);
        SortedRequestParams params = new SortedRequestParams();
        params.put("user_id", userId);
        signParams(params, sharedSecret, relativeUrl);
        get(absoluteUrl, params, responseHandler);
    }

    public void verifyBankAccount(String userId,
                                  String sharedSecret,
                                  String bankAccountId,
                                  List<String> microtransactionAmounts,
                                  ApiResponseHandler responseHandler) {
        String relativeUrl = "/user/linkedaccount/bank/verify";
        String absoluteUrl = getAbsoluteUrl(relativeUrl);
        // The list becomes one JSON text field. For example, amounts "0.12" and "0.34" are sent
        // and signed as ["0.12","0.34"].
        JSONArray microtransactionAmountsJsonArray = new JSONArray(microtransactionAmounts);

        SortedRequestParams params = new SortedRequestParams();
        params.put("user_id", userId);
        params.put("bank_account_id", bankAccountId);
        params.put("micro_transaction_amounts", microtransactionAmountsJsonArray.toString());
        signParams(params, sharedSecret, relativeUrl);

        post(absoluteUrl, params, responseHandler);
    }

    /**
     * Posts a tip amount for one transaction; the amount is passed through as the given text.
     */
    public void tip(String userId,
                    String sharedSecret,
                    String transactionId,
                    String amount,
                    ApiResponseHandler responseHandler) {
        String relativeUrl = "/user/tips";
        String absoluteUrl = getAbsoluteUrl(relativeUrl);

        SortedRequestParams params = new SortedRequestParams();
        params.put("user_id", userId);
        params.put("transaction_id", transactionId);
        params.put("amount", amount);
        signParams(params, sharedSecret, relativeUrl);

        post(absoluteUrl, params, responseHandler);
    }

    /**
     * Signed GET asking for an upload policy for the given bucket and file path.
     */
    public void getUploadPolicy(String userId,
                                String sharedSecret,
                                String bucketName,
                                String filepath,
                                ApiResponseHandler responseHandler) {
        String relativeUrl = "/s3/uploadpolicy";
        String absoluteUrl = getAbsoluteUrl(relativeUrl);
        SortedRequestParams params = new SortedRequestParams();
        params.put("user_id", userId);
        params.put("bucket", bucketName);
        params.put("filepath", filepath);
        signParams(params, sharedSecret, relativeUrl);
        get(absoluteUrl, params, responseHandler);
    }

    /**
     * Signed GET of the bank list. Only user_id and the signing fields are sent.
     */
    public void getSupportedBanks(String userId, String sharedSecret, ApiResponseHandler responseHandler) {
        String relativeUrl = "/banks";
        String absoluteUrl = getAbsoluteUrl(relativeUrl);
        SortedRequestParams params = new SortedRequestParams();
        params.put("user_id", userId);
        signParams(params, sharedSecret, relativeUrl);
        get(absoluteUrl, params, responseHandler);
    }

    /**
     * Sends the registration id in the token field with a signed PUT.
     */
    public void setPushNotificationRegistration(String userId,
                                                String sharedSecret,
                                                String registrationId,
                                                ApiResponseHandler responseHandler) {
        String relativeUrl = "/user/pushnotification";
        String absoluteUrl = getAbsoluteUrl(relativeUrl);

        SortedRequestParams params = new SortedRequestParams();
        params.put("user_id", userId);
        params.put("token", registrationId);
        signParams(params, sharedSecret, relativeUrl);

        put(absoluteUrl, params, responseHandler);
    }

    /**
     * Location and radius are passed through as strings. Longitude is put before latitude, which
     * fixes their order in both the signed text and the query.
     */
    public void getRetailers(String userId,
                             String longitude,
                             String latitude,
                             String radius,
                             String sharedSecret,
                             ApiResponseHandler responseHandler) {
        String relativeUrl = "/user/retailers";
        String absoluteUrl = getAbsoluteUrl(relativeUrl);

        SortedRequestParams params = new SortedRequestParams();
        params.put("user_id", userId);
        params.put("longitude", longitude);
        params.put("latitude", latitude);
        params.put("radius", radius);
        signParams(params, sharedSecret, relativeUrl);

        get(absoluteUrl, params, responseHandler);
    }

    /**
     * Fetches one retailer by id; retailer_id follows user_id in the signed order.
     */
    public void getRetailer(String userId, String sharedSecret, String retailerId, ApiResponseHandler responseHandler) {
        String relativeUrl = "/user/retailer";
        String absoluteUrl = getAbsoluteUrl(relativeUrl);

        SortedRequestParams params = new SortedRequestParams();
        params.put("user_id", userId);
        params.put("retailer_id", retailerId);
        signParams(params, sharedSecret, relativeUrl);

        get(absoluteUrl, params, responseHandler);
    }

    /**
     * Looper.myLooper() is null on threads without a message loop. Such calls are re-posted to
     * mHandler's thread, so the library always starts the request from a thread with a Looper. The
     * parameters are final so the Runnable can capture them.
     */
    private void put(final String url, final RequestParams params, final ApiResponseHandler responseHandler) {
        if (Looper.myLooper() != null) {
            asyncClient.put(url, params, responseHandler.getHandler());
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    asyncClient.put(url, params, responseHandler.getHandler());
                }
            });
        }
    }

    /**
     * max and offset become decimal text by string concatenation; for example, 20 and 40 become
     * "20" and "40".
     */
    public void getTransactions(String userId, String sharedSecret, int max, int offset, ApiResponseHandler responseHandler) {
        String relativeUrl = "/user/transactions";
        String absoluteUrl = getAbsoluteUrl(relativeUrl);

        SortedRequestParams params = new SortedRequestParams();
        params.put("user_id", userId);
        params.put("max", "" + max);
        params.put("offset", "" + offset);
        signParams(params, sharedSecret, relativeUrl);
        get(absoluteUrl, params, responseHandler);
    }

    /**
     * Uses the same /user/tips path as tip, but reads it with GET.
     */
    public void getTransactionsPendingTip(String userId, String sharedSecret, ApiResponseHandler responseHandler) {
        String relativeUrl = "/user/tips";
        String absoluteUrl = getAbsoluteUrl(relativeUrl);

        SortedRequestParams params = new SortedRequestParams();
        params.put("user_id", userId);
        signParams(params, sharedSecret, relativeUrl);
        get(absoluteUrl, params, responseHandler);
    }

    /**
     * Signed GET on the rewards path for one retailer.
     */
    public void getLoyaltyProgress(String userId, String sharedSecret, String retailerId, ApiResponseHandler responseHandler) {
        String relativeUrl = "/user/rewards";
        String absoluteUrl = getAbsoluteUrl(relativeUrl);

        SortedRequestParams params = new SortedRequestParams();
        params.put("user_id", userId);
        params.put("retailer_id", retailerId);
        signParams(params, sharedSecret, relativeUrl);
        get(absoluteUrl, params, responseHandler);
    }

    /**
     * Builds a one-element JSON array holding the name plus either an email or a phone key, chosen
     * by useEmail. The array is sent as text in the payload field, e.g.
     * [{"name":"...","phone":"..."}].
     */
    public void refer(String userId, String sharedSecret, String name, boolean useEmail, String emailOrPhone, ApiResponseHandler responseHandler) {
        JSONObject referral = new JSONObject();
        try {
            referral.put("name", name);
            if(useEmail) {
                referral.put("email", emailOrPhone);
            } else {
                referral.put("phone", emailOrPhone);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONArray payload = new JSONArray();
        payload.put(referral);

        String relativeUrl = "/user/referral/refer";
        String absoluteUrl = getAbsoluteUrl(relativeUrl);

        SortedRequestParams params = new SortedRequestParams();
        params.put("user_id", userId);
        params.put("payload", payload.toString());
        signParams(params, sharedSecret, relativeUrl);

        post(absoluteUrl, params, responseHandler);
    }

    /**
     * Signed POST of a referral code in the code field.
     */
    public void enterReferralCode(String userId, String sharedSecret, String referralCode, ApiResponseHandler responseHandler) {
        String relativeUrl = "/user/referral/entercode";
        String absoluteUrl = getAbsoluteUrl(relativeUrl);

        SortedRequestParams params = new SortedRequestParams();
        params.put("user_id", userId);
        params.put("code", referralCode);
        signParams(params, sharedSecret, relativeUrl);

        post(absoluteUrl, params, responseHandler);
    }

    /**
     * Signed POST that reports the app version in the app_version field.
     */
    public void helloToServer(String userId, String sharedSecret, String versionName, ApiResponseHandler responseHandler) {
        String relativeUrl = "/user/hello";
        String absoluteUrl = getAbsoluteUrl(relativeUrl);

        SortedRequestParams params = new SortedRequestParams();
        params.put("user_id", userId);
        params.put("app_version", versionName);
        signParams(params, sharedSecret, relativeUrl);

        post(absoluteUrl, params, responseHandler);
    }

    /**
     * Same thread routing as put, for GET. The library appends the params to the URL as a query
     * string built by getParamString.
     */
    private void get(final String url, final RequestParams params, final ApiResponseHandler responseHandler) {
        if (Looper.myLooper() != null) {
            asyncClient.get(url, params, responseHandler.getHandler());
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    asyncClient.get(url, params, responseHandler.getHandler());
                }
            });
        }
    }

    /**
     * Same thread routing as put, for POST. The library takes the body from
     * SortedRequestParams.getEntity.
     */
    private void post(final String url, final RequestParams params, final ApiResponseHandler responseHandler) {
        if (Looper.myLooper() != null) {
            asyncClient.post(url, params, responseHandler.getHandler());
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    asyncClient.post(url, params, responseHandler.getHandler());
                }
            });
        }
    }

    /**
     * Adds a seconds timestamp and an HMAC signature over path, "?" and the encoded parameters,
     * e.g. "/user/me?user_id=7&timestamp=1400000000".
     */
    private static void signParams(RequestParams params, String sharedSecret, String relativeUrl) {
        // Add timestamp to params
        long timestamp = System.currentTimeMillis();
        // Long division drops the milliseconds, e.g. 1400000000999 becomes 1400000000, which the
        // rounding call then returns unchanged.
        timestamp = Math.round(timestamp / 1000);

        // The timestamp is put before the string is built, so the signature covers it. The
        // signature field is appended afterward and is not covered.
        params.put("timestamp", "" + timestamp);
        // toString is the UTF-8 form encoding of the same list that getParamString and getEntity
        // encode. The signed text therefore matches what is sent, apart from the trailing
        // signature.
        String stringToSign = relativeUrl + "?" + params.toString();

        // Each failure below is logged to Crashlytics and swallowed. The request is still sent,
        // carrying a timestamp but no signature field.
        try {
            String signature = PayloadSigner.getPayloadSignature(stringToSign, sharedSecret);
            params.put("signature", signature);
        } catch (InvalidKeyException e) {
            Crashlytics.log("Failed to sign parameters!");
            // Only whether each input is null is logged, never the secret's value; the path is
            // logged in full when present.
            Crashlytics.log("RequestParams: " + (params == null ? "is null!" : "not null"));
            Crashlytics.log("Secret: " + (sharedSecret == null ? "is null!" : "not null"));
            Crashlytics.log("Path: " + (relativeUrl == null ? "is null!" : "not null"));

            if(relativeUrl != null) {
                Crashlytics.log("Path: " + relativeUrl);
            }

            Crashlytics.logException(e);
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            Crashlytics.log("Failed to sign parameters!");
            Crashlytics.log("RequestParams: " + (params == null ? "is null!" : "not null"));
            Crashlytics.log("Secret: " + (sharedSecret == null ? "is null!" : "not null"));
            Crashlytics.log("Path: " + (relativeUrl == null ? "is null!" : "not null"));

            if(relativeUrl != null) {
                Crashlytics.log("Path: " + relativeUrl);
            }

            Crashlytics.logException(e);
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            Crashlytics.log("Failed to sign parameters!");
            Crashlytics.log("RequestParams: " + (params == null ? "is null!" : "not null"));
            Crashlytics.log("Secret: " + (sharedSecret == null ? "is null!" : "not null"));
            Crashlytics.log("Path: " + (relativeUrl == null ? "is null!" : "not null"));

            if(relativeUrl != null) {
                Crashlytics.log("Path: " + relativeUrl);
            }

            Crashlytics.logException(e);
            e.printStackTrace();
        } catch (NullPointerException e) {
            Crashlytics.log("Failed to sign parameters!");
            Crashlytics.log("RequestParams: " + (params == null ? "is null!" : "not null"));
            Crashlytics.log("Secret: " + (sharedSecret == null ? "is null!" : "not null"));
            Crashlytics.log("Path: " + (relativeUrl == null ? "is null!" : "not null"));

            if(relativeUrl != null) {
                Crashlytics.log("Path: " + relativeUrl);
            }

            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * The kash.api.url system property, if set, replaces the default base. The relative path is
     * appended as is, so "/user/me" is added right after "/api".
     */
    private static String getAbsoluteUrl(String relativeUrl) {
        return System.getProperty("kash.api.url", "https://www.service.example/api") + relativeUrl;
    }

    private static KashApi kashApi;

    /**
     * synchronized makes concurrent first calls create a single instance, so only one
     * HandlerThread is started and the User-Agent is set only once.
     */
    public static synchronized KashApi getApi() {
        if (kashApi == null) {
            kashApi = new KashApi();
        }
        return kashApi;
    }

    private KashApi() {
        // Sets the User-Agent header on the static client, which affects every request.
        asyncClient.setUserAgent("Android Asynchronous Http Client/1.4.5 (http://loopj.com/android-async-http/)");

        // The thread must be started before getLooper. getLooper returns null for a thread that is
        // not alive, and otherwise waits until the Looper exists.
        mHandlerThread = new HandlerThread("KashApi", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }
}
