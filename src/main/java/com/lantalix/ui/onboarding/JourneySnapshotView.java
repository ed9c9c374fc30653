/*
 * Shows a journey preview that scrolls itself: a ScrollView whose single vertical LinearLayout
 * holds two day headings with their place entries, all built in the constructor.
 * playScrollAnimation builds a ValueAnimator on first use, after layout, because the scroll
 * distance is the summed measured height of the first five rows. It then scrolls from the top to
 * that offset once. resetScrollAnimation returns to the top and lets the animation play again.
 * Touch events reaching this view are not consumed.
 */
package com.lantalix.ui.onboarding;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.lantalix.R;

public class JourneySnapshotView extends ScrollView {

    /**
     * Delay and duration in milliseconds: scrolling begins half a second after start and lasts two
     * seconds.
     */
    private static final long ANIM_START_DELAY = 500;
    private static final long ANIM_DURATION = 2000;

    private ValueAnimator mScrollAnimator;
    /**
     * Blocks replaying until resetScrollAnimation clears it.
     */
    private boolean mAnimationPlayed = false;

    public JourneySnapshotView(Context context) {
        this(context, null);
    }

    public JourneySnapshotView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public JourneySnapshotView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    private void init(Context context) {
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        // Width matches the scroll view and height wraps the children, so the content can be
        // taller than the viewport and scroll.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        content.setLayoutParams(layoutParams);

        addView(content);

        setBackgroundColor(Color.WHITE);
        buildContent(context, content);

    }

    /**
     * Must run after layout, since it reads measured heights. The first five children are day 1
     * and its four places, so the end offset moves the day 2 heading toward the top.
     */
    private void buildAnimation() {
        ViewGroup content = (ViewGroup) getChildAt(0);

        int scrollHeight = 0;

        for (int i = 0; i < 5; i++) {
            scrollHeight += content.getChildAt(i).getMeasuredHeight();
        }

        mScrollAnimator = ValueAnimator.ofFloat(0, scrollHeight);
        mScrollAnimator.setStartDelay(ANIM_START_DELAY);
        mScrollAnimator.setDuration(ANIM_DURATION);
        mScrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame scrolls to the animated offset, truncated to whole pixels.
                float value = (Float) animation.getAnimatedValue();

                scrollTo(0, (int) value);
            }
        });
    }

    /**
     * Adds nine rows in order: day 1, four places, day 2, three places; buildAnimation depends on
     * this order. Each place takes its name from a string resource and gets its own photo count.
     */
    private void buildContent(Context context, ViewGroup root) {
        Resources resources = getResources();

        JourneyDaySnapshotView dayScheduleA = new JourneyDaySnapshotView(context);
        dayScheduleA.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        dayScheduleA.setDayNumber(1);
        root.addView(dayScheduleA);

        JourneyPlaceSnapshotView placeScheduleA = new JourneyPlaceSnapshotView(context);
        placeScheduleA.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        placeScheduleA.setPlaceName(resources.getString(R.string.sample_place_1));
        root.addView(placeScheduleA);
        // Called after addView; it rerolls the colours and requests a new layout so the extra
        // photo rows fit.
        placeScheduleA.setPhotoCount(6);

        placeScheduleA = new JourneyPlaceSnapshotView(context);
        placeScheduleA.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        placeScheduleA.setPlaceName(resources.getString(R.string.sample_place_2));
        root.addView(placeScheduleA);
        placeScheduleA.setPhotoCount(5);

        placeScheduleA = new JourneyPlaceSnapshotView(context);
        placeScheduleA.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        placeScheduleA.setPlaceName(resources.getString(R.string.sample_place_3));
        root.addView(placeScheduleA);
        placeScheduleA.setPhotoCount(3);

        placeScheduleA = new JourneyPlaceSnapshotView(context);
        placeScheduleA.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        placeScheduleA.setPlaceName(resources.getString(R.string.sample_place_4));
        root.addView(placeScheduleA);
        placeScheduleA.setPhotoCount(3);

        dayScheduleA = new JourneyDaySnapshotView(context);
        dayScheduleA.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        dayScheduleA.setDayNumber(2);
        root.addView(dayScheduleA);

        placeScheduleA = new JourneyPlaceSnapshotView(context);
        placeScheduleA.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        placeScheduleA.setPlaceName(resources.getString(R.string.sample_place_5));
        root.addView(placeScheduleA);
        placeScheduleA.setPhotoCount(4);

        placeScheduleA = new JourneyPlaceSnapshotView(context);
        placeScheduleA.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        placeScheduleA.setPlaceName(resources.getString(R.string.sample_place_6));
        root.addView(placeScheduleA);
        placeScheduleA.setPhotoCount(6);

        placeScheduleA = new JourneyPlaceSnapshotView(context);
        placeScheduleA.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        placeScheduleA.setPlaceName(resources.getString(R.string.sample_place_7));
        root.addView(placeScheduleA);
        placeScheduleA.setPhotoCount(5);
    }

    /**
     * Plays at most once per reset; the animator is built on first use and reused afterwards.
     */
    public void playScrollAnimation() {
        if (!mAnimationPlayed) {
            if (mScrollAnimator == null) {
                buildAnimation();
            }
            
            mAnimationPlayed = true;
            mScrollAnimator.start();
        }
    }

    public void resetScrollAnimation() {
        // The animator is only built on the first play
        if (mScrollAnimator != null) {
            // end() jumps to the final offset, then setCurrentPlayTime(0) moves the value back to
            // zero, which scrolls to the top through the update listener.
            mScrollAnimator.end();
            mScrollAnimator.setCurrentPlayTime(0);
        }
        
        mAnimationPlayed = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches are not consumed here; scrolling is driven by the animator.
        return false;
    }

}
