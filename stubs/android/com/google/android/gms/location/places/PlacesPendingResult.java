// Part of the stand-in for Google Play services' Places API (play-services-places): a
// PendingResult whose result is worked out when it is asked for, and delivered to a callback
// later on the main thread.
package com.google.android.gms.location.places;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.concurrent.TimeUnit;

abstract class PlacesPendingResult<R extends Result> extends PendingResult<R> {
    static final Status SUCCESS = new Status(0, "SUCCESS");

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mDelivery;
    private volatile boolean mCancelled;

    abstract R compute();

    @Override
    public void setResultCallback(final ResultCallback<? super R> callback) {
        mDelivery = new Runnable() {
            @Override
            public void run() {
                if (!mCancelled) {
                    callback.onResult(compute());
                }
            }
        };
        mHandler.post(mDelivery);
    }

    @Override
    public R await(long time, TimeUnit unit) {
        // Timeout ignored, unlike the real await: the result is computed at once.
        return compute();
    }

    @Override
    public void cancel() {
        mCancelled = true;
        if (mDelivery != null) {
            mHandler.removeCallbacks(mDelivery);
        }
    }
}
