/*
 * Checks that the launcher opens on the first of five onboarding pages, with its welcome title
 * shown.
 */
package com.lantalix;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    @Test
    public void launcherShowsFirstOnboardingPage() throws Exception {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // A condition that already holds makes waitFor run one round (idle the main looper, run
        // started services) and return at once.
        AppHost.waitFor(() -> true);

        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(5, pager.getAdapter().getCount());
        TextView title = pager.getChildAt(0).findViewById(R.id.title);
        assertEquals(activity.getString(R.string.app_welcome_title), title.getText().toString());
        assertTrue(title.isShown());
    }
}
