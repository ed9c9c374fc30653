/*
 * Serves as the launch screen: a user whose stored account still has a token is forwarded to
 * LantalixActivity, and anyone else sees a five-page onboarding pager ending in a login page.
 * onCreate builds the pager and four background color animators. Through buildAnimators it also
 * builds ObjectAnimators that move, scale, rotate and fade a phone mockup, the snapshot views
 * inside it and a static map image. None of these animators is ever started: onPageScrolled scrubs
 * them with setCurrentPlayTime, so the swipe offset drives each transition, while onPageSelected
 * plays or resets the snapshot views' own animations.
 */
package com.lantalix;

import android.accounts.Account;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lantalix.graph.Settings;
import com.lantalix.ui.BaseActivity;
import com.lantalix.ui.onboarding.JourneySnapshotView;
import com.lantalix.ui.onboarding.PhoneView;
import com.lantalix.ui.onboarding.PlanSnapshotView;
import com.lantalix.ui.widget.IndicatorView;
import com.lantalix.util.AccountUtils;
import com.lantalix.util.AnalyticsHelper;
import com.lantalix.util.ContextUtils;
import com.lantalix.util.ImageLoader;
import com.lantalix.util.LogUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class WelcomeActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    private static String TAG = "WelcomeActivity";
    /**
     * Read with true as the default, so the first launch shows onboarding even if an account is
     * stored; onCreate writes false on every launch that is not forwarded.
     */
    private static String PREF_KEY_AUTH_AGAIN = "key_auth_again_1";

    /**
     * Only a scale for scrubbing: onPageScrolled multiplies it by the page offset, so the elapsed
     * fraction equals the offset (half a swipe gives 500 of 1000 ms) as long as setDuration and
     * the play-time computation use this same constant.
     */
    private static int COLOR_ANIMATOR_DURATION = 1000;
    /**
     * Shared duration of all phone, snapshot and map animators, used the same way as the color
     * duration.
     */
    private static int VALUE_ANIMATOR_DURATION = 1000;

    private PhoneView mPhoneView;
    private View mPhoneContentView;
    private PlanSnapshotView mPlanSnapshot;
    private View mPlanContentView;
    private ObjectAnimator mPhoneAnimatorScaleUp;
    private ObjectAnimator mPhoneAnimatorRotate;
    private ObjectAnimator mPhoneAnimatorScrollOut;
    private ObjectAnimator mPhoneMapAnimatorScrollOut;
    private ObjectAnimator mPhoneContentAnimatorScaleUp;
    private ObjectAnimator mPhoneContentAnimatorFadeOut;
    private ObjectAnimator mPhonePlanAnimatorFadeIn;
    private ObjectAnimator mPhonePlanAnimatorRotate;
    private ImageView mPhoneMapView;
    private ObjectAnimator mPhoneMapAnimatorRotate;
    private JourneySnapshotView mJourneySnapshot;
    private IndicatorView mIndicatorView;
    private ViewPager mViewPager;

    /**
     * One animator per page transition: entry i blends page i's background color into page i+1's,
     * so four entries cover five pages; entry 0 starts and ends on the same color.
     */
    private ValueAnimator[] mColorAnimators;
    /**
     * Set once as the container background; onPageScrolled rewrites its color in place instead of
     * replacing the drawable.
     */
    private ColorDrawable mBackgroundDrawable;

    /**
     * buildAnimators derives every size and position from the x (width) of this size, using it for
     * vertical placement too.
     */
    private Point mScreenSize;

    /**
     * Either forwards straight to LantalixActivity when a stored account still has a token, or
     * builds the onboarding pager and all scroll-driven animators.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // auto login
        Account account = AccountUtils.getActiveAccount(this);
        // Auto-login needs both an active account and a cleared flag; with no account or the flag
        // still set, the onboarding UI is built instead.
        if (account != null && !authAgain()) {
            String token = AccountUtils.getAuthToken(this, account, "auth");
            // A missing or empty token falls through to onboarding.
            if (!TextUtils.isEmpty(token)) {
                AccountUtils.setActiveAccount(this, account.name);

                // The custom action travels with an explicit class, so the intent resolves only to
                // LantalixActivity.
                Intent dashboard = new Intent("com.lantalix.action.ORIGINAL_USER");
                dashboard.setClass(this, LantalixActivity.class);
                startActivity(dashboard);
                // finish() plus return removes this activity and skips all layout and animator
                // setup below.
                this.finish();
                return;
            }
        }
        // Reached on every non-forwarded launch, including when an account exists but has no
        // token, so a later launch can try auto-login.
        clearAuthAgain();

        setContentView(R.layout.activity_welcome);

        AnalyticsHelper.send("user", "click", "launch without signin");

        mScreenSize = ContextUtils.INSTANCE.getDisplaySize(this);

        View containerView = findViewById(R.id.container);
        mPhoneView = (PhoneView) findViewById(R.id.phone_view);

        mPhoneContentView = findViewById(R.id.journey_snap_container);
        mJourneySnapshot = (JourneySnapshotView) findViewById(R.id.journey_snap);

        mPlanContentView = findViewById(R.id.plan_snap_container);
        mPlanSnapshot = (PlanSnapshotView) findViewById(R.id.plan_snap);

        mIndicatorView = (IndicatorView) findViewById(R.id.indicator_view);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setOnPageChangeListener(this);
        // With only five pages, a limit of 5 keeps every other page's fragment alive while the
        // user swipes back and forth.
        mViewPager.setOffscreenPageLimit(5);

        IntroPageAdapter pagerAdapter = new IntroPageAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(pagerAdapter);
        mIndicatorView.setCurrentIndex(0);
        mIndicatorView.setIndicatorCount(pagerAdapter.getCount());

        Resources res = getResources();
        // Shows app_bg_color_2 until the first scroll callback overwrites it with a color from
        // mColorAnimators.
        mBackgroundDrawable = new ColorDrawable(res.getColor(R.color.app_bg_color_2));
        // setBackground exists only from API 16 (Jelly Bean); older releases need
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            containerView.setBackground(mBackgroundDrawable);
        } else {
            containerView.setBackgroundDrawable(mBackgroundDrawable);
        }
        mColorAnimators = new ValueAnimator[4];
        mColorAnimators[0] = ValueAnimator.ofObject(
                new ArgbEvaluator(),
                getResources().getColor(R.color.main_color),
                getResources().getColor(R.color.main_color)
        );
        mColorAnimators[1] = ValueAnimator.ofObject(
                new ArgbEvaluator(),
                getResources().getColor(R.color.main_color),
                getResources().getColor(R.color.plan_color)
        );
        mColorAnimators[2] = ValueAnimator.ofObject(
                new ArgbEvaluator(),
                getResources().getColor(R.color.plan_color),
                getResources().getColor(R.color.modern_green)
        );
        mColorAnimators[3] = ValueAnimator.ofObject(
                new ArgbEvaluator(),
                getResources().getColor(R.color.modern_green),
                getResources().getColor(R.color.main_color)
        );
        // The duration must match the multiplier in onPageScrolled so a full swipe lands on the
        // end color.
        for (ValueAnimator animator : mColorAnimators) {
            animator.setDuration(COLOR_ANIMATOR_DURATION);
        }

        // Runs before the map view lookup and buildAnimators; failures inside it are swallowed, so
        // setup continues either way.
        printKeyHash();

        // Must be assigned before buildAnimators, which resizes, positions and animates this view.
        mPhoneMapView = (ImageView) findViewById(R.id.map_snap);
        buildAnimators();
    }

    /**
     * Returns true when the key has never been written to the default shared preferences.
     */
    private boolean authAgain() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return pref.getBoolean(PREF_KEY_AUTH_AGAIN, true);
    }

    private void clearAuthAgain() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // apply() writes to disk asynchronously, while the in-memory preferences show false at
        // once.
        pref.edit().putBoolean(PREF_KEY_AUTH_AGAIN, false).apply();
    }

    /**
     * Looks up the signatures of the com.lantalix package and passes each one's bytes to a new SHA
     * MessageDigest; a missing package or algorithm is caught and ignored.
     */
    private void printKeyHash() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    "com.lantalix",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
    }

    /**
     * Sizes and places the phone mockup, its content view, the plan view and the map view from the
     * screen width, then builds one ObjectAnimator per scroll effect with start and end values
     * precomputed here, so onPageScrolled only moves play time. Views scale and rotate about their
     * centers, so final positions are picked to line those centers up: a 1080-wide screen gives a
     * 162-pixel phone whose final x is (1080 - 162) / 2 = 459.
     */
    private void buildAnimators() {
        LogUtils.LOGD("devtag", "phone w=" + mPhoneView.getMeasuredWidth() + " h=" + mPhoneView.getMeasuredHeight());
        // setup offset and scale
        int phoneWidth = (int) (mScreenSize.x * 0.15f);
        // Height is derived from the width by PhoneView.computePhoneHeight; only the width is
        // written to the layout params.
        int phoneHeight = PhoneView.computePhoneHeight(phoneWidth);
        RelativeLayout.LayoutParams phoneParams = (RelativeLayout.LayoutParams) mPhoneView.getLayoutParams();
        phoneParams.width = phoneWidth;
        mPhoneView.setLayoutParams(phoneParams);
        float phoneX = mScreenSize.x * 0.2f;
        // Puts the phone's bottom edge at 0.9 of the screen width, measured down from the top.
        float phoneY = mScreenSize.x - phoneHeight - mScreenSize.x * 0.1f;
        mPhoneView.setX(phoneX);
        mPhoneView.setY(phoneY);
        // Scale that makes the phone 90% of the screen width tall; with a phone height of 324 on a
        // 1080-wide screen this is 972 / 324 = 3.
        float scaleRatio = mScreenSize.x * 0.9f / phoneHeight;
        // Integer division runs before the float conversion, so an odd difference drops half a
        // pixel (919 / 2 gives 459).
        float phoneFinalX = (mScreenSize.x - phoneWidth) / 2;
        float phoneFinalY = (mScreenSize.x - phoneHeight) / 2;

        // setup animator for scale up
        PropertyValuesHolder phoneScaleUpXPVH = PropertyValuesHolder.ofFloat(
                "x",
                phoneX,
                phoneFinalX
        );
        PropertyValuesHolder phoneScaleUpYPVH = PropertyValuesHolder.ofFloat(
                "y",
                phoneY,
                phoneFinalY
        );
        PropertyValuesHolder phoneScaleUpScaleXPVH = PropertyValuesHolder.ofFloat(
                View.SCALE_X,
                1f,
                scaleRatio
        );
        PropertyValuesHolder phoneScaleUpScaleYPVH = PropertyValuesHolder.ofFloat(
                View.SCALE_Y,
                1f,
                scaleRatio
        );
        mPhoneAnimatorScaleUp = ObjectAnimator.ofPropertyValuesHolder(
                mPhoneView,
                phoneScaleUpXPVH,
                phoneScaleUpYPVH,
                phoneScaleUpScaleXPVH,
                phoneScaleUpScaleYPVH
        );
        mPhoneAnimatorScaleUp.setDuration(VALUE_ANIMATOR_DURATION);

        // setup animator for phone rotate
        PropertyValuesHolder phoneRotateRVH = PropertyValuesHolder.ofFloat(
                View.ROTATION,
                0f,
                -90
        );
        // Negative rotation turns the phone a quarter turn counter-clockwise, matching the plan
        // view's turn on the same page transition.
        mPhoneAnimatorRotate = ObjectAnimator.ofPropertyValuesHolder(
                mPhoneView,
                phoneRotateRVH
        );
        mPhoneAnimatorRotate.setDuration(VALUE_ANIMATOR_DURATION);

        // setup animator for scroll out animation;
        PropertyValuesHolder phoneScrollOutXPVH = PropertyValuesHolder.ofFloat(
                "x",
                phoneFinalX,
                phoneFinalX - mScreenSize.x
        );
        // Slides the phone exactly one screen width to the left, off screen, as the last intro
        // page gives way to the login page.
        mPhoneAnimatorScrollOut = ObjectAnimator.ofPropertyValuesHolder(
                mPhoneView,
                phoneScrollOutXPVH
        );
        // Linear, so the phone keeps pace with the sliding page during the final swipe, while the
        // other animators keep the default easing.
        mPhoneAnimatorScrollOut.setInterpolator(new LinearInterpolator());
        mPhoneAnimatorScrollOut.setDuration(VALUE_ANIMATOR_DURATION);

        // scale and set position for content view(inside phone)
        double phoneContentHeightRatio = 0.752;
        double phoneContentWidthRatio = 0.898;
        // Content area is 89.8% of the phone width and 75.2% of its height; the casts truncate, so
        // 162 * 0.898 = 145.476 becomes 145.
        int phoneContentWidth = (int) (phoneWidth * phoneContentWidthRatio);
        int phoneContentHeight = (int) (phoneHeight * phoneContentHeightRatio);
        RelativeLayout.LayoutParams phoneContentParams = (RelativeLayout.LayoutParams) mPhoneContentView.getLayoutParams();
        phoneContentParams.width = phoneContentWidth;
        phoneContentParams.height = phoneContentHeight;
        mPhoneContentView.setLayoutParams(phoneContentParams);
        // The content starts 11.8% of the phone height below the phone's top and is centered
        // horizontally in the frame.
        float phoneContentY = phoneY + phoneHeight * 0.118f;
        float phoneContentX = phoneX + (phoneWidth - phoneContentWidth) / 2;
        mPhoneContentView.setX(phoneContentX);
        mPhoneContentView.setY(phoneContentY);
        float phoneContentFinalX = (mScreenSize.x - phoneContentWidth) / 2;
        // Both views scale about their own centers by scaleRatio, so they stay aligned because the
        // content's center lies near the phone's: 0.118 + 0.752 / 2 = 0.494 of the phone height
        // below its top, against 0.5.
        float phoneContentFinalY = (mScreenSize.x - phoneHeight) / 2 + phoneHeight * 0.118f;

        // setup animator for phone content view scale up
        PropertyValuesHolder phoneContentScaleUpXPVH = PropertyValuesHolder.ofFloat(
                "x",
                phoneContentX,
                phoneContentFinalX
        );
        PropertyValuesHolder phoneContentScaleUpYPVH = PropertyValuesHolder.ofFloat(
                "y",
                phoneContentY,
                phoneContentFinalY
        );
        PropertyValuesHolder phoneContentScaleUpScaleXPVH = PropertyValuesHolder.ofFloat(
                View.SCALE_X,
                1f,
                scaleRatio
        );
        PropertyValuesHolder phoneContentScaleUpScaleYPVH = PropertyValuesHolder.ofFloat(
                View.SCALE_Y,
                1f,
                scaleRatio
        );
        mPhoneContentAnimatorScaleUp = ObjectAnimator.ofPropertyValuesHolder(
                mPhoneContentView,
                phoneContentScaleUpXPVH,
                phoneContentScaleUpYPVH,
                phoneContentScaleUpScaleXPVH,
                phoneContentScaleUpScaleYPVH
        );
        mPhoneContentAnimatorScaleUp.setDuration(VALUE_ANIMATOR_DURATION);

        // setup animator for phone content view fadeout
        PropertyValuesHolder phoneContentFadeOutAlphaPVH = PropertyValuesHolder.ofFloat(
                View.ALPHA,
                1f,
                0
        );
        mPhoneContentAnimatorFadeOut = ObjectAnimator.ofPropertyValuesHolder(
                mPhoneContentView,
                phoneContentFadeOutAlphaPVH
        );
        mPhoneContentAnimatorFadeOut.setDuration(VALUE_ANIMATOR_DURATION);

        // setup animator for PlanSnapshotView
        int planWidth = (int) (phoneContentWidth * scaleRatio);
        float planScaledHeight = phoneContentHeight * scaleRatio;
        int planHeight = (int) planScaledHeight;
        RelativeLayout.LayoutParams planParams =  (RelativeLayout.LayoutParams) mPlanContentView.getLayoutParams();
        planParams.width = planWidth;
        planParams.height = planHeight;
        mPlanContentView.setLayoutParams(planParams);
        float planFinalX = (mScreenSize.x - planWidth) / 2;
        float scaledPhoneHeight = phoneHeight * scaleRatio;
        // The scaled phone's center ends at half the width, so its top is (width -
        // scaledPhoneHeight) / 2, and the screen area begins 11.8% of the scaled height below
        // that.
        float planFinalY = (mScreenSize.x - scaledPhoneHeight) / 2f + 0.118f * scaledPhoneHeight;
        mPlanContentView.setX(planFinalX);
        mPlanContentView.setY(planFinalY);
        // Stays hidden until mPhonePlanAnimatorFadeIn is scrubbed during the swipe from the second
        // to the third page.
        mPlanContentView.setAlpha(0);
        PropertyValuesHolder planFadeInAlphaPVH = PropertyValuesHolder.ofFloat(
                View.ALPHA,
                0,
                1f
        );
        mPhonePlanAnimatorFadeIn = ObjectAnimator.ofPropertyValuesHolder(
                mPlanContentView,
                planFadeInAlphaPVH
        );
        mPhonePlanAnimatorFadeIn.setDuration(VALUE_ANIMATOR_DURATION);

        // setup animator for phone plan content view rotate
        PropertyValuesHolder phonePlanFadeOutAlphaPVH = PropertyValuesHolder.ofFloat(
                View.ALPHA,
                1f,
                0
        );
        PropertyValuesHolder phonePlanRotateRVH = PropertyValuesHolder.ofFloat(
                View.ROTATION,
                0f,
                -90
        );
        // The plan view fades out while taking the same quarter turn as the phone, as the map
        // fades in, in the swipe from the third to the fourth page.
        mPhonePlanAnimatorRotate = ObjectAnimator.ofPropertyValuesHolder(
                mPlanContentView,
                phonePlanFadeOutAlphaPVH,
                phonePlanRotateRVH
        );
        mPhonePlanAnimatorRotate.setDuration(VALUE_ANIMATOR_DURATION);


        // setup animator for static map
        RelativeLayout.LayoutParams mapParams = (RelativeLayout.LayoutParams) mPhoneMapView.getLayoutParams();
        // Width and height are swapped relative to the plan view, so when its rotation returns to
        // 0 the map lies in landscape within the turned phone.
        mapParams.width = planHeight;
        mapParams.height = planWidth;
        mPhoneMapView.setLayoutParams(mapParams);
        mPhoneMapView.setBackgroundColor(Color.BLUE);
        float mapFinalX = (mScreenSize.x - planHeight) / 2;
        // Centers the map on the plan view's center; with the default center pivot, the initial 90
        // degree rotation makes its footprint match the plan view's.
        float mapFinalY = planFinalY + planScaledHeight / 2f - planWidth / 2;
        mPhoneMapView.setX(mapFinalX);
        mPhoneMapView.setY(mapFinalY);
        // Starts a quarter turn clockwise so it lines up with the upright plan view before its
        // animator turns it back to 0.
        mPhoneMapView.setRotation(90);
        LogUtils.LOGD("devtag", "mapInitWidth=" + planHeight + " mapInitHeight=" + planWidth);

        // Locale.US keeps the %d sizes in ASCII digits; the requested size is the map view's own
        // width by height, planHeight by planWidth.
        String url = String.format(Locale.US,
                Settings.GOOGLE_APIS + "/maps/api/staticmap?size=%dx%d&markers=" +
                        "|51.501,-0.125" +
                        "|51.507,-0.166" +
                        "|51.504,-0.076" +
                        "|51.484,-0.604" +
                        "|51.386,-2.362" +
                        "|51.381,-2.360" +
                        "|51.179,-1.826",
                planHeight,
                planWidth
        );
        // Loading is handed to ImageLoader with the target view; the zero play time set below
        // keeps the view transparent until its rotate animator is scrubbed.
        ImageLoader.load(url, mPhoneMapView);

        // setup animator for map rotate
        PropertyValuesHolder mapRotateAlphaPVH = PropertyValuesHolder.ofFloat(
                View.ALPHA,
                0f,
                1f
        );
        PropertyValuesHolder mapRotateRVH = PropertyValuesHolder.ofFloat(
                View.ROTATION,
                90f,
                0f
        );
        mPhoneMapAnimatorRotate = ObjectAnimator.ofPropertyValuesHolder(
                mPhoneMapView,
                mapRotateAlphaPVH,
                mapRotateRVH
        );
        mPhoneMapAnimatorRotate.setDuration(VALUE_ANIMATOR_DURATION);
        // Applies the start values at once, alpha 0 and rotation 90, so the map is hidden before
        // its transition begins.
        mPhoneMapAnimatorRotate.setCurrentPlayTime(0);


        // setup animator for map out
        PropertyValuesHolder mapOutXPVH = PropertyValuesHolder.ofFloat(
                "x",
                mapFinalX,
                mapFinalX - mScreenSize.x
        );
        mPhoneMapAnimatorScrollOut = ObjectAnimator.ofPropertyValuesHolder(
                mPhoneMapView,
                mapOutXPVH
        );
        // Linear like the phone's scroll-out and moving the same distance, so map and phone leave
        // together with the page.
        mPhoneMapAnimatorScrollOut.setInterpolator(new LinearInterpolator());
        mPhoneMapAnimatorScrollOut.setDuration(VALUE_ANIMATOR_DURATION);

    }

    /**
     * ViewPager reports the left page's index and how far, from 0 to under 1, the next page has
     * slid in, and each play time is that fraction of the duration. Halfway from the second to the
     * third page gives position 1, offset 0.5 and play time 500, so the background sits halfway
     * from main_color to plan_color and the content and plan views are half faded.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Position 4, the login page, has no following page and so no animator; the guard also
        // keeps the index inside the four-entry array.
        if (position >= mColorAnimators.length) {
            return;
        }
        ValueAnimator animator = mColorAnimators[position];
        animator.setCurrentPlayTime((long) (COLOR_ANIMATOR_DURATION * positionOffset));
        // ArgbEvaluator yields a boxed Integer, hence the cast.
        mBackgroundDrawable.setColor((Integer) animator.getAnimatedValue());

        // do other animations
        long playTime = (long) (VALUE_ANIMATOR_DURATION * positionOffset);
        // Each branch scrubs only the animators of one transition; the rest keep the values they
        // were last set to.
        if (position == 0) {
            mPhoneAnimatorScaleUp.setCurrentPlayTime(playTime);
            mPhoneContentAnimatorScaleUp.setCurrentPlayTime(playTime);
        } else if (position == 1) {
            mPhoneContentAnimatorFadeOut.setCurrentPlayTime(playTime);
            mPhonePlanAnimatorFadeIn.setCurrentPlayTime(playTime);
        } else if (position == 2) {
            mPhoneAnimatorRotate.setCurrentPlayTime(playTime);
            mPhonePlanAnimatorRotate.setCurrentPlayTime(playTime);
            mPhoneMapAnimatorRotate.setCurrentPlayTime(playTime);
        } else if (position == 3) {
            mPhoneAnimatorScrollOut.setCurrentPlayTime(playTime);
            mPhoneMapAnimatorScrollOut.setCurrentPlayTime(playTime);
        }
    }

    /**
     * Keeps the indicator in step and drives the snapshot views' own animations: page 1 plays the
     * journey scroll and page 2 the plan intro, while returning to page 0 or 1 resets the
     * animation of the page after it so it can replay; pages 3 and 4 only move the indicator.
     */
    @Override
    public void onPageSelected(int position) {
        mIndicatorView.setCurrentIndex(position);
        if (position == 0) {
            mJourneySnapshot.resetScrollAnimation();
        } else if (position == 1) {
            mJourneySnapshot.playScrollAnimation();
            mPlanSnapshot.resetIntroAnimation();
        } else if (position == 2) {
            mPlanSnapshot.playIntroAnimation();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Supplies five pages: four IntroFragments that differ only in the icon, title and subtitle
     * resource IDs given as arguments, then a LoginFragment. getCount must stay in step with the
     * branches here, the four color animators and the position checks in the listener methods.
     */
    private static class IntroPageAdapter extends FragmentStatePagerAdapter {
        public IntroPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions outside 0 to 4 return null; the count of 5 keeps ViewPager from asking for
            // them.
            Fragment fragment = null;
            if (position == 0) {
                fragment = new IntroFragment();
                Bundle args = new Bundle();
                // Arguments carry resource IDs, not resolved strings or drawables.
                args.putInt("arg_icon_res_id", R.drawable.ic_explore_grey600_36dp);
                args.putInt("arg_title_res_id", R.string.app_welcome_title);
                args.putInt("arg_subtitle_res_id", R.string.app_welcome_subtitle);
                fragment.setArguments(args);
            } else if (position == 1) {
                fragment = new IntroFragment();
                Bundle args = new Bundle();
                args.putInt("arg_icon_res_id", R.drawable.ic_explore_grey600_36dp);
                args.putInt("arg_title_res_id", R.string.app_journey_title);
                args.putInt("arg_subtitle_res_id", R.string.app_journey_subtitle);
                fragment.setArguments(args);
            } else if (position == 2) {
                fragment = new IntroFragment();
                Bundle args = new Bundle();
                args.putInt("arg_icon_res_id", R.drawable.ic_pin_drop_grey600_36dp);
                args.putInt("arg_title_res_id", R.string.app_plan_title);
                args.putInt("arg_subtitle_res_id", R.string.app_plan_subtitle);
                fragment.setArguments(args);
            } else if (position == 3) {
                fragment = new IntroFragment();
                Bundle args = new Bundle();
                args.putInt("arg_icon_res_id", R.drawable.ic_explore_grey600_36dp);
                args.putInt("arg_title_res_id", R.string.app_on_going_title);
                args.putInt("arg_subtitle_res_id", R.string.app_on_going_subtitle);
                fragment.setArguments(args);
            } else if (position == 4) {
                // The login page is created without arguments.
                fragment = new LoginFragment();
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 5;
        }
    }
}
