/*
 * Tracks a sequence of one-time tips per preference key in the default SharedPreferences. An int
 * stored under the key holds the current tip number, starting at 1, and a boolean under key_N
 * marks tip N as dismissed. getNextTip skips dismissed tips by advancing the counter. The dismiss
 * methods only set flags, so the counter moves on the next getNextTip call.
 */
package com.lantalix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;

import com.lantalix.R;

public class TipsHelper {

    public static final String PREF_TIP_JOURNEY_ORGANIZER = "tip_journey_organizer";

    /**
     * The journey organizer sequence runs from tip 1 up to this value; beyond it no tip is
     * available.
     */
    private static final int TIP_COUNT_JOURNEY_ORGANIZER = 4;

    private static SharedPreferences getSharedPreferences(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /**
     * get next tip for input pref key
     */
    public static CharSequence getNextTip(Context ctx, String prefKey) {
        if (TextUtils.isEmpty(prefKey))
            return null;

        final SharedPreferences sp = getSharedPreferences(ctx);
        int nextTipNumber = sp.getInt(prefKey, 1);
        if (!isTipAvailable(prefKey, nextTipNumber))
            return null;

        // query if it has been shown already
        boolean shown = sp.getBoolean(prefKey + "_" + Integer.toString(nextTipNumber), false);
        // A dismissed tip bumps the stored counter and recurses. With tips 1 and 2 dismissed and
        // the counter at 1, the counter moves to 3 and tip 3 is returned. Once the counter passes
        // 4, the availability check returns null.
        if (shown) {
            // increase number by 1
            sp.edit().putInt(prefKey, nextTipNumber + 1).apply();
            return getNextTip(ctx, prefKey);
        }

        CharSequence tip = null;
        switch (prefKey) {
            case PREF_TIP_JOURNEY_ORGANIZER:
                switch (nextTipNumber) {
                    case 1:
                        tip = ctx.getString(R.string.tip_journey_2);
                        break;
                    case 2:
                        tip = ctx.getString(R.string.tip_journey_3);
                        break;
                    case 3:
                        tip = ctx.getString(R.string.tip_journey_4);
                        break;
                    case 4:
                        tip = ctx.getString(R.string.tip_journey_5);
                        break;
                }

                break;
        }

        // The string resource is parsed as HTML so its markup is rendered. An unmatched key or
        // number leaves tip null.
        return tip != null ? Html.fromHtml(tip.toString()) : tip;
    }

    private static boolean isTipAvailable(String prefKey, int nextTipNumber) {
        if (TextUtils.isEmpty(prefKey))
            return false;

        boolean available;
        switch (prefKey) {
            case PREF_TIP_JOURNEY_ORGANIZER:
                available = nextTipNumber <= TIP_COUNT_JOURNEY_ORGANIZER;
                break;
            // Keys without a defined count are treated as always available.
            default:
                available = true;
                break;
        }

        return available;
    }

    public static void dismissCurrentTip(Context ctx, String prefKey) {
        if (TextUtils.isEmpty(prefKey))
            return;
        final SharedPreferences sp = getSharedPreferences(ctx);
        int nextTipNumber = sp.getInt(prefKey, 1);
        if (!isTipAvailable(prefKey, nextTipNumber))
            return;

        dismissTip(ctx, prefKey, nextTipNumber);
    }

    /**
     * Writes the dismissal flag for an explicit tip number, ignoring numbers beyond the sequence.
     * The counter is left unchanged.
     */
    public static void dismissTip(Context ctx, String prefKey, int tipNumber) {
        if (!isTipAvailable(prefKey, tipNumber))
            return;

        final SharedPreferences sp = getSharedPreferences(ctx);
        sp.edit().putBoolean(prefKey + "_" + Integer.toString(tipNumber), true)
                .apply();
    }
}
