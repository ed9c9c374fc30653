package com.lantalix.ui.widget.viewpager;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Depth transition: the page moving left slides as usual, the page moving right stays in place,
 * fading out and shrinking as if it fell back behind the next one.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View page, float position) {
        // At ±1 or beyond the page is fully off screen and is hidden.
        if (position <= -1 || position >= 1) {
            // Off screen.
            page.setAlpha(0f);
        } else if (position <= 0) {
            // The current page, or the one leaving to the left: the default slide.
            page.setAlpha(1f);
            // These values are reset because the same page may have been shrunk and shifted while
            // it was on the right.
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
        } else {
            // The page leaving to the right: the translation cancels the slide, and it fades and
            // shrinks towards MIN_SCALE.
            page.setAlpha(1f - position);
            // This cancels the pager's own shift of width × position. For example, at 0.5 on a
            // 1080 px page it is -540 px.
            page.setTranslationX(page.getWidth() * -position);
            // Position 0 gives 1, 0.5 gives 0.875, and 1 gives MIN_SCALE (0.75).
            float scale = MIN_SCALE + (1f - MIN_SCALE) * (1f - position);
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
