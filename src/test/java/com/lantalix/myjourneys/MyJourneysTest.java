/*
 * Robolectric tests that drive the journey list screen against a local server whose data is seeded
 * for each test. setUp starts the server and signs in a user whose email carries a per-instance
 * tag. seed stores that user's journeys. Each test builds activities from the intents the app
 * starts, clicks rows, and polls with AppHost.waitFor until the content provider, the views or the
 * server store show the expected state. Seeded titles carry the tag, and titles() strips it again
 * by keeping only the first word.
 */
package com.lantalix.myjourneys;

import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lantalix.AppHost;
import com.lantalix.LantalixActivity;
import com.lantalix.R;
import com.lantalix.journey.JourneyActivity;
import com.lantalix.journey.JourneyItineraryDialog;
import com.lantalix.localserver.LocalServer;
import com.lantalix.model.Place;
import com.lantalix.provider.JourneyContract;
import com.lantalix.util.DateTimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MyJourneysTest {
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86400000.
     */
    private static final long DAY = 86400000L;
    private LocalServer mServer;
    /**
     * Unique per test instance. It is appended to titles and to the email, so data seeded by
     * different runs can be told apart.
     */
    private final String mTag = Long.toString(System.nanoTime());
    private String mUserId;

    @Before
    public void setUp() throws Exception {
        // mServer must exist before seed runs, and mUserId decides whose journeys seed stores.
        mServer = AppHost.setUp();
        mUserId = AppHost.signIn("Mia", "mia" + mTag + "@example.com");
    }

    /**
     * A null start leaves starting_time out, which gives an unscheduled journey. The returned
     * object is the store's copy, from which tests read "id" and each day's "id".
     */
    private JsonObject seed(String title, Long start, int days) {
        JsonObject j = new JsonObject();
        j.addProperty("title", title + " " + mTag);
        if (start != null) j.addProperty("starting_time", DateTimeUtils.sDateTimeFormat.format(new Date(start)));
        JsonArray d = new JsonArray();
        // Days are empty objects; for example, days = 3 sends three {} entries for the store to
        // fill.
        for (int i = 0; i < days; i++) d.add(new JsonObject());
        j.add("days", d);
        return mServer.store().seedJourney(mUserId, j);
    }

    /**
     * Reads only the rows currently attached as children, not every adapter item, and skips rows
     * without R.id.title. For example, "Current 123" becomes "Current".
     */
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.title);
            if (t != null) titles.add(t.getText().toString().split(" ")[0]);
        }
        return titles;
    }

    /** The row of the list showing this text in text_primary, once it shows. */
    private static View day(RecyclerView list, String text) throws Exception {
        // A one-element array lets the lambda hand back the row. If several rows match, the last
        // one wins.
        View[] found = new View[1];
        AppHost.waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView t = list.getChildAt(i).findViewById(R.id.text_primary);
                if (t != null && text.equals(t.getText().toString())) found[0] = list.getChildAt(i);
            }
            return found[0] != null;
        });
        // If waitFor gives up without a match, this fails with the label as its message.
        assertNotNull(text, found[0]);
        return found[0];
    }

    private static int count(android.net.Uri uri) {
        // Counts every row at the URI. try-with-resources closes the cursor.
        try (android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void moreListsCurrentUnscheduledPastAndJumpsToADay() throws Exception {
        // Past started ten days ago with one day, Current started yesterday with three days, and
        // Unscheduled has no start. The list is expected to order them Current, Unscheduled, Past.
        long now = System.currentTimeMillis();
        seed("Past", now - 10 * DAY, 1);
        seed("Unscheduled", null, 1);
        JsonObject current = seed("Current", now - DAY, 3);

        FragmentActivity home = Robolectric.buildActivity(LantalixActivity.class).setup().get();
        View[] more = new View[1];
        // The button is captured inside the condition. Waiting for all three journeys in the
        // provider means the list opens on synced data.
        AppHost.waitFor(() -> (more[0] = home.findViewById(R.id.button_more)) != null
                && count(JourneyContract.Journeys.CONTENT_URI) == 3);
        AppHost.click(more[0]);
        // The intent from the home screen's click becomes the list activity's intent.
        FragmentActivity a = Robolectric.buildActivity(MyJourneysActivity.class, AppHost.nextStartedActivity(home)).setup().get();
        RecyclerView list = a.findViewById(R.id.recycler_view);
        AppHost.waitFor(() -> titles(list).size() == 3);
        assertEquals(Arrays.asList("Current", "Unscheduled", "Past"), titles(list));

        // Row 0 is Current, as the order assertion above shows.
        AppHost.click(list.getChildAt(0));
        Intent open = AppHost.nextStartedActivity(a);
        assertEquals(JourneyActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(current.get("id").getAsString(), open.getStringExtra("extra_journey_id"));

        // The itinerary dialog is looked up in the fragment's child manager under its class's
        // simple name.
        AppHost.click(list.getChildAt(0).findViewById(R.id.button_itinerary));
        MyJourneysFragment fragment = (MyJourneysFragment) a.getSupportFragmentManager().getFragments().get(0);
        DialogFragment itinerary = (DialogFragment) fragment.getChildFragmentManager()
                .findFragmentByTag(JourneyItineraryDialog.class.getSimpleName());
        // The label for day 2 matches index 1 of the seeded days array, which the next assertion
        // checks.
        AppHost.click(day(findRecycler(itinerary.getDialog().getWindow().getDecorView()), a.getString(R.string.title_number_of_days, 2)));
        Intent jump = AppHost.nextStartedActivity(a);
        assertEquals(current.get("id").getAsString(), jump.getStringExtra("extra_journey_id"));
        assertEquals(current.getAsJsonArray("days").get(1).getAsJsonObject().get("id").getAsString(),
                jump.getStringExtra("extra_day_id"));

        // taken out and put back (the same fragment), the list still follows the store
        a.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        // The same fragment instance is re-added, then a journey with only a title is inserted
        // directly through the resolver.
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ContentValues values = new ContentValues();
        values.put(JourneyContract.Journeys.JOURNEY_TITLE, "Added " + mTag);
        a.getContentResolver().insert(JourneyContract.Journeys.CONTENT_URI, values);
        // Looked up again, because the re-added fragment's view may be a new one.
        RecyclerView again = a.findViewById(R.id.recycler_view);
        assertTrue(AppHost.waitFor(() -> titles(again).contains("Added")));
    }

    /**
     * Depth-first search that returns the first RecyclerView in child order, or null if there is
     * none.
     */
    private static RecyclerView findRecycler(View v) {
        if (v instanceof RecyclerView) return (RecyclerView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                RecyclerView r = findRecycler(((android.view.ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    @Test
    public void placeGoesOnThePickedDayAndIsPushed() throws Exception {
        // Rome starts tomorrow and has two days.
        JsonObject journey = seed("Rome", System.currentTimeMillis() + DAY, 2);
        String journeyId = journey.get("id").getAsString();
        JsonObject placeJson = JsonParser.parseString("{\"loc\":{\"lat\":41.89,\"lng\":12.49}}").getAsJsonObject();
        placeJson.addProperty("name", "Forum " + mTag);
        String placeId = mServer.store().seedPlace(placeJson);
        // The place is read back from the store for this user and turned into a Place through
        // Gson, so it can travel as an intent extra.
        Place place = new Gson().fromJson(mServer.store().getPlace(mServer.store().user(mUserId), placeId), Place.class);
        com.lantalix.sync.SyncHelper.requestPullJourneysData(RuntimeEnvironment.getApplication());
        // Two day rows match Rome's two days, so the pulled data is in the provider before the
        // screen opens.
        AppHost.waitFor(() -> count(JourneyContract.JourneyDays.CONTENT_URI) == 2);

        // as the place screen's "add" starts it
        Intent pick = new Intent(RuntimeEnvironment.getApplication(), MyJourneysActivity.class)
                .putExtra(MyJourneysFragment.Companion.getEXTRA_PLACE(), place);
        FragmentActivity a = Robolectric.buildActivity(MyJourneysActivity.class, pick).setup().get();
        RecyclerView list = a.findViewById(R.id.recycler_view);
        // Rome is this user's only journey. In pick mode its row hides the itinerary button.
        AppHost.waitFor(() -> titles(list).size() == 1);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.button_itinerary).getVisibility());
        AppHost.click(list.getChildAt(0));
        Intent toDay = AppHost.nextStartedActivity(a);
        assertEquals(AddToJourneyDayActivity.class.getName(), toDay.getComponent().getClassName());

        // The day picker is built from the intent that the row click started.
        FragmentActivity dayPicker = Robolectric.buildActivity(AddToJourneyDayActivity.class, toDay).setup().get();
        RecyclerView days = findRecycler(dayPicker.getWindow().getDecorView());
        AppHost.click(day(days, a.getString(R.string.title_number_of_days, 2)));
        String secondDay = journey.getAsJsonArray("days").get(1).getAsJsonObject().get("id").getAsString();
        Intent open = AppHost.nextStartedActivity(dayPicker);
        assertEquals(secondDay, open.getStringExtra("extra_day_id"));

        // Polls the server store, not the local provider, until day index 1 has a places array
        // whose JSON text contains the seeded place id.
        assertTrue(AppHost.waitFor(() -> {
            JsonObject day = mServer.store().getJourney(mServer.store().user(mUserId), journeyId, true)
                    .getAsJsonObject().getAsJsonArray("days").get(1).getAsJsonObject();
            return day.has("places") && day.getAsJsonArray("places").toString().contains(placeId);
        }));
    }
}
