/*
 * Models a notification message and turns it into display text. getFormattedBody prefers a
 * localized string resource named by body_loc_key, filled with body_loc_args and parsed as HTML,
 * and falls back to the raw body as HTML. The result is cached once one is produced.
 */
package com.lantalix.model;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.TextUtils;

import com.lantalix.util.LogUtils;

import java.util.Date;

public class Message {

    public static final int MSG_SYNC_ALL = 100;
    public static final int MSG_SYNC_PLANS = 101; // sync all plans
    public static final int MSG_SYNC_JOURNEYS = 102; // sync all journeys

    public int msg_type;
    public String id;
    public String body;
    public String body_loc_key;
    public String[] body_loc_args;
    public int msg_count;
    public boolean read;
    public boolean seen;
    public String target_url;
    public String[] excluded;
    public long updated_timestamp;
    public long created_timestamp;
    public String formatted_updated_time;
    public User user;
    public String msg_content;

    public Date date_update_time;

    private CharSequence mFormattedBody;

    public CharSequence getFormattedBody(Context context) {

        if (mFormattedBody != null) return mFormattedBody;

        // Any exception during lookup or formatting, such as a format error, is swallowed and
        // leads to the fallback below.
        try {

            Resources res = context.getResources();
            // getIdentifier returns 0 when the app package has no string with that name, which
            // skips to the fallback.
            int resId = res.getIdentifier(body_loc_key, "string", context.getApplicationContext().getPackageName());

            if (resId > 0 ) {
                String formatted_body_raw = context.getString(resId);
                String formatted_body = String.format(formatted_body_raw, (Object []) body_loc_args);
                mFormattedBody = Html.fromHtml(formatted_body);
                return mFormattedBody;
            }
        } catch (Exception ex) {

        }
        // Logged on every path that did not return above, including a caught exception.
        LogUtils.LOGW(Message.class.getSimpleName(), "Missing string resource name=" + body_loc_key);


        // With an empty body the result is null and nothing is cached, so the next call tries the
        // resource again.
        if (!TextUtils.isEmpty(body)) mFormattedBody = Html.fromHtml(body);

        return mFormattedBody;
    }
}
