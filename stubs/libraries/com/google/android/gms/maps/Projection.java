package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Stand-in for Google Play services' Projection: Web-Mercator, with the world 256 * 2^zoom pixels
 * wide, the camera target at the centre of a view of the given size in pixels.
 */
public class Projection {
    private final CameraPosition mCamera;
    private final int mWidth;
    private final int mHeight;

    Projection(CameraPosition camera, int width, int height) {
        mCamera = camera;
        mWidth = width;
        mHeight = height;
    }

    /** The corners of the view; "far" is the top edge, "near" the bottom. */
    public VisibleRegion getVisibleRegion() {
        double worldSize = 256 * Math.pow(2, mCamera.zoom);
        double centreX = (mCamera.target.longitude + 180) / 360 * worldSize;
        double sinLatitude = Math.sin(Math.toRadians(mCamera.target.latitude));
        double centreY = (0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI))
                * worldSize;
        double left = centreX - mWidth / 2.0, right = centreX + mWidth / 2.0;
        double top = centreY - mHeight / 2.0, bottom = centreY + mHeight / 2.0;
        return new VisibleRegion(
                toLatLng(left, bottom, worldSize),
                toLatLng(right, bottom, worldSize),
                toLatLng(left, top, worldSize),
                toLatLng(right, top, worldSize));
    }

    private static LatLng toLatLng(double x, double y, double worldSize) {
        double clampedY = Math.max(0, Math.min(worldSize, y));
        double longitude = x / worldSize * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * clampedY / worldSize))));
        return new LatLng(latitude, longitude);
    }
}
