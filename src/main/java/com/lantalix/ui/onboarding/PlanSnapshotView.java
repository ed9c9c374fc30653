/*
 * Shows a fixed itinerary of three day headers and ten sample places in a vertical list that the
 * user cannot scroll, and plays a scripted intro that rearranges and reveals those rows. The
 * constructor builds every row up front, with the last four at zero alpha. playIntroAnimation
 * builds the AnimatorSet on first use from the rows' measured sizes, so it needs to run after
 * layout. It plays the set at most once until resetIntroAnimation restores the starting state.
 * Animation targets are found by child index, so the order in which rows are added must not
 * change.
 */
package com.lantalix.ui.onboarding;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.lantalix.R;

/**
 * PlanSnapshotView is quite simple --it's basically a series of days and places
 * contained in a scroll view. It doesn't do any fancy drawing or anything. The 
 * tricky part is the intro animation.
 */
public class PlanSnapshotView extends ScrollView {

    /**
     * Wait before the whole set starts, in milliseconds.
     */
    private static final long               ANIM_START_DELAY    = 500;
    /**
     * Base unit for every step's delay and duration; for example ANIM_DURATION / 5 is 400 ms and
     * ANIM_DURATION / 20 is 100 ms.
     */
    private static final long               ANIM_DURATION       = 2000;

    /**
     * Built lazily and then kept, so its offsets stay based on the sizes measured at the first
     * play even if the view is resized later.
     */
    private AnimatorSet mIntroAnimation;
    /**
     * Blocks a second start until resetIntroAnimation clears it.
     */
    private boolean mAnimationPlayed = false;

    public PlanSnapshotView(Context context) {
        this(context, null);
    }

    public PlanSnapshotView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlanSnapshotView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // The single direct child of the scroll view; its height wraps its rows, so it can grow
        // taller than the view and be scrolled.
        LinearLayout vg = new LinearLayout(context);
        vg.setOrientation(LinearLayout.VERTICAL);
        vg.setLayoutParams(new FrameLayout.LayoutParams(
                                                FrameLayout.LayoutParams.MATCH_PARENT,
                                                FrameLayout.LayoutParams.WRAP_CONTENT));
        addView(vg);

        setBackgroundColor(Color.WHITE);

