// Stand-in for Google Play services' com.google.android.gms.tasks.Task (play-services-tasks):
// the result of an asynchronous call. The stand-in's tasks are made with their result already
// known; success listeners still get it later on the main thread, as with the real Task.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult mResult;

    public Task(TResult result) {
        mResult = result;
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(mResult);
            }
        });
        return this;
    }
}
