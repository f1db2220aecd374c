package com.sydera.kash_android.model;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A retailer near the user, as listed by the retailers call.
 */
public class Retailer {
    private String mId;
    private String mName;
    private String mAddress;
    private LatLng mLatLng;

    public Retailer() {
    }

    /**
     * Every key is required; a missing id, name, address, latitude or longitude throws
     * JSONException. Fields set before the failing key keep their new values.
     */
    public void populate(JSONObject result) throws JSONException {
        // The id is kept as text, since it is sent back as a request parameter; a numeric id is
        // turned into its string form.
        mId = result.getString("id");
        mName = result.getString("name");
        mAddress = result.getString("address");
        // LatLng takes latitude first. getDouble also accepts numeric strings.
        mLatLng = new LatLng(result.getDouble("latitude"), result.getDouble("longitude"));
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }

    /**
     * The same instance is returned on each call, so it can be used as a map key.
     */
    public LatLng getLatLng() {
        return mLatLng;
    }
}