        buildContent(context, vg);

    }

    /**
     * Adds thirteen rows in a fixed order that buildAnimation relies on: index 0 is day 1, 1 to 4
     * are places a to d, 5 is day 2, 6 to 8 are places e to g, 9 is day 3 and 10 to 12 are places
     * h to j. Every photo count is zero.
     */
    private void buildContent(Context context, ViewGroup vg) {
        Resources res = getResources();
        JourneyDaySnapshotView dayView;
        JourneyPlaceSnapshotView placeView;

        // build day 1
        dayView = new JourneyDaySnapshotView(context);
        dayView.setLayoutParams(new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT));
        dayView.setDayNumber(1);
        vg.addView(dayView);

        // build place a
        placeView = new JourneyPlaceSnapshotView(context);
        placeView.setLayoutParams(new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT));
        placeView.setPlaceName(res.getString(R.string.sample_place_1));
        placeView.setPhotoCount(0);
        vg.addView(placeView);

        // build place b
        placeView = new JourneyPlaceSnapshotView(context);
        placeView.setLayoutParams(new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT));
        placeView.setPlaceName(res.getString(R.string.sample_place_2));
        placeView.setPhotoCount(0);
        vg.addView(placeView);

        // build place c
        placeView = new JourneyPlaceSnapshotView(context);
        placeView.setLayoutParams(new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT));
        placeView.setPlaceName(res.getString(R.string.sample_place_3));
        placeView.setPhotoCount(0);
        vg.addView(placeView);

        // build place d
        placeView = new JourneyPlaceSnapshotView(context);
        placeView.setLayoutParams(new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT));
        placeView.setPlaceName(res.getString(R.string.sample_place_4));
        placeView.setPhotoCount(0);
        vg.addView(placeView);

        // build day 2
        dayView = new JourneyDaySnapshotView(context);
        dayView.setLayoutParams(new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT));
        dayView.setDayNumber(2);
        vg.addView(dayView);

        // build place e
        placeView = new JourneyPlaceSnapshotView(context);
        placeView.setLayoutParams(new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT));
        placeView.setPlaceName(res.getString(R.string.sample_place_5));
        placeView.setPhotoCount(0);
        vg.addView(placeView);

        // build place f
        placeView = new JourneyPlaceSnapshotView(context);
        placeView.setLayoutParams(new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT));
        placeView.setPlaceName(res.getString(R.string.sample_place_6));
        placeView.setPhotoCount(0);
        vg.addView(placeView);

        // build place g
        placeView = new JourneyPlaceSnapshotView(context);
        placeView.setLayoutParams(new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT));
        placeView.setPlaceName(res.getString(R.string.sample_place_7));
        placeView.setPhotoCount(0);
        vg.addView(placeView);

        // build day 3
        dayView = new JourneyDaySnapshotView(context);
        dayView.setLayoutParams(new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT));
        dayView.setDayNumber(3);
        // Day 3 and the three places after it start invisible; the last loop of buildAnimation
        // fades them in one by one.
        dayView.setAlpha(0f);
        vg.addView(dayView);

        // build place h
        placeView = new JourneyPlaceSnapshotView(context);
        placeView.setLayoutParams(new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT));
        placeView.setPlaceName(res.getString(R.string.sample_place_8));
        placeView.setPhotoCount(0);
        placeView.setAlpha(0f);
        vg.addView(placeView);

        // build place i
        placeView = new JourneyPlaceSnapshotView(context);
        placeView.setLayoutParams(new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT));
        placeView.setPlaceName(res.getString(R.string.sample_place_9));
        placeView.setPhotoCount(0);
        placeView.setAlpha(0f);
        vg.addView(placeView);

        // build place j
        placeView = new JourneyPlaceSnapshotView(context);
        placeView.setLayoutParams(new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT));
        placeView.setPlaceName(res.getString(R.string.sample_place_10));
        placeView.setPhotoCount(0);
        placeView.setAlpha(0f);
        vg.addView(placeView);

    }

    /**
     * Chains the steps with AnimatorSet builder calls. Children 3 and 2 swap places, child 4
     * slides out to the right and fades, every later child moves up into the gap, and the list
     * scrolls down. The hidden rows are then scrolled to and faded in one at a time. Offsets come
     * from getMeasuredHeight and getMeasuredWidth, which are zero before the first measure pass.
     */
    private void buildAnimation() {
        mIntroAnimation = new AnimatorSet();

        // The LinearLayout added in init.
        ViewGroup vg = (ViewGroup) getChildAt(0);

        // the first part of the animation is that two items swap places
        View placeA = vg.getChildAt(3);
        // Child 3 rises by its own height while child 2 drops by that same height, so the two
        // trade slots when their heights are equal.
        ObjectAnimator animDayUp = ObjectAnimator.ofPropertyValuesHolder(
                                                    placeA,
                                                    PropertyValuesHolder.ofFloat(View.TRANSLATION_Y,
                                                                            0f, -placeA.getMeasuredHeight()));
        animDayUp.setDuration(ANIM_DURATION / 2);

        ObjectAnimator animPlaceDown = ObjectAnimator.ofPropertyValuesHolder(
                                                    vg.getChildAt(2),
                                                    PropertyValuesHolder.ofFloat(View.TRANSLATION_Y,
                                                                            0f, placeA.getMeasuredHeight()));
        // Starts 400 ms after child 3 does and lasts 500 ms, so it ends inside child 3's 1000 ms
        // move.
        animPlaceDown.setStartDelay(ANIM_DURATION / 5);
        animPlaceDown.setDuration(ANIM_DURATION / 4);

        ObjectAnimator animPlaceUp = null;

        View placeB = vg.getChildAt(4);
        // Child 4 moves right by its full width while fading out, leaving a gap as tall as it is.
        ObjectAnimator animPlaceOut = ObjectAnimator.ofPropertyValuesHolder(
                                                    placeB,
                                                    PropertyValuesHolder.ofFloat(View.TRANSLATION_X,
                                                                            0f, placeB.getMeasuredWidth()),
                                                    PropertyValuesHolder.ofFloat(View.ALPHA,
                                                                            1f, 0f));
        animPlaceOut.setStartDelay(2 * ANIM_DURATION / 5);
        animPlaceOut.setDuration(9 * ANIM_DURATION / 20);

        // scroll so the bottom of the visible items, without "b", reaches the bottom of this view
        int travelDist = 0;
        // Sums children 0 to 8 except child 4, which is gone by the time scrolling starts. With
        // every row 100 px tall and a 500 px view, travelDist is 800 and totalScroll is 300, which
        // brings the bottom of child 8 to the bottom of the view. If that content is shorter than
        // the view, totalScroll is negative.
        for (int i=0; i<9; i++) {
            if (i != 4)
                travelDist += vg.getChildAt(i).getMeasuredHeight();
        }

        int totalScroll = travelDist - getMeasuredHeight();
        ValueAnimator animScrollDown = ValueAnimator.ofFloat(0f, totalScroll);
        animScrollDown.setStartDelay(ANIM_DURATION * 1 / 4);
        animScrollDown.setDuration(ANIM_DURATION * 1 / 2);
        // Scroll position is applied by hand from each animated value, truncated to whole pixels.
        animScrollDown.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (float) animation.getAnimatedValue();
                scrollTo(0, (int) val);
            }
        });

        mIntroAnimation.setStartDelay(ANIM_START_DELAY);
        // play(x).before(y) makes y start after x ends, and y's own start delay counts from then,
        // so child 4 leaves only after the swap's longer move has finished.
        mIntroAnimation.play(animDayUp).with(animPlaceDown).before(animPlaceOut);
        // once "b" is out, every item after it moves up together
        for (int i=5; i<vg.getChildCount(); i++) {
            animPlaceUp = ObjectAnimator.ofPropertyValuesHolder(
                                                vg.getChildAt(i),
                                                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y,
                                                                        0f, -placeB.getMeasuredHeight()));
            animPlaceUp.setStartDelay(ANIM_DURATION / 20);
            animPlaceUp.setDuration(ANIM_DURATION / 4);

            mIntroAnimation.play(animPlaceOut).before(animPlaceUp);
        }
        // Only the last move made by the loop is linked to the scroll; this holds because all of
        // those moves share the same timing.
        mIntroAnimation.play(animPlaceUp).before(animScrollDown);

        // then each of the last four items is scrolled into view and faded in, one after another
        int scrollStart = totalScroll;
        ValueAnimator prevAnim = animScrollDown;
        // Covers the last four children, 9 to 12, which are the rows hidden in buildContent.
        for (int i=vg.getChildCount()-4; i<vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);

            animScrollDown = ValueAnimator.ofFloat(scrollStart, scrollStart + child.getMeasuredHeight());
            scrollStart += child.getMeasuredHeight();
            animScrollDown.setStartDelay(ANIM_DURATION / 5);
            animScrollDown.setDuration(ANIM_DURATION / 5);
            animScrollDown.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float val = (float) animation.getAnimatedValue();
                    scrollTo(0, (int) val);
                }
            });
            // Chaining through prevAnim gives a strict sequence: scroll to a row, fade it in, then
            // scroll to the next row.
            mIntroAnimation.play(prevAnim).before(animScrollDown);
            prevAnim = animScrollDown;

            // The variable is reused here for a fade-in from zero to full alpha.
            animPlaceDown = ObjectAnimator.ofPropertyValuesHolder(
                                                child,
                                                PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f));
            animPlaceDown.setStartDelay(ANIM_DURATION / 20);
            animPlaceDown.setDuration(ANIM_DURATION / 5);

            mIntroAnimation.play(prevAnim).before(animPlaceDown);
            prevAnim = animPlaceDown;
        }
    }

    /**
     * The first call builds the animation from measured sizes, so it has to come after the view
     * has been laid out.
     */
    public void playIntroAnimation() {
        if (mIntroAnimation == null)
            buildAnimation();

        if (!mAnimationPlayed) {
            mAnimationPlayed = true;
            mIntroAnimation.start();
        }
    }

    /**
     * Ending the set jumps every animator to its final values. Rewinding each ObjectAnimator to
     * time zero then writes its starting values back: translations return to zero, child 4 becomes
     * opaque and the last four rows become invisible again. The scroll animators are plain
     * ValueAnimators, so scrolling is reset separately with scrollTo.
     */
    public void resetIntroAnimation() {
        if (mIntroAnimation != null) {
            mIntroAnimation.end();
            for (Animator anim : mIntroAnimation.getChildAnimations()) {
                anim.end();

                if (anim instanceof ObjectAnimator)
                    ((ObjectAnimator)anim).setCurrentPlayTime(0);
            }
            scrollTo(0, 0);
        }
        // Cleared even when the animation was never built, so the next play call can start it.
        mAnimationPlayed = false;
    }

    /**
     * Returning false means this view does not handle touches itself, so the user cannot drag the
     * list; only the intro moves it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
