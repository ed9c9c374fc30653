package com.lantalix.util;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BulletSpan;

/**
 * Builds bulleted text.
 */
public class BulletTextUtil {

    /**
     * One paragraph per string, each with a bullet and the given leading margin in pixels. The
     * strings keep their styling (e.g. <b>).
     */
    public static CharSequence makeBulletListFromStringResources(int leadingMargin, Context context, int... stringResIds) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (int i = 0; i < stringResIds.length; i++) {
            int start = builder.length();
            builder.append(context.getText(stringResIds[i]));
            // No newline after the last string, so there is no empty bulleted paragraph at the
            // end.
            if (i < stringResIds.length - 1) {
                builder.append("\n");
            }
            // The span covers the paragraph including its newline, as a paragraph span needs.
            // EXCLUSIVE_EXCLUSIVE keeps later appends out of it.
            builder.setSpan(new BulletSpan(leadingMargin), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }
}
