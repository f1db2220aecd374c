package com.sydera.api.kash;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Bridges the async HTTP client and an InnerApiResponseHandler: parses the body of each answer and
 * hands it on only while the caller is still active, so a screen that went away gets no callbacks.
 */
public class ApiResponseHandler {
    private ICaller mCaller;
    private InnerApiResponseHandler mInner;

    public ApiResponseHandler(ICaller caller, InnerApiResponseHandler inner) {
        mCaller = caller;
        mInner = inner;
    }

    /**
     * Must be called on the thread that sends the request: the returned handler binds to that
     * thread's Looper, and every callback is delivered there.
     *
     * 2xx: a JSON object goes to onSuccess(JSONObject), a JSON array to onSuccess(JSONArray), an
     * empty body to onSuccess with an empty object, and any other text to onFailure(t, String).
     * Failures: a JSON object or no body goes to onFailure(t, JSONObject) (null when there is no
     * body), non-JSON text to onFailure(t, String), anything else to onFailure(t).
     */
    public ResponseHandlerInterface getHandler() {
        return new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // active() is asked at delivery time, on this handler's thread.
                if (!mCaller.active()) {
                    return;
                }

                // A body of only whitespace trims to empty and is treated like no body.
                String text = getText(responseBody, getCharset());
                if (text.length() == 0) {
                    // Nothing to parse, e.g. a 204: taken as an empty object.
                    mInner.onSuccess(new JSONObject());
                    return;
                }

                Object json = parseJson(text);
                if (json instanceof JSONObject) {
                    mInner.onSuccess((JSONObject) json);
                } else if (json instanceof JSONArray) {
                    mInner.onSuccess((JSONArray) json);
                } else {
                    // A 2xx answer that is text, or malformed JSON starting with { or [, ends
                    // here. The success methods therefore only ever see parsed JSON.
                    mInner.onFailure(new JSONException("Response cannot be parsed as JSON data"), text);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (!mCaller.active()) {
                    return;
                }

                String text = getText(responseBody, getCharset());
                if (text.length() == 0) {
                    // No answer at all (e.g. no connection) or an empty body.
                    mInner.onFailure(error, (JSONObject) null);
                    return;
                }

                Object json = parseJson(text);
                if (json instanceof JSONObject) {
                    mInner.onFailure(error, (JSONObject) json);
                } else if (json == null) {
                    mInner.onFailure(error, text);
                } else {
                    // Only a JSON array reaches this branch.
                    mInner.onFailure(error);
                }
            }
        };
    }

    /**
     * Returns the trimmed body, or an empty string when there is none or it can't be decoded.
     */
    private static String getText(byte[] responseBody, String charset) {
        if (responseBody == null) {
            return "";
        }
        try {
            return new String(responseBody, charset).trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns a JSONObject or JSONArray for text that is one, and null for any other text
     * (including malformed JSON).
     */
    private static Object parseJson(String text) {
        // Only objects and arrays count; a bare JSON string or number is treated as text.
        if (!text.startsWith("{") && !text.startsWith("[")) {
            return null;
        }
        try {
            // Only the first value is read, so text after a complete object is ignored: "{} x"
            // gives an empty object.
            return new JSONTokener(text).nextValue();
        } catch (JSONException e) {
            return null;
        }
    }
}
