package com.sydera.api.kash;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives the outcome of one KashApi call, already parsed by ApiResponseHandler. Every method does
 * nothing here; callers override the ones they care about.
 */
public class InnerApiResponseHandler {

    /**
     * A 2xx answer whose body is a JSON object (an empty body counts as an empty object).
     */
    public void onSuccess(JSONObject response) {
    }

    /**
     * A 2xx answer whose body is a JSON array.
     */
    public void onSuccess(JSONArray response) {
    }

    /**
     * A failed call whose body is neither a JSON object nor text, e.g. a JSON array.
     */
    public void onFailure(Throwable e) {
    }

    /**
     * A failed call, or a 2xx answer, whose body is text that is not JSON.
     */
    public void onFailure(Throwable e, String content) {
    }

    /**
     * A failed call whose body is a JSON object, or null when there was no body (for example when
     * the server could not be reached).
     */
    public void onFailure(Throwable e, JSONObject response) {
    }
}
