/*
 * Robolectric tests of the onboarding screen, WelcomeActivity. They swipe its pager page by page
 * and check the titles, the background colours and the phone mock-up's scale, rotation and
 * position. They also render the day headings to check their outlines, and check that a stored
 * account sends a second launch straight on to LantalixActivity. Swipes and animations are driven
 * by hand: fake drags move the pager, the system clock is advanced in steps with the main looper
 * idled around each step, and drawing the root view stands in for a frame.
 */
package com.lantalix;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantalix.ui.RegisterActivity;
import com.lantalix.ui.SignInActivity;
import com.lantalix.ui.onboarding.JourneyDaySnapshotView;
import com.lantalix.ui.onboarding.JourneySnapshotView;
import com.lantalix.ui.onboarding.PlanSnapshotView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @Before
    public void setUp() throws Exception {
        // Starts the shared local server and sets the device id and package signature before each
        // test; the server and its data live on across tests in the same JVM.
        AppHost.setUp();
    }

    /** Drags the pager one page to the left, as a finger does, and lets it settle. */
    private static void swipe(ViewPager pager) throws Exception {
        // The drag covers eight tenths of the width to the left. With a 480 px pager that is 8
        // steps of 48 px, 384 px in all, so the pager moves on to the next page when the drag
        // ends.
        int width = pager.getWidth();
        pager.beginFakeDrag();
        for (int i = 0; i < 8; i++) {
            pager.fakeDragBy(-width / 10f);
        }
        pager.endFakeDrag();
        Canvas frame = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // Frames stop once the scroll offset is a whole multiple of the width, which means the
        // pager rests on a page; at most 100 frames of 16 ms, about 1.6 s, are allowed.
        for (int i = 0; i < 100 && pager.getScrollX() % width != 0; i++) {
            frames(Duration.ofMillis(16));
            pager.getRootView().draw(frame);   // a frame: the pager settles in computeScroll
        }
    }

    /** Lets the snapshot animations run for a while. */
    private static void play() {
        frames(Duration.ofSeconds(5));
    }

    /** The next frame comes after the given time, as on a busy device (whose animations then jump ahead). */
    private static void frames(Duration gap) {
        // The first idle runs what is already due, the clock advance makes the gap's callbacks
        // due, and the second idle runs them; with a large gap, animations reach a later state in
        // a single frame.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowSystemClock.advanceBy(gap);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int background(WelcomeActivity activity) {
        // Throws ClassCastException if the container's background is not a ColorDrawable.
        return ((ColorDrawable) activity.findViewById(R.id.container).getBackground()).getColor();
    }

    @Test
    public void fivePagesWithColoursAndMockupsLeadToSignInAndRegistration() throws Exception {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        View phone = activity.findViewById(R.id.phone_view);
        JourneySnapshotView journeySnap = activity.findViewById(R.id.journey_snap);
        PlanSnapshotView planSnap = activity.findViewById(R.id.plan_snap);
        int main = activity.getResources().getColor(R.color.main_color);
        int plan = activity.getResources().getColor(R.color.plan_color);
        int green = activity.getResources().getColor(R.color.modern_green);

        int[] titles = {R.string.app_welcome_title, R.string.app_journey_title, R.string.app_plan_title,
                R.string.app_on_going_title};
        // Only the four titled pages are checked here, by child index in page order; the fifth,
        // the login page, is checked through its buttons further down.
        for (int page = 0; page < 4; page++) {
            TextView title = pager.getChildAt(page).findViewById(R.id.title);
            assertEquals(activity.getString(titles[page]), title.getText().toString());
        }

        swipe(pager);   // to page 1: the phone grows to fill the screen and the journey scrolls
        assertEquals(1, pager.getCurrentItem());
        assertEquals(main, background(activity));
        assertTrue(phone.getScaleX() > 2);
        play();
        assertTrue(journeySnap.getScrollY() > 0);

        swipe(pager);   // to page 2: plan colour, the plan mock-up fades in and plays
        assertEquals(2, pager.getCurrentItem());
        assertEquals(plan, background(activity));
        assertEquals(1f, activity.findViewById(R.id.plan_snap_container).getAlpha(), 0.05f);
        play();
        assertTrue(planSnap.getScrollY() > 0);

        swipe(pager);   // to page 3: green, the phone turns to landscape showing the map
        assertEquals(3, pager.getCurrentItem());
        assertEquals(green, background(activity));
        assertEquals(-90f, phone.getRotation(), 1f);
        assertEquals(1f, activity.findViewById(R.id.map_snap).getAlpha(), 0.05f);

        swipe(pager);   // to the login page: back to the main colour, the phone leaves the screen
        assertEquals(4, pager.getCurrentItem());
        // The int colours widen to doubles here, so the background may differ numerically from the
        // main colour by up to the given delta.
        assertEquals(main, background(activity), 0x0a0a0a);
        // Treats x plus the scaled width as the phone's right edge; a value below zero means the
        // phone lies wholly left of the screen.
        assertTrue(phone.getX() + phone.getWidth() * phone.getScaleX() < 0);

        View login = pager.getChildAt(4);
        login.findViewById(R.id.button_sign_in).performClick();
        assertEquals(SignInActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // getNextStartedActivity removes the intent it returns, so this reads the register intent
        // and not the sign-in one again.
        login.findViewById(R.id.button_register).performClick();
        assertEquals(RegisterActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static void days(View v, List<JourneyDaySnapshotView> out) {
        // Depth-first walk that collects every JourneyDaySnapshotView; the ViewGroup check in the
        // loop condition ends the loop at once for leaf views.
        if (v instanceof JourneyDaySnapshotView) out.add((JourneyDaySnapshotView) v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) days(((ViewGroup) v).getChildAt(i), out);
    }

    /** On a phone-sized screen each "Day N" heading of the mock-ups shows its whole outline: its bottom row stays clear. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void dayHeadingsAreNotCutOff() throws Exception {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        List<JourneyDaySnapshotView> days = new ArrayList<>();
        days(activity.getWindow().getDecorView(), days);
        assertEquals(5, days.size());
        for (JourneyDaySnapshotView day : days) {
            // Each day view is drawn alone into a bitmap of its own size, so the last row is the
            // view's bottom edge; NATIVE graphics mode gives real pixels.
            Bitmap drawn = Bitmap.createBitmap(day.getWidth(), day.getHeight(), Bitmap.Config.ARGB_8888);
            day.draw(new Canvas(drawn));
            // Every pixel of that bottom row must be 0, fully transparent, so nothing drawn
            // reaches the edge.
            for (int x = 0; x < drawn.getWidth(); x++) assertEquals(0, drawn.getPixel(x, drawn.getHeight() - 1));
        }
    }

    @Test
    public void storedAccountSkipsOnboardingFromTheSecondLaunchOn() throws Exception {
        // The nanoTime in the e-mail keeps it unique on the local server, which keeps its users
        // across tests.
        AppHost.signIn("Auto Signin", "auto-" + System.nanoTime() + "@example.com");

        WelcomeActivity first = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertTrue(first.findViewById(R.id.pager).isShown());
        assertNull(shadowOf(first).getNextStartedActivity());

        ActivityController<WelcomeActivity> second = Robolectric.buildActivity(WelcomeActivity.class).setup();
        // The second launch forwards at once: it starts LantalixActivity with the given action,
        // finishes, and never sets up the pager.
        Intent started = shadowOf(second.get()).getNextStartedActivity();
        assertEquals(LantalixActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("com.lantalix.action.ORIGINAL_USER", started.getAction());
        assertTrue(second.get().isFinishing());
        assertNull(second.get().findViewById(R.id.pager));
    }
}
