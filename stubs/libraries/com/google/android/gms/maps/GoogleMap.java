package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Stand-in for Google Play services' GoogleMap: keeps the camera (target and zoom, starting at
 * 0,0 and zoom 0), the markers and the camera-change listener, and draws nothing. Each marker is
 * kept as a child view of the MapView whose tag is the Marker and whose content description is
 * its title; clear() removes them.
 */
public class GoogleMap {
    private final MapView mView;
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 0);
    private OnCameraChangeListener mOnCameraChangeListener;
    private boolean mMyLocationEnabled;

    GoogleMap(MapView view) {
        mView = view;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // The flag is only kept: no location dot is drawn and no location permission is checked.
        mMyLocationEnabled = enabled;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    /** Moves the camera at once and tells the camera-change listener. */
    public void moveCamera(CameraUpdate update) {
        mCameraPosition = new CameraPosition(update.mTarget, update.mZoom);
        if (mOnCameraChangeListener != null) {
            mOnCameraChangeListener.onCameraChange(mCameraPosition);
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        View markerView = new View(mView.getContext());
        markerView.setTag(marker);
        markerView.setContentDescription(marker.getTitle());
        mView.addView(markerView);
        return marker;
    }

    /** Removes all markers. */
    public void clear() {
        mView.removeAllViews();
    }

    /** The projection of the current camera onto the MapView's current size. */
    public Projection getProjection() {
        return new Projection(mCameraPosition, mView.getWidth(), mView.getHeight());
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }
}
