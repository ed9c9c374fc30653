// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient
// (play-services-base). The stand-in APIs need no Play services runtime, so connect() always
// succeeds; as with the real client, onConnected arrives later on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final ArrayList<ConnectionCallbacks> mCallbacks = new ArrayList<>();

        /**
         * The context is ignored, whereas the real Builder needs it to reach Play services.
         * Nothing here checks that Play services is installed.
         */
        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        /** Kept for the callers' sake: a stand-in connection does not fail. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mCallbacks);
        }
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<ConnectionCallbacks> mCallbacks;
    private boolean mConnected;

    private final Runnable mConnect = new Runnable() {
        @Override
        public void run() {
            mConnected = true;
            for (ConnectionCallbacks callbacks : mCallbacks) {
                callbacks.onConnected(null);
            }
        }
    };

    GoogleApiClient(ArrayList<ConnectionCallbacks> callbacks) {
        mCallbacks = new ArrayList<>(callbacks);
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void connect() {
        if (!mConnected) {
            mHandler.removeCallbacks(mConnect);
            mHandler.post(mConnect);
        }
    }

    public void disconnect() {
        mHandler.removeCallbacks(mConnect);
        mConnected = false;
    }
}
