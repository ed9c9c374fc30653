// Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult
// (play-services-base): a result that is delivered later to a callback on the main thread, or
// fetched with a blocking await off the main thread.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public abstract class PendingResult<R extends Result> {

    /** Delivers the result later on the main thread, unless cancel() is called first. */
    public abstract void setResultCallback(ResultCallback<? super R> callback);

    /** Blocks until the result is ready; never returns null. */
    public abstract R await(long time, TimeUnit unit);

    /** No callback is delivered after this. */
    public abstract void cancel();
}
