/*
 * Hosts one of three fragments in contentLayout, swapping them with replace transactions: the
 * store list, the store map, or a single store page opened through enterStorePageView. The List
 * and Map tabs each show their fragment, log an analytics event, and color the chosen tab accent
 * green and the other gray. Tapping the title returns to CardActivity in a new task.
 * mInStorePageView lets the back button return from a store page to the list.
 */
package com.sydera.kash_android;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sydera.api.mixpanel.MixpanelUtils;

/**
 * Shows a list of retailers, displays retailers on a map,
 * and shows details of a retailer.
 *
 */
public class StoresActivity extends Activity {

    private TextView mListTextView,
                     mMapTextView;

    /**
     * A flag indicating whether we are currently showing a detailed view of a store.
     * If we're in "store view", pressing back goes back to the list.
     */
    private boolean mInStorePageView;

    public StoresActivity() { }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stores);

        // Tapping the Kash title sends us back to the Card activity
        TextView kashTextView = (TextView) findViewById(R.id.kashTextView);
        kashTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StoresActivity.this, CardActivity.class);
                // CLEAR_TASK with NEW_TASK clears the current task before CardActivity starts, so
                // back does not return here.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.no_op, R.anim.no_op);
            }
        });

        mListTextView = (TextView) findViewById(R.id.listTextView);
        mListTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showList();
            }
        });

        mMapTextView = (TextView) findViewById(R.id.mapTextView);
        mMapTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMap();
            }
        });

        // The activity opens on the list tab, which also sets the tab colors and clears
        // mInStorePageView.
        showList();
    }

    @Override
    public void onBackPressed() {
        // Outside the store page view, back does nothing here, because the superclass method is
        // not called.
        if (mInStorePageView) {
            showList();
        }
    }

    /**
     * Opens a store page. args goes straight to StorePageFragment, which reads its fields as
     * strings. The tab colors keep their current state.
     */
    public void enterStorePageView(Bundle args) {
        mInStorePageView = true;

        StorePageFragment fragment = new StorePageFragment();
        fragment.setArguments(args);

        final FragmentTransaction tx = getFragmentManager().beginTransaction();
        // No back stack entry is added, so leaving the store page depends on mInStorePageView in
        // onBackPressed.
        tx.replace(R.id.contentLayout, fragment);
        tx.commit();
    }

    private void showList() {
        trackStoresList();

        StoreListFragment fragment = new StoreListFragment();

        final FragmentTransaction tx = getFragmentManager().beginTransaction();
        tx.replace(R.id.contentLayout, fragment);
        tx.commit();

        // The list tab is highlighted and the map tab grayed; showMap does the reverse.
        mListTextView.setTextColor(getResources().getColor(R.color.kash_green_accent));
        mMapTextView.setTextColor(getResources().getColor(R.color.kash_button_gray));

        // Showing the list ends any store page view, so a later back press does nothing.
        mInStorePageView = false;
    }

    private void showMap() {
        trackStoresMap();

        StoreMapFragment fragment = new StoreMapFragment();

        final FragmentTransaction tx = getFragmentManager().beginTransaction();
        tx.replace(R.id.contentLayout, fragment);
        tx.commit();

        mMapTextView.setTextColor(getResources().getColor(R.color.kash_green_accent));
        mListTextView.setTextColor(getResources().getColor(R.color.kash_button_gray));

        mInStorePageView = false;
    }

    private void trackStoresList() {
        MixpanelUtils.getInstance(this).track("app-stores-list");
    }

    private void trackStoresMap() {
        // The event name tells map views apart from list views in analytics.
        MixpanelUtils.getInstance(this).track("app-stores-map");
    }
}
