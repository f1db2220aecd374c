package com.sydera.kash_android;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for parsing JavaScript args.
 * <p/>
 * The path segments alternate between field names and values. The "cmd"
 * field gives the command and the "data" field holds a JSON object.
 */
public class JsToNativeArgs {
    /**
     * Pairs are only read from an even-length list; with an odd count both fields stay null. A
     * later duplicate "cmd" or "data" overrides an earlier one, and unknown names are skipped.
     */
    public JsToNativeArgs(List<String> pathSegments) {
        if ((pathSegments.size() % 2) == 0) {
            for (int i = 0; i < pathSegments.size(); ) {
                String fieldName = pathSegments.get(i++);
                String value = pathSegments.get(i++);

                if (fieldName.equals("cmd")) {
                    mCommand = value;
                } else if (fieldName.equals("data")) {
                    try {
                        // When the data is not valid JSON, mData keeps any earlier value, or null.
                        mData = new JSONObject(value);
                    } catch (JSONException e) {
                        // malformed data is ignored
                    }
                }
            }
        }
    }

    public String getCommand() {
        return mCommand;
    }

    public JSONObject getData() {
        return mData;
    }

    private String mCommand;
    private JSONObject mData;
}
