package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for Google Play services' MapView: a plain FrameLayout that draws no map. It holds
 * one GoogleMap, whose visible region follows this view's size, and which keeps one child view
 * per marker (tagged with its Marker). The lifecycle methods do nothing.
 */
public class MapView extends FrameLayout {
    private final GoogleMap mMap = new GoogleMap(this);
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) { }

    public void onResume() { }

    public void onPause() { }

    public void onDestroy() { }

    public void onLowMemory() { }

    /** Hands this view's map to the callback on the main thread. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }
}
