// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult
// (play-services-base): the outcome of a failed GoogleApiClient connection.
package com.google.android.gms.common;

public final class ConnectionResult {
    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
