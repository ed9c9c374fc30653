/*
 * Robolectric tests of the home screen in LantalixActivity, run against the local server. Each
 * test seeds users and journeys on the server, signs in, opens the activity and works the list as
 * a user would. It then checks rows, server calls and the intents that clicks start. Rows are
 * found by polling through AppHost.waitFor while scrolling, and pull-to-refresh is faked by touch
 * events plus a direct onRefresh call. Names carry a per-test tag, so data left on the shared
 * server by other tests never matches.
 */
package com.lantalix.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lantalix.AppHost;
import com.lantalix.LantalixActivity;
import com.lantalix.R;
import com.lantalix.journey.JourneyActivity;
import com.lantalix.localserver.LocalServer;
import com.lantalix.model.User;
import com.lantalix.myjourneys.MyJourneysActivity;
import com.lantalix.provider.JourneyContract;
import com.lantalix.ui.CommentsDialog;
import com.lantalix.ui.UserActivity;
import com.lantalix.util.DateTimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    private LocalServer mServer;
    /**
     * Taken at construction; JUnit makes a new instance for each test method, so each test gets
     * its own tag.
     */
    private final String mTag = Long.toString(System.nanoTime());

    @Before
    public void setUp() throws Exception {
        mServer = AppHost.setUp();
    }

    private String user(String name) {
        // The true flag registers a verified user, as AppHost.signIn does; the tag keeps the
        // e-mail unique on the shared server.
        return mServer.store().addUser(name, name + mTag + "@example.com", "password-1", true);
    }

    private JsonObject seed(String owner, String title, boolean open, Date start) {
        // Every seeded journey has exactly one empty day, which is why the plan row is expected to
        // show a day count of 1.
        JsonObject j = JsonParser.parseString("{\"days\": [{}]}").getAsJsonObject();
        j.addProperty("title", title);
        // Only open journeys get the permission property; the others are seeded without it.
        if (open) j.addProperty("permission", 1000002);
        // A null start leaves starting_time out; a date is formatted with the app's own
        // DateTimeUtils.sDateTimeFormat.
        if (start != null) j.addProperty("starting_time", DateTimeUtils.sDateTimeFormat.format(start));
        // Returns the journey as the store holds it, so callers can read its id.
        return mServer.store().seedJourney(owner, j);
    }

    /** The list row whose view `id` shows `text`, scrolling down as a user does until it appears. */
    private static View row(ExpandableListView list, int id, String text) throws Exception {
        View[] found = new View[1];
        AppHost.waitFor(() -> {
            // Each round checks only the children now on screen. A miss scrolls down a third of
            // the list height, and the next waitFor round lays out the new rows.
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView t = list.getChildAt(i).findViewById(id);
                if (t != null && t.isShown() && text.equals(t.getText().toString())) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            list.scrollListBy(list.getHeight() / 3);
            return false;
        });
        // After 10 s without a match, waitFor returns false and found stays null, so this fails
        // with the searched text as its message.
        assertNotNull(text, found[0]);
        return found[0];
    }

    private static void scrollToTop(ExpandableListView list) {
        // Scrolls up by thirds of the height, idling the main looper after each step so the list
        // lays out again, until position 0 is first or 100 steps have passed.
        for (int i = 0; i < 100 && list.getFirstVisiblePosition() > 0; i++) {
            list.scrollListBy(-list.getHeight() / 3);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Pulls the list down from its top by a finger's drag. The spinner then settles in a view animation whose end
     * (CircleImageView.onAnimationEnd) starts the refresh; Robolectric's animation runner never calls that, so
     * the refresh listener, the fragment, is called as it would.
     */
    private static void pull(FragmentActivity a) {
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipe_refresh_layout);
        // All events share one down time and are 10 ms apart. The finger starts at y=20 and moves
        // 50 px per step to y=520, a 500 px pull.
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
        for (int i = 1; i <= 10; i++) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, 20 + 50 * i, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, 520, 0));
        // The drag alone must have put the layout into refreshing; the next line's cast takes the
        // activity's first fragment to be the HomeFragment.
        assertTrue(swipe.isRefreshing());
        ((HomeFragment) a.getSupportFragmentManager().getFragments().get(0)).onRefresh();
    }

    @Test
    public void dashboardShowsPulledPlanAndPagesTheFeed() throws Exception {
        String me = AppHost.signIn("Dana", "dana" + mTag + "@example.com");
        // The plan belongs to the signed-in user and starts 86,400,000 ms, one day, from now.
        seed(me, "Plan " + mTag, false, new Date(System.currentTimeMillis() + 86400000L));
        String other = user("Omar");
        for (int i = 0; i < 11; i++) seed(other, "Feed " + mTag + " " + i, true, null);

        FragmentActivity a = Robolectric.buildActivity(LantalixActivity.class).setup().get();
        ExpandableListView list = a.findViewById(R.id.listview);
        // the plan came from the server through the pull into the local store
        View plan = row(list, R.id.title, "Plan " + mTag);
        assertEquals(a.getString(R.string.journey_day_count, 1), ((TextView) plan.findViewById(R.id.text_days)).getText());
        // The provider query checks that the pulled plan was written to the local store exactly
        // once.
        try (Cursor c = a.getContentResolver().query(JourneyContract.Journeys.CONTENT_URI, null,
                "journey_title=?", new String[] {"Plan " + mTag}, null)) {
            assertEquals(1, c.getCount());
        }
        row(list, R.id.text_title, "Feed " + mTag + " 10");
        // The test expects journey 0 to lie beyond the first feed page, so reaching it takes a
        // second feed request, which the next assertion finds by its cursor=10 query.
        row(list, R.id.text_title, "Feed " + mTag + " 0");   // the second page
        assertTrue(mServer.calls().stream().anyMatch(c -> c.path.equals("/_api/feed") && c.query.contains("cursor=10")));

        // back at the top, each section keeps its own header
        scrollToTop(list);
        View upcoming = row(list, R.id.title, a.getString(R.string.title_upcoming));
        View featured = row(list, R.id.title, a.getString(R.string.title_featured));
        assertTrue(upcoming.findViewById(R.id.button_more).isShown());
        assertTrue(featured.findViewById(R.id.button_more) == null || !featured.findViewById(R.id.button_more).isShown());

        // pull to refresh reads the plan again and stops the spinner
        pull(a);
        // The spinner stops only when the refresh finishes, so waiting for it covers the whole
        // reload.
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipe_refresh_layout);
        assertTrue(AppHost.waitFor(() -> !swipe.isRefreshing()));

        AppHost.click(upcoming.findViewById(R.id.button_more));
        assertEquals(MyJourneysActivity.class.getName(), AppHost.nextStartedActivity(a).getComponent().getClassName());
    }

    @Test
    public void feedCardLikesCommentsSharesAndOpens() throws Exception {
        String me = AppHost.signIn("Lee", "lee" + mTag + "@example.com");
        String other = user("Ola");
        String title = "Liked " + mTag;
        // The seeded journey's id is kept to match it later in the opened URI.
        String journeyId = seed(other, title, true, null).get("id").getAsString();

        FragmentActivity a = Robolectric.buildActivity(LantalixActivity.class).setup().get();
        ExpandableListView list = a.findViewById(R.id.listview);
        View card = row(list, R.id.text_title, title);
        TextView like = card.findViewById(R.id.button_like);
        TextView comments = card.findViewById(R.id.button_comments);

        AppHost.click(like);
        // Liking completes asynchronously, so waitFor polls until the button is activated and
        // shows 1; unliking clears the activation and leaves the text empty rather than "0".
        assertTrue(AppHost.waitFor(() -> like.isActivated() && "1".equals(like.getText().toString())));
        AppHost.click(like);
        assertTrue(AppHost.waitFor(() -> !like.isActivated() && like.getText().length() == 0));

        // comments: add one, see it listed and counted, then delete it again
        AppHost.click(comments);
        // The comments dialog is added under its class's simple name as its tag.
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(CommentsDialog.class.getSimpleName());
        View dv = dialog.getView();
        ((EditText) dv.findViewById(R.id.text_comment)).setText("Lovely trip");
        AppHost.click(dv.findViewById(R.id.button_send));
        ListView listComments = dv.findViewById(R.id.list_comments);
        assertTrue(AppHost.waitFor(() -> listComments.getAdapter().getCount() == 1 && "1".equals(comments.getText().toString())));
        assertTrue(card.findViewById(R.id.latest_comment).isShown());
        // The dialog's list is given a size by hand so that getChildAt(0) has a row view to pass
        // to performItemClick.
        listComments.measure(0, 0);
        listComments.layout(0, 0, 400, 400);
        listComments.performItemClick(listComments.getChildAt(0), 0, 0);
        // Clicking a comment opens an AlertDialog to confirm the delete, and its positive button
        // confirms it.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        AppHost.click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(AppHost.waitFor(() -> listComments.getAdapter().getCount() == 0 && comments.getText().length() == 0));
        assertFalse(card.findViewById(R.id.latest_comment).isShown());
        dialog.dismiss();
        // a rebind (here the refresh of the plan) shows the counts kept in the post
        scrollToTop(list);
        // The refresh rebinds the card from the counts kept in the post, so the comment count must
        // still show as empty.
        pull(a);
        // Looked up again because after the refresh the card may be bound to a different view.
        View rebound = row(list, R.id.text_title, title);
        assertEquals("", ((TextView) rebound.findViewById(R.id.button_comments)).getText().toString());

        AppHost.click(rebound.findViewById(R.id.button_share));
        Intent share = AppHost.nextStartedActivity(a);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // Sharing goes through a chooser, and the wrapped intent's text carries the journey title.
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains(title));

        AppHost.click(rebound.findViewById(R.id.card_view));
        Intent open = AppHost.nextStartedActivity(a);
        assertEquals(JourneyActivity.class.getName(), open.getComponent().getClassName());
        // The journey opens from a URI ending in /journey/ followed by the seeded id.
        assertTrue(open.getData().toString().endsWith("/journey/" + journeyId));

        AppHost.click(rebound.findViewById(R.id.profile_picture));
        Intent profile = AppHost.nextStartedActivity(a);
        assertEquals(UserActivity.class.getName(), profile.getComponent().getClassName());
        // A feed card's picture opens its author's profile, passed as a User extra.
        assertEquals(other, ((User) profile.getParcelableExtra("extra_user")).id);
    }

    @Test
    public void createJourneyFromNoPlansRowOpensIt() throws Exception {
        AppHost.signIn("Nia", "nia" + mTag + "@example.com");
        FragmentActivity a = Robolectric.buildActivity(LantalixActivity.class).setup().get();
        ExpandableListView list = a.findViewById(R.id.listview);
        // With no plans seeded, the plan section shows a row with the new-journey button.
        View noPlans = row(list, R.id.button_add_plan, a.getString(R.string.title_new_journey));

        AppHost.click(noPlans.findViewById(R.id.button_add_plan));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.title)).setText("Lisbon " + mTag);
        AppHost.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        Intent open = AppHost.nextStartedActivity(a);
        assertEquals(JourneyActivity.class.getName(), open.getComponent().getClassName());

        // Starts JourneyActivity from the intent the home screen sent; it loads the journey
        // asynchronously, so waitFor polls until the journey is set.
        JourneyActivity journey = Robolectric.buildActivity(JourneyActivity.class, open).setup().get();
        assertTrue(AppHost.waitFor(() -> journey.getJourney() != null));
        assertEquals("Lisbon " + mTag, journey.getJourney().title);
        assertEquals("Lisbon " + mTag, ((TextView) journey.findViewById(R.id.text_title)).getText().toString());
    }

    @Test
    public void feedCardWithoutPhotosShowsNoPhotoOfAnotherPost() throws Exception {
        AppHost.signIn("Kim", "kim" + mTag + "@example.com");
        String other = user("Ivo");
        // The six plain journeys are seeded before the photo journey, so the photo card's view is
        // handed on to them as the list scrolls down.
        for (int i = 0; i < 6; i++) seed(other, "Plain " + mTag + " " + i, true, null);
        String withPhoto = seed(other, "Photo " + mTag, true, null).get("id").getAsString();
        // A photo record is saved with empty JSON and then gets its bytes uploaded, so the card
        // has a photo to load.
        String photo = mServer.store().savePhoto(mServer.store().user(other), withPhoto, null, new JsonObject())
                .get("id").getAsString();
        mServer.store().uploadPhoto(mServer.store().user(other), photo, "a picture".getBytes(StandardCharsets.UTF_8));

        FragmentActivity a = Robolectric.buildActivity(LantalixActivity.class).setup().get();
        ExpandableListView list = a.findViewById(R.id.listview);
        View card = row(list, R.id.text_title, "Photo " + mTag);
        // Waits until the card's image really holds a drawable, so there is a photo that could
        // carry over into a reused view.
        assertTrue(AppHost.waitFor(() -> ((ImageView) card.findViewById(R.id.img_photo)).getDrawable() != null));
        // scrolling down hands the photo card's view to the older cards below it
        for (int i = 0; i < 20; i++) {
            // Each step scrolls a third of the height and runs one looper round; any visible plain
            // card must then show no drawable, whichever view it was bound into.
            list.scrollListBy(list.getHeight() / 3);
            AppHost.waitFor(() -> true);
            for (int c = 0; c < list.getChildCount(); c++) {
                TextView title = list.getChildAt(c).findViewById(R.id.text_title);
                if (title != null && title.getText().toString().startsWith("Plain " + mTag)) {
                    assertNull(title.getText().toString(), ((ImageView) list.getChildAt(c).findViewById(R.id.img_photo)).getDrawable());
                }
            }
        }
    }

    @Test
    public void menuCreatesAnotherJourneyAndOpensOwnProfile() throws Exception {
        String me = AppHost.signIn("Uma", "uma" + mTag + "@example.com");
        seed(me, "Plan " + mTag, false, new Date(System.currentTimeMillis() + 86400000L));
        FragmentActivity a = Robolectric.buildActivity(LantalixActivity.class).setup().get();
        row(a.findViewById(R.id.listview), R.id.title, "Plan " + mTag);

        // clickMenuItem returns true only if the activity handled the item.
        assertTrue(shadowOf(a).clickMenuItem(R.id.action_new_journey));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.title)).setText("Porto " + mTag);
        AppHost.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        Intent open = AppHost.nextStartedActivity(a);
        assertEquals(JourneyActivity.class.getName(), open.getComponent().getClassName());
        // Looks up the new journey in the server's store by the id the intent carries, which
        // confirms it was saved there with the typed title.
        assertTrue(mServer.store().getJourney(mServer.store().user(me), open.getStringExtra("extra_journey_id"), false)
                .toString().contains("Porto " + mTag));

        assertTrue(shadowOf(a).clickMenuItem(R.id.action_my_profile));
        Intent profile = AppHost.nextStartedActivity(a);
        assertEquals(UserActivity.class.getName(), profile.getComponent().getClassName());
        // Opens the profile from the intent the menu sent, so the tabs counted are those of the
        // signed-in user's own profile.
        UserActivity mine = Robolectric.buildActivity(UserActivity.class, profile).setup().get();
        assertEquals(4, mine.<TabLayout>findViewById(R.id.tabs).getTabCount());     // an own profile's friends tabs
    }
}
