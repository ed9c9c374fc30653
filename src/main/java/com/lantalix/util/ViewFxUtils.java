/*
 * Applies small visual effects to views. It slides footer buttons in and out using animation
 * resources, tints backgrounds, progress bars and drawables with one solid color, and rescales an
 * ImageView's bitmap. Each method acts directly on the objects passed in, so calls belong on the
 * UI thread like any other view change.
 */
package com.lantalix.util;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.TintableBackgroundView;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.lantalix.R;

public class ViewFxUtils {

    /**
     * Makes the view visible before animating so it can be seen while it moves, and does nothing
     * if it is already visible. The animation resource must have a set as its root, or the cast
     * throws.
     */
    public static void showFooterButton(final View view) {
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
            AnimationSet animationSet = (AnimationSet) AnimationUtils.loadAnimation(
                    view.getContext(), R.anim.buttons_down_to_up);
            animationSet.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.clearAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            view.startAnimation(animationSet);

        }
    }

    /**
     * The view stays visible while the animation runs and becomes GONE only in onAnimationEnd.
     * Calling again before then restarts the animation, because the visibility is not yet GONE.
     */
    public static void hideFooterButton(final View view) {
        if (view.getVisibility() != View.GONE) {
            AnimationSet animationSet = (AnimationSet) AnimationUtils.loadAnimation(
                    view.getContext(), R.anim.buttons_up_to_down);
            animationSet.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.GONE);
                    view.clearAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            view.startAnimation(animationSet);

        }
    }

    // Tints the background through the support library's tintable interface
    public static void tint(TintableBackgroundView view, int color) {
        // A single empty state spec matches every state, so the one color applies whether the view
        // is pressed, focused or disabled.
        ColorStateList stateList = new ColorStateList(
                new int[][] { new int[] { } },
                new int[] { color }
        );
        view.setSupportBackgroundTintList(stateList);
    }

    public static void tint(ContentLoadingProgressBar progressBar, int color) {
        ColorStateList stateList = new ColorStateList(
                new int[][] { new int[] { } },
                new int[] { color }
        );
        // Indeterminate tinting exists only from Lollipop on, so older devices keep the default
        // color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressBar.setIndeterminateTintList(stateList);
        }
    }

    // Drawables
    public static Drawable tintDrawable(Drawable drawable, int color) {
        // The wrapped drawable may be a different object from the input, so callers must use the
        // returned one.
        Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(wrappedDrawable, color);

        return wrappedDrawable;
    }

    /**
     * Expects a BitmapDrawable in the view, or the cast fails. The bitmap is scaled with filtering
     * to exactly the given size, so the aspect ratio is not preserved.
     */
    public static void resizeImageDrawable(ImageView imageView, int newWidth, int newHeight) {
        Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        BitmapDrawable newDrawable = new BitmapDrawable(imageView.getResources(), newBitmap);

        imageView.setImageDrawable(newDrawable);
    }
}
