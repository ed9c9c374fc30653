package com.lantalix.util;

import static com.lantalix.util.LogUtils.LOGD;
import static com.lantalix.util.LogUtils.makeLogTag;

/**
 * Stands in for the analytics service (Google Analytics) the app reported events to: it only logs
 * each event it is sent. Nothing in the app reads a result from it.
 */
public class AnalyticsHelper {
    private static final String TAG = makeLogTag(AnalyticsHelper.class);

    public static void send(String category, String action, String label) {
        // Concatenation prints null arguments as "null", so any of them may be null.
        LOGD(TAG, "event category=" + category + " action=" + action + " label=" + label);
    }
}
