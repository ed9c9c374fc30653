/*
 * Checks how ContextUtils.getDispatchedIntent routes links: journey, user and place paths on the
 * site give explicit intents for their screens, with ids that read back from the intent data. Any
 * other path gives an implicit view intent for a custom tab, with a session and two menu items.
 * Running those items through their PendingIntents starts ChromeCustomTabsHandlerActivity, which
 * either copies the link to the clipboard with a toast and finishes, or shares it through a
 * chooser.
 */
package com.lantalix.ui;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lantalix.AppHost;
import com.lantalix.R;
import com.lantalix.journey.JourneyActivity;
import com.lantalix.places.PlacesActivity;
import com.lantalix.util.ContextUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChromeCustomTabsHandlerActivityTest {
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        mApp = RuntimeEnvironment.getApplication();
    }

    /** Runs the custom tab's menu item as the browser does, with the page's URL; returns the screen it starts. */
    private ChromeCustomTabsHandlerActivity runItem(Bundle item, String url) throws Exception {
        ((PendingIntent) item.getParcelable(ContextUtils.KEY_CUSTOM_TABS_PENDING_INTENT))
                .send(mApp, 0, new Intent().setData(Uri.parse(url)));
        // The intent sent adds the URL as data to the PendingIntent's stored intent; the started
        // intent is then taken from the application's record of started activities.
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(ChromeCustomTabsHandlerActivity.class.getName(), started.getComponent().getClassName());
        // setup runs the handler's lifecycle with that intent, after which the copy or share has
        // already happened.
        return Robolectric.buildActivity(ChromeCustomTabsHandlerActivity.class, started).setup().get();
    }

    @Test
    public void appLinksOpenTheirScreensOtherLinksACustomTabThatCopiesAndShares() throws Exception {
        String site = "https://www.tripplanner.example/";
        // Each site path maps to its screen, and the id is read back from the intent's data.
        Intent journey = ContextUtils.INSTANCE.getDispatchedIntent(mApp, site + "journey/j1");
        assertEquals(JourneyActivity.class.getName(), journey.getComponent().getClassName());
        assertEquals("j1", ContextUtils.INSTANCE.getJourneyId(journey.getData()));
        Intent user = ContextUtils.INSTANCE.getDispatchedIntent(mApp, site + "u/u1");
        assertEquals(UserActivity.class.getName(), user.getComponent().getClassName());
        assertEquals("u1", ContextUtils.INSTANCE.getUserId(user.getData()));
        Intent place = ContextUtils.INSTANCE.getDispatchedIntent(mApp, site + "place/p1");
        assertEquals(PlacesActivity.class.getName(), place.getComponent().getClassName());
        assertEquals("p1", ContextUtils.INSTANCE.getPlaceId(place.getData()));

        String page = site + "policy/privacy";
        Intent tab = ContextUtils.INSTANCE.getDispatchedIntent(mApp, page);
        // No component: the intent is left for a browser to handle as a custom tab.
        assertNull(tab.getComponent());
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(page, tab.getDataString());
        // A custom tab session extra is present.
        assertTrue(tab.getExtras().containsKey("android.support.customtabs.extra.SESSION"));
        // Copy is the first menu item and share the second; the checks below rely on that order.
        ArrayList<Bundle> items = tab.getParcelableArrayListExtra("android.support.customtabs.extra.MENU_ITEMS");
        assertEquals(mApp.getString(R.string.action_copy_link), items.get(0).getString(ContextUtils.KEY_CUSTOM_TABS_MENU_TITLE));
        assertEquals(mApp.getString(R.string.action_share_to), items.get(1).getString(ContextUtils.KEY_CUSTOM_TABS_MENU_TITLE));

        ChromeCustomTabsHandlerActivity copy = runItem(items.get(0), page);
        ClipboardManager clipboard = (ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(page, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(mApp.getString(R.string.msg_link_copied), ShadowToast.getTextOfLatestToast());
        // The handler finishes after copying.
        assertTrue(copy.isFinishing());

        ChromeCustomTabsHandlerActivity share = runItem(items.get(1), page);
        // The chooser is started from the handler itself, with the page URL as the shared text.
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(page, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    }
}
