package com.sydera.kash_android.dataproviders;

import com.sydera.kash_android.model.Retailer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton data provider of the retailers around the user.
 */
public class RetailersDataProvider {
    /**
     * This is created lazily in getDataProvider. The synchronized getter stops two threads from
     * each creating one.
     */
    private static RetailersDataProvider sDataProvider;

    /**
     * The list itself has no locking; only creation of the instance is synchronized.
     */
    private ArrayList<Retailer> mRetailers = new ArrayList<Retailer>();

    /**
     * Get the unique instance of the data provider.
     *
     * @return - the retailers data provider
     */
    public static synchronized RetailersDataProvider getDataProvider() {
        if (sDataProvider == null) {
            sDataProvider = new RetailersDataProvider();
        }

        return sDataProvider;
    }

    /**
     * Constructor.
     */
    private RetailersDataProvider() {
    }

    /**
     * Populate retailers data from a JSON array.
     *
     * @param result - JSON array containing retailers data
     *
     * @throws JSONException in case of bad format in JSON (rethrown from JSON.get*() methods)
     */
    public void populate(JSONArray result) throws JSONException {
        // Cleared first, so the list holds only the latest array. If a JSONException is thrown
        // partway, the retailers read so far stay in it.
        mRetailers.clear();

        for (int i = 0; i < result.length(); i++) {
            // This throws JSONException when an element is not an object.
            JSONObject retailerJson = result.getJSONObject(i);
            Retailer retailer = new Retailer();
            retailer.populate(retailerJson);
            // A retailer is added only after its populate succeeds, so one that fails partway
            // never enters the list.
            mRetailers.add(retailer);
        }
    }

    /**
     * @return the retailers.
     */
    public ArrayList<Retailer> getRetailers() {
        // The live list is returned, so a later populate changes what callers already hold.
        return mRetailers;
    }
}
