/*
 * A titled list entry whose HTML body is parsed on first request, then cached for later calls.
 */
package com.lantalix.model;

import android.text.Html;

public class ListItem {

    public String title;
    public String body;
    private CharSequence mFormattedBody;
    public String url;
    public String caption;
    public String image_url;

    public CharSequence getFormattedBody() {
        if (mFormattedBody == null) {
            mFormattedBody = Html.fromHtml(body);
        }
        return mFormattedBody;
    }
}
