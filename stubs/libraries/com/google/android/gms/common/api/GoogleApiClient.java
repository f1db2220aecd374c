package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' GoogleApiClient: the services always count as available, so
 * connect() always succeeds and reports onConnected(null) on the main thread.
 */
public class GoogleApiClient {
    private final Context mContext;
    private final List<ConnectionCallbacks> mCallbacks;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mConnecting;
    private boolean mConnected;

    private final Runnable mReportConnected = new Runnable() {
        @Override
        public void run() {
            mConnecting = false;
            mConnected = true;
            for (ConnectionCallbacks callbacks : new ArrayList<ConnectionCallbacks>(mCallbacks)) {
                callbacks.onConnected(null);
            }
        }
    };

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext;
        mCallbacks = new ArrayList<ConnectionCallbacks>(builder.mCallbacks);
    }

    /** Connects; onConnected follows on the main thread. Does nothing if connected or connecting. */
    public void connect() {
        if (mConnected || mConnecting) {
            return;
        }
        mConnecting = true;
        mMainHandler.post(mReportConnected);
    }

    /** Disconnects; a pending onConnected is dropped, and location updates stop. */
    public void disconnect() {
        mMainHandler.removeCallbacks(mReportConnected);
        mConnecting = false;
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    /** The context given to the Builder. */
    public Context getContext() {
        return mContext;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    /** Never called here, since connecting does not fail. */
    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context mContext;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * The Api is ignored, so any client can be used with LocationServices.FusedLocationApi
         * here.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
