package com.sydera.kash_android;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;

/**
 * Shows the retailers map on its own screen, opened from the card screen's Kash title.
 */
public class MapActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        // The replace below also removes any fragment already in contentLayout, including one
        // restored when the activity is recreated.
        StoreMapFragment fragment = new StoreMapFragment();

        final FragmentTransaction tx = getFragmentManager().beginTransaction();
        tx.replace(R.id.contentLayout, fragment);
        tx.commit();
    }
}
