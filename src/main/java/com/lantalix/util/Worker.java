package com.lantalix.util;

import android.os.Handler;
import android.os.HandlerThread;

import static com.lantalix.util.LogUtils.LOGE;
import static com.lantalix.util.LogUtils.makeLogTag;

/**
 * One background thread for work that must not block the UI thread. Tasks run in the order they
 * are posted; a task that throws is logged and does not stop the thread.
 */
public class Worker {
    private static final String TAG = makeLogTag(Worker.class);

    private static Worker sInstance;

    private final Handler mHandler;

    private Worker() {
        HandlerThread thread = new HandlerThread("Worker");
        thread.start();
        mHandler = new Handler(thread.getLooper());
    }

    /**
     * Synchronized so that two threads calling get() at once cannot create two workers, each with
     * its own thread.
     */
    public static synchronized Worker get() {
        if (sInstance == null) {
            sInstance = new Worker();
        }
        return sInstance;
    }

    public boolean post(final Runnable task) {
        // This returns false when the handler's looper is exiting, and the task is then not run.
        return mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    LOGE(TAG, "task failed: " + e);
                }
            }
        });
    }
}
