package com.sydera.views;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows a camera's live preview while the view's surface exists: the preview starts when the
 * surface is created and stops when it is destroyed. The camera itself is opened and released by
 * the owner.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "CameraPreview";

    private Camera mCamera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        mCamera = camera;

        // Registering here, before the surface exists, ensures surfaceCreated is received for the
        // first surface.
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The display must be set before starting the preview, or the preview has nowhere to
            // draw.
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            // After a failure the preview stays off until the surface is created again.
            Log.d(TAG, "Error setting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The preview keeps running on the same surface; nothing to redo.
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            // The preview must stop here: the surface may not be used once this method returns.
            mCamera.stopPreview();
        } catch (RuntimeException e) {
            // The camera may already have been released by its owner.
            Log.d(TAG, "Error stopping camera preview: " + e.getMessage());
        }
    }
}
