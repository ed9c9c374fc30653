/*
 * Static logging helpers that hand a tag and message straight to the matching android.util.Log
 * level; tags come from makeLogTag.
 */
package com.lantalix.util;

import android.util.Log;

/**
 * Thin wrappers over android.util.Log, used through static imports.
 */
public class LogUtils {

    /**
     * The tag is the class's simple name, so same-named classes in different packages share one
     * tag.
     */
    public static String makeLogTag(Class<?> cls) {
        return cls.getSimpleName();
    }

    public static void LOGD(String tag, String message) {
        Log.d(tag, message);
    }

    public static void LOGV(String tag, String message) {
        Log.v(tag, message);
    }

    public static void LOGI(String tag, String message) {
        Log.i(tag, message);
    }

    public static void LOGW(String tag, String message) {
        Log.w(tag, message);
    }

    public static void LOGE(String tag, String message) {
        Log.e(tag, message);
    }
}
