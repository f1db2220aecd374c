package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Google Play services' CameraUpdate: the target and zoom a camera move goes to.
 */
public final class CameraUpdate {
    final LatLng mTarget;
    final float mZoom;

    CameraUpdate(LatLng target, float zoom) {
        mTarget = target;
        mZoom = zoom;
    }
}
