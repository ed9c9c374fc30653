/*
 * Robolectric tests that drive JourneyActivity as a user would, against a LocalServer that AppHost
 * starts and signs a fresh owner into before each test. Helpers seed users, places and journeys
 * straight into the server's store and read the server's copy back, so the results of pushes can
 * be checked. Other helpers open the screen, wait for its rows to load and for route lookups to
 * finish, and flatten each RecyclerView row into a "|"-joined string. Clicks, menus, popups and
 * dialog buttons are followed by idling the main looper, so the next read sees their effects. Most
 * tests then poll the server with waitUntil, because pushes finish after the click returns.
 */
package com.lantalix.journey;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lantalix.AppHost;
import com.lantalix.R;
import com.lantalix.localserver.LocalServer;
import com.lantalix.model.GeoPoint;
import com.lantalix.model.Place;
import com.lantalix.places.PlacesActivity;
import com.lantalix.provider.JourneyContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The journey screen's jobs, each run as a user runs it, against the local server. */
@RunWith(RobolectricTestRunner.class)
public class JourneyActivityTest {
    /**
     * Recreated in setUp for each test; every seed and read goes through its store().
     */
    private LocalServer server;
    /**
     * Server id of the user signed in for this test; seeds default to this owner and every server
     * read is made as this user.
     */
    private String me;
    /**
     * Controller of the screen opened most recently; open replaces it, and tests use it for
     * lifecycle steps and recreate.
     */
    private ActivityController<JourneyActivity> controller;

    @Before
    public void setUp() throws Exception {
        // AppHost.setUp is called before signIn, which signs in against the server it returns.
        server = AppHost.setUp();
        // An eight-character random suffix gives each test its own owner name and email, so one
        // test's journeys never become another's.
        String u = UUID.randomUUID().toString().substring(0, 8);
        me = AppHost.signIn("Owner " + u, "owner-" + u + "@example.com");
    }

    // ---- seeding and reading the server ----

    private String otherUser(String name) {
        // Same random-suffix scheme as setUp, so repeated names such as "Bob" still make distinct
        // accounts; the store's returned id is what seed and takePart take as owner.
        String u = UUID.randomUUID().toString().substring(0, 8);
        return server.store().addUser(name + " " + u, name.toLowerCase() + "-" + u + "@example.com", "pw", true);
    }

    /** A place known to the server, as a journey place's JSON. */
    private JsonObject place(String name, double lat, double lng) {
        // Only place_id is set; the name and location stay on the server's copy of the place,
        // which is what the client reads back.
        JsonObject jp = new JsonObject();
        jp.addProperty("place_id", placeId(name, lat, lng));
        return jp;
    }

    /**
     * Seeds a place with its name and a loc object of lat and lng, and returns the id the store
     * assigns.
     */
    private String placeId(String name, double lat, double lng) {
        JsonObject p = new JsonObject();
        p.addProperty("name", name);
        JsonObject loc = new JsonObject();
        loc.addProperty("lat", lat);
        loc.addProperty("lng", lng);
        p.add("loc", loc);
        return server.store().seedPlace(p);
    }

    /** Seeds a journey of owner's; each array is a day's places. Returns its server id. */
    private String seed(String owner, int permission, String startingTime, JsonObject[]... days) {
        // The random suffix keeps titles apart across seeds in one test.
        JsonObject j = new JsonObject();
        j.addProperty("title", "Trip " + UUID.randomUUID().toString().substring(0, 6));
        j.addProperty("permission", permission);
        // A null startingTime leaves starting_time unset; the screen then labels days "Day 1",
        // "Day 2" instead of dates, as footerAddsPlaceToTheDayThatIsLastNow relies on.
        if (startingTime != null) j.addProperty("starting_time", startingTime);
        JsonArray ds = new JsonArray();
        for (JsonObject[] places : days) {
            JsonObject d = new JsonObject();
            // Orders are spaced 10000 apart in array order: days get 10000, 20000 and so on, and
            // each day's places restart at 10000, so the seeded itinerary keeps the order of the
            // arguments.
            d.addProperty("order", (ds.size() + 1) * 10000);
            JsonArray ps = new JsonArray();
            for (JsonObject p : places) {
                // deepCopy lets one JsonObject appear several times (as in
                // computesTimesAndDatesAcrossDaysAndPlaces) with each occurrence getting its own
                // order.
                JsonObject o = p.deepCopy();
                o.addProperty("order", (ps.size() + 1) * 10000);
                ps.add(o);
            }
            d.add("places", ps);
            ds.add(d);
        }
        j.add("days", ds);
        return server.store().seedJourney(owner, j).get("id").getAsString();
    }

    /** Paris: day 1 Louvre, Orsay; day 2 Versailles; starting 1 May 2030 09:00. */
    private String paris(String owner, int permission) {
        // Day 1 holds two places and day 2 one, so with the header the list reads: 0 header, 1 day
        // 1, 2 Louvre, 3 Orsay, 4 day 2, 5 Versailles, 6 footer.
        return seed(owner, permission, "2030-05-01 09:00:00",
                new JsonObject[]{place("Louvre", 48.8606, 2.3376), place("Orsay", 48.8600, 2.3266)},
                new JsonObject[]{place("Versailles", 48.8049, 2.1204)});
    }

    private JsonObject serverJourney(String id) {
        // Read as the signed-in user, so once me may no longer see the journey, this fails rather
        // than returning the journey.
        return server.store().getJourney(server.store().user(me), id, true).getAsJsonObject();
    }

    /** The server's itinerary: days split by " | ", places by ",". */
    private String serverDays(String id) {
        // An empty day contributes an empty string between separators. Example: three days with
        // Louvre and Orsay, Versailles, and nothing give "Louvre,Orsay | Versailles | ", and an
        // empty middle day gives two spaces, as in "Louvre,Orsay |  | Versailles".
        StringBuilder sb = new StringBuilder();
        for (JsonElement d : serverJourney(id).getAsJsonArray("days")) {
            // The separator goes before every day but the first, so a trailing empty day still
            // adds " | ".
            if (sb.length() > 0) sb.append(" | ");
            StringBuilder ps = new StringBuilder();
            for (JsonElement p : d.getAsJsonObject().getAsJsonArray("places")) {
                // Each day's place names are joined by commas with no spaces.
                ps.append(ps.length() > 0 ? "," : "").append(p.getAsJsonObject().get("place_name").getAsString());
            }
            sb.append(ps);
        }
        return sb.toString();
    }

    /**
     * Returns the first place with that name in day order, or null if none; callers chain getters
     * on it, so a missing name throws inside waitUntil's condition.
     */
    private JsonObject serverPlace(String id, String name) {
        for (JsonElement d : serverJourney(id).getAsJsonArray("days")) {
            for (JsonElement p : d.getAsJsonObject().getAsJsonArray("places")) {
                if (p.getAsJsonObject().get("place_name").getAsString().equals(name)) return p.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Unlike the bare AppHost.waitFor calls elsewhere, this fails the test when the condition
     * never holds.
     */
    private static void waitUntil(BooleanSupplier condition) throws Exception {
        assertTrue(AppHost.waitFor(condition));
    }

    // ---- the screen ----

    private JourneyActivity open(Intent intent) throws Exception {
        // setup() runs the screen through create, start and resume.
        controller = Robolectric.buildActivity(JourneyActivity.class, intent).setup();
        JourneyActivity a = controller.get();
        // Waits until the screen either closes itself or has a journey and more than two rows
        // (header, a day and at least one more); the result is not asserted, so callers check
        // isFinishing themselves.
        AppHost.waitFor(() -> a.isFinishing() || a.getJourney() != null && rows(a).size() > 2);
        // Routes are fetched after the rows appear, so tests read times and distances only after
        // the loading hint is gone.
        settle(a);
        return a;
    }

    /** Waits until no row is still calculating a route. */
    private static void settle(JourneyActivity a) throws Exception {
        // The hint is looked up from resources so the check follows the current locale's text.
        String loading = a.getString(R.string.hint_loading_distance_matrix);
        AppHost.waitFor(() -> !String.join("", rows(a)).contains(loading));
    }

    /** Makes me a participant of the owner's journey. */
    private void takePart(String owner, String journeyId) {
        // The update sends only a participants array holding me, and is made as the owner.
        JsonObject participants = new JsonObject();
        JsonArray ps = new JsonArray();
        ps.add(me);
        participants.add("participants", ps);
        server.store().updateJourney(server.store().user(owner), journeyId, participants);
    }

    private static Intent byId(String id) {
        // An explicit intent to JourneyActivity carrying the journey's server id under
        // "extra_journey_id"; nothing else is set.
        return new Intent(RuntimeEnvironment.getApplication(), JourneyActivity.class).putExtra("extra_journey_id", id);
    }

    private static RecyclerView list(JourneyActivity a) {
        // A RecyclerView only creates children for rows that fit, so the list is measured 1080 by
        // 30000 pixels and laid out again on each call, which makes every row a child and keeps
        // child index equal to adapter position for lists this short.
        RecyclerView list = a.findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 30000);
        return list;
    }

    /** The shown texts of the list's rows, one string a row, texts joined by "|". */
    static List<String> rows(JourneyActivity a) {
        List<String> out = new ArrayList<>();
        RecyclerView list = list(a);
        // Row 0 is the header, so day and place rows start at index 1.
        for (int i = 0; i < list.getChildCount(); i++) out.add(text(list.getChildAt(i)));
        return out;
    }

    /**
     * Walks the view tree depth-first and collects what a user can see.
     */
    private static String text(View v) {
        // A TextView that is not shown, or sits under a hidden parent, yields an empty string
        // rather than stale text.
        if (v instanceof TextView) return v.isShown() ? ((TextView) v).getText().toString() : "";
        StringBuilder sb = new StringBuilder();
        // A hidden group contributes nothing, however many children it holds.
        if (v instanceof ViewGroup && v.isShown()) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = text(((ViewGroup) v).getChildAt(i));
                // Empty pieces are dropped, so no doubled "|" appears. Example: a day row showing
                // a number, a date and a count yields "3|Friday, May 3, 2030|0 places".
                if (!t.isEmpty()) sb.append(sb.length() > 0 ? "|" : "").append(t);
            }
        }
        return sb.toString();
    }

    /** The first row whose texts contain text. */
    private static View row(JourneyActivity a, String text) {
        // Uses the tall layout from list, so rows below the screen's real height can be found too.
        RecyclerView list = list(a);
        // Starts at 1 to skip the header, whose texts could otherwise match day or place names.
        for (int i = 1; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        // The message lists every row so a failed lookup shows what the screen held.
        throw new AssertionError("No row with " + text + " in " + rows(a));
    }

    private static void click(View v) {
        // Clicking a hidden view would pass silently, so visibility is asserted first; this is
        // also how the tests check that controls are offered.
        assertTrue(v.isShown());
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void menu(JourneyActivity a, int id) {
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        // Runs the toolbar item's action as a tap would, then idles the looper so the dialogs or
        // activities it starts are there to find.
        toolbar.getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void popup(int id) {
        // Clicks the item of the PopupMenu the last button_more click opened, so it must follow
        // that click directly.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the item found by id; an id the popup lacks
        // passes null to the listener.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static <T extends DialogFragment> T dialog(JourneyActivity a, Class<T> c) {
        // Idling first commits pending fragment transactions, so a dialog just shown is found.
        shadowOf(Looper.getMainLooper()).idle();
        // Dialogs are looked up by their simple class name as tag; null means none is showing,
        // which the rotation test relies on.
        return (T) a.getSupportFragmentManager().findFragmentByTag(c.getSimpleName());
    }

    private static void button(Dialog d, int which) {
        // Support-library dialogs and framework ones such as the time and date pickers are both
        // handled; any other Dialog type fails on the cast.
        View b = d instanceof android.support.v7.app.AlertDialog ? ((android.support.v7.app.AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which);
        click(b);
    }

    /**
     * Same split as button, for dialogs that show a list of options.
     */
    private static ListView listView(Dialog d) {
        return d instanceof android.support.v7.app.AlertDialog ? ((android.support.v7.app.AlertDialog) d).getListView()
                : ((android.app.AlertDialog) d).getListView();
    }

    private static void choose(DialogFragment f, String text) {
        ListView lv = listView(f.getDialog());
        // Matches an option by its item's toString exactly, so labels must be given as shown, e.g.
        // "Day 3" or a string resource.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (lv.getAdapter().getItem(i).toString().equals(text)) {
                // A fresh item view is made for the click because the option may not be laid out
                // in the unmeasured dialog.
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No option " + text);
    }

    private static int count(Uri uri, String where, String... args) {
        // A null projection asks for every column; try-with-resources skips close when the cursor
        // is null.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, where, args, null)) {
            // A null cursor counts as no rows, so an unreachable provider reads as 0.
            return c == null ? 0 : c.getCount();
        }
    }

    // ---- job 1: open a journey ----

    @Test
    public void opensJourneyFromStoreServerOrNotAtAll() throws Exception {
        // Mine, so it is pulled into the local store and shown editable.
        String id = paris(me, 1000001);
        JourneyActivity a = open(byId(id));
        List<String> rows = rows(a);
        // Row 1 is day 1's header and row 2 its first place; 807 m, 1 min is the drive from Louvre
        // to Orsay.
        assertTrue(rows.toString(), rows.get(1).contains("Wednesday, May 1, 2030|2 places"));
        assertTrue(rows.get(2).contains("Louvre|Directions|807 m, 1 min"));
        assertTrue(rows.get(4).contains("Thursday, May 2, 2030|1 places"));
        // pulled and kept: the local store holds it, and a second opening reads it from there
        assertEquals(1, count(JourneyContract.Journeys.CONTENT_URI, "journey_id=?", id));
        // The screen is torn down first so the second open starts a new activity rather than
        // reusing this one.
        controller.pause().stop().destroy();
        assertTrue(rows(open(byId(id))).get(5).contains("Versailles"));

        // anyone else's public journey: shown read-only from the server, counted as a view, not kept
        String other = paris(otherUser("Alice"), 1000002);
        // A web link to someone else's journey is opened with ACTION_VIEW, the way a browser or
        // share would hand it over.
        a = open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.tripplanner.example/journey/" + other)));
        // Read-only: place rows offer no more-actions button.
        assertFalse(row(a, "Louvre").findViewById(R.id.button_more).isShown());
        assertTrue(text(row(a, "Orsay")).contains("16.3 km"));    // routes computed for a viewer too
        assertFalse(a.getDataProvider().isEditable());
        assertEquals(0, count(JourneyContract.Journeys.CONTENT_URI, "journey_id=?", other));
        // The recorded calls must include a POST to the journey's view endpoint, which is how a
        // view is counted.
        assertTrue(server.calls().stream().anyMatch(c -> c.toString().equals("POST /_api/journey/" + other + "/view")));

        // a missing (or private) one says so and closes
        a = open(byId(paris(otherUser("Bob"), 1000001)));
        assertTrue(a.isFinishing());
        assertEquals(a.getString(R.string.msg_journey_not_exist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedLoadOrCopySaysSoAndCloses() throws Exception {
        String other = paris(otherUser("Alice"), 1000002);
        // failNext makes the next request to this path answer 500 with this body; the open then
        // closes the screen with the same toast as for a missing journey.
        server.failNext("/_api/journey/" + other, 500, "{\"status\":\"ERROR\",\"message\":\"Try later.\"}");
        JourneyActivity a = open(byId(other));
        assertTrue(a.isFinishing());
        assertEquals(a.getString(R.string.msg_journey_not_exist), ShadowToast.getTextOfLatestToast());

        server.failNext("/_api/journey/" + other + "/copy", 500, "{\"status\":\"ERROR\",\"message\":\"Try later.\"}");
        // A copy is asked for through ACTION_COPY_JOURNEY with the source id in
        // EXTRA_COPY_JOURNEY_ID; a failed copy request also closes the screen.
        a = open(new Intent(JourneyActivity.ACTION_COPY_JOURNEY, null, RuntimeEnvironment.getApplication(), JourneyActivity.class)
                .putExtra(JourneyActivity.EXTRA_COPY_JOURNEY_ID, other));
        assertTrue(a.isFinishing());
    }

    @Test
    public void keepsTheListWhereItWasWhenRecreated() throws Exception {
        String id = paris(me, 1000001);
        JourneyActivity a = open(byId(id));
        ((android.support.v7.widget.LinearLayoutManager) list(a).getLayoutManager()).scrollToPositionWithOffset(2, 0);
        assertEquals(2, firstShown(a));
        // recreate destroys this activity and builds a new one from its saved state.
        controller.recreate();    // as after a rotation
        JourneyActivity b = controller.get();
        AppHost.waitFor(() -> b.getJourney() != null);
        assertEquals(2, firstShown(b));
    }

    /** The first row shown when the list is 300 pixels high. */
    private static int firstShown(JourneyActivity a) {
        RecyclerView list = a.findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 300);
        return ((android.support.v7.widget.LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
    }

    @Test
    public void closesWhenTheJourneyIsDeletedElsewhere() throws Exception {
        String id = paris(me, 1000001);
        JourneyActivity a = open(byId(id));
        // Deleted on the server only; the screen learns of it only through the sync below.
        server.store().deleteJourney(server.store().user(me), id);
        // The sync broadcast makes the screen reload from the server, find the journey gone, close
        // with a toast and drop the local row.
        a.sendBroadcast(new Intent(com.lantalix.util.ContextUtils.ACTION_SYNC_JOURNEYS));
        waitUntil(a::isFinishing);
        assertEquals(a.getString(R.string.msg_journey_not_exist), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count(JourneyContract.Journeys.CONTENT_URI, "journey_id=?", id));
    }

    // ---- job 2: days ----

    @Test
    public void editsDays() throws Exception {
        String id = paris(me, 1000001);
        JourneyActivity a = open(byId(id));
        // The footer's add day appends an empty day after the last, dated the day after day 2:
        // Friday, May 3.
        click(row(a, "Add day").findViewById(R.id.button_add_day));
        row(a, "3|Friday, May 3, 2030|0 places");
        // The new empty day ends the server's itinerary string with " | ".
        waitUntil(() -> serverDays(id).equals("Louvre,Orsay | Versailles | "));

        click(row(a, "Wednesday, May 1").findViewById(R.id.button_more));
        // A day is inserted after day 1, so Versailles's day becomes day 3 on Friday and the day
        // added above becomes Saturday, May 4.
        popup(R.id.action_add_day_below);
        row(a, "3|Friday, May 3, 2030|1 places");
        waitUntil(() -> serverDays(id).equals("Louvre,Orsay |  | Versailles | "));

        click(row(a, "Saturday, May 4").findViewById(R.id.button_more));
        popup(R.id.action_delete);
        button(dialog(a, com.lantalix.ui.widget.NoticeDialogFragment.class).getDialog(), DialogInterface.BUTTON_POSITIVE);
        // Header, three day rows, three places and the footer: eight rows after deleting the empty
        // Saturday.
        assertEquals(1 + 3 + 3 + 1, rows(a).size());
        waitUntil(() -> serverDays(id).equals("Louvre,Orsay |  | Versailles"));

        // swap day 1 and day 3: the dates stay with the positions, the routes follow the new order
        click(row(a, "Wednesday, May 1").findViewById(R.id.button_more));
        popup(R.id.action_exchange_itinerary);
        choose(dialog(a, com.lantalix.ui.widget.ListDialogFragment.class), "Day 3");
        settle(a);
        List<String> rows = rows(a);
        // After the swap the list reads 0 header, 1 day 1 with Versailles, 3 empty day 2, 4 day 3,
        // 5 Louvre, 6 Orsay; Versailles's leg now shows a distance starting with 17, the leg on to
        // the next place shown, Louvre on day 3.
        assertTrue(rows.toString(), rows.get(1).contains("Wednesday, May 1, 2030|1 places") && rows.get(2).contains("Versailles|Directions|17"));
        assertTrue(rows.get(4).contains("Friday, May 3, 2030|2 places") && rows.get(6).endsWith("Orsay"));
        waitUntil(() -> serverDays(id).equals("Versailles |  | Louvre,Orsay"));

        click(row(a, "Wednesday, May 1").findViewById(R.id.button_more));
        // On a day row, edit content writes the day's description, which the row shows after its
        // place count.
        popup(R.id.action_edit_content);
        DialogFragment editor = dialog(a, com.lantalix.ui.widget.TextEditorFragment.class);
        ((TextView) editor.getDialog().findViewById(R.id.edit_text)).setText("Palace day");
        button(editor.getDialog(), DialogInterface.BUTTON_POSITIVE);
        row(a, "Wednesday, May 1, 2030|1 places|Palace day");
        // Day 1 is read back by index, so this also checks the description stayed with the day now
        // first.
        waitUntil(() -> "Palace day".equals(serverJourney(id).getAsJsonArray("days").get(0).getAsJsonObject().get("desc").getAsString()));

        click(row(a, "Friday, May 3").findViewById(R.id.button_more));
        popup(R.id.action_set_travel_mode);
        // The day's travel mode applies to its legs: the Louvre to Orsay leg changes from 807 m, 1
        // min by car to 9 min on foot.
        choose(dialog(a, com.lantalix.ui.widget.ListDialogFragment.class), a.getString(R.string.option_walk));
        settle(a);
        row(a, "Louvre|Directions|807 m, 9 min");
        waitUntil(() -> "walking".equals(serverPlace(id, "Louvre").getAsJsonObject("directions").get("mode").getAsString()));
    }

    // ---- job 3: places ----

    /** Adds a place to the journey's last day as the user does: the footer's add place, then PlacesActivity's result. */
    private Place addThroughPlaces(JourneyActivity a, String name, double lat, double lng) throws Exception {
        // The footer's button_add_place, not a day row's, so the place goes to whatever day is
        // last at the time.
        click(row(a, "Add day").findViewById(R.id.button_add_place));
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(PlacesActivity.class.getName(), started.intent.getComponent().getClassName());
        // Fragments that start activities put their own index in the request code's upper bits, so
        // only the low 16 bits are compared with 1000.
        assertEquals(1000, started.requestCode & 0xffff);
        Place place = new Place();
        place.id = placeId(name, lat, lng);
        place.name = name;
        place.loc = new GeoPoint(lat, lng);
        // The Place carries the seeded id, name and location, as PlacesActivity would return it
        // under "extra_place".
        shadowOf(a).receiveResult(started.intent, android.app.Activity.RESULT_OK, new Intent().putExtra("extra_place", place));
        // A pause and resume follows the result, as when returning from another activity.
        controller.pause().resume();
        // The picked place is applied through work posted up to 600 ms ahead on the main looper;
        // idling that long lets it run before routes are awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        settle(a);
        return place;
    }

    @Test
    public void addsPlaceThroughPlacesActivityAndOpensItsDetails() throws Exception {
        String id = paris(me, 1000001);
        JourneyActivity a = open(byId(id));
        // The last day is day 2, so Trianon lands after Versailles.
        Place trianon = addThroughPlaces(a, "Trianon", 48.8157, 2.1100);
        // Versailles was the journey's last place; it now shows a 1.4 km route to Trianon.
        assertTrue(text(row(a, "Versailles")).contains("Directions|1.4 km"));    // the route to the new place
        waitUntil(() -> serverDays(id).equals("Louvre,Orsay | Versailles,Trianon"));

        click(row(a, "Trianon").findViewById(R.id.button_place_info));
        ShadowActivity.IntentForResult details = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(PlacesActivity.class.getName(), details.intent.getComponent().getClassName());
        // The details intent carries the same place and this journey's id.
        assertEquals(trianon.id, ((Place) details.intent.getParcelableExtra("extra_place")).id);
        assertEquals(id, details.intent.getStringExtra("extra_journey_id"));
    }

    @Test
    public void footerAddsPlaceToTheDayThatIsLastNow() throws Exception {
        // without a departure nothing reloads the list after a day is added or deleted
        String id = seed(me, 1000001, null, new JsonObject[]{place("Louvre", 48.8606, 2.3376)},
                new JsonObject[]{place("Versailles", 48.8049, 2.1204)});
        JourneyActivity a = open(byId(id));
        click(row(a, "Add day").findViewById(R.id.button_add_day));
        addThroughPlaces(a, "Trianon", 48.8157, 2.1100);
        // Trianon goes to the third day, the one just added, not to day 2.
        waitUntil(() -> serverDays(id).equals("Louvre | Versailles | Trianon"));

        // No departure, so days are labelled "Day 3" rather than dated.
        click(row(a, "Day 3").findViewById(R.id.button_more));
        popup(R.id.action_delete);
        button(dialog(a, com.lantalix.ui.widget.NoticeDialogFragment.class).getDialog(), DialogInterface.BUTTON_POSITIVE);
        // With day 3 deleted, day 2 is last again and receives Marly.
        addThroughPlaces(a, "Marly", 48.8720, 2.0970);
        waitUntil(() -> serverDays(id).equals("Louvre | Versailles,Marly"));
    }

    @Test
    public void addsThePickedPlaceWhenTheScreenIsLeftAtOnce() throws Exception {
        String id = paris(me, 1000001);
        JourneyActivity a = open(byId(id));
        click(row(a, "Add day").findViewById(R.id.button_add_place));
        Place place = new Place();
        place.id = placeId("Trianon", 48.8157, 2.1100);
        // No name is set; the result carries only the id and location.
        place.loc = new GeoPoint(48.8157, 2.1100);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
                new Intent().putExtra("extra_place", place));
        // The screen is destroyed before the delayed add has run.
        controller.pause().resume().pause().stop().destroy();    // back out within half a second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The place still reaches the server, so leaving at once does not lose the pick.
        waitUntil(() -> serverDays(id).equals("Louvre,Orsay | Versailles,Trianon"));
    }

    private static ItemTouchHelper.Callback dragCallback(RecyclerView list) throws Exception {
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                // ItemTouchHelper attaches as an item decoration and keeps its Callback in a
                // private field, read here by reflection; a field renamed in the library would
                // fail this lookup.
                Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
                f.setAccessible(true);
                return (ItemTouchHelper.Callback) f.get(list.getItemDecorationAt(i));
            }
        }
        throw new AssertionError("no ItemTouchHelper");
    }

    /** A drag as ItemTouchHelper runs it: selected, moved over each target in turn, released. */
    private static void drag(JourneyActivity a, int from, int... over) throws Exception {
        // Laid out tall first so the held row and every target have view holders.
        RecyclerView list = list(a);
        ItemTouchHelper.Callback callback = dragCallback(list);
        // Positions are adapter positions, counting the header as 0.
        RecyclerView.ViewHolder held = list.findViewHolderForAdapterPosition(from);
        // The screen must enable long-press drags and give the held row nonzero movement flags;
        // otherwise the drag is not offered.
        assertTrue(callback.isLongPressDragEnabled() && callback.getMovementFlags(list, held) != 0);
        // Selection, moves, release and clearView are called in the order ItemTouchHelper uses, so
        // the screen sees the drag's start, each step and its end.
        callback.onSelectedChanged(held, ItemTouchHelper.ACTION_STATE_DRAG);
        for (int to : over) {
            // Each target is looked up after the previous move, since moves shift positions.
            RecyclerView.ViewHolder target = list(a).findViewHolderForAdapterPosition(to);
            assertTrue(callback.canDropOver(list, held, target));
            callback.onMove(list, held, target);
            // Relaying out after each move keeps view holders current for the next target lookup.
            list(a);
        }
        // Release and clearView end the drag; the screen takes its changes from here, and the
        // looper idle lets it apply them.
        callback.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE);
        callback.clearView(list, held);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dragsPlacesWithinAndAcrossDays() throws Exception {
        String id = paris(me, 1000001);
        JourneyActivity a = open(byId(id));
        // rows: 0 header, 1 day 1, 2 Louvre, 3 Orsay, 4 day 2, 5 Versailles
        drag(a, 3, 4);                       // Orsay down into day 2
        settle(a);
        List<String> rows = rows(a);
        assertTrue(rows.toString(), rows.get(3).contains("Thursday, May 2, 2030|2 places") && rows.get(4).contains("Orsay"));
        waitUntil(() -> serverDays(id).equals("Louvre | Orsay,Versailles"));

        // Orsay at row 4 moves over day 2's header at row 3, so it returns to the end of day 1.
        drag(a, 4, 3);                       // and back up, after Louvre
        settle(a);
        assertTrue(rows(a).get(3).contains("Orsay"));
        waitUntil(() -> serverDays(id).equals("Louvre,Orsay | Versailles"));

        // Louvre moves over Orsay within day 1. Orsay then starts at 08:00 and leads 807 m to
        // Louvre at 09:00, whose route now runs to Versailles, starting with 17.
        drag(a, 2, 3);                       // Louvre below Orsay, within day 1
        settle(a);
        rows = rows(a);
        assertTrue(rows.toString(), rows.get(2).contains("08:00, 1 h|Orsay|Directions|807 m") && rows.get(3).contains("09:00, 1 h|Louvre|Directions|17"));
        waitUntil(() -> serverDays(id).equals("Orsay,Louvre | Versailles"));
    }

    /** Sets a place's arrival time (TimePickerDialog) and duration (spinners) in TimeFrameDialog. */
    private static void setTime(JourneyActivity a, String place, int hour, int minute, int durationHours, int durationFives) {
        // Opened from the place's more-actions popup.
        click(row(a, place).findViewById(R.id.button_more));
        popup(R.id.action_set_time);
        DialogFragment timeFrame = dialog(a, com.lantalix.ui.widget.TimeFrameDialog.class);
        // The arrival time is set through a framework TimePickerDialog fragment, found under the
        // tag "TimePickerDialog".
        click(timeFrame.getDialog().findViewById(R.id.button_arrival_time));
        android.app.DialogFragment picker = (android.app.DialogFragment) a.getFragmentManager().findFragmentByTag("TimePickerDialog");
        android.widget.TimePicker tp = find(picker.getDialog().getWindow().getDecorView(), android.widget.TimePicker.class);
        // setHour and setMinute exist from API level 23.
        tp.setHour(hour);
        tp.setMinute(minute);
        button(picker.getDialog(), DialogInterface.BUTTON_POSITIVE);
        ((android.widget.Spinner) timeFrame.getDialog().findViewById(R.id.spinner_hour)).setSelection(durationHours);
        ((android.widget.Spinner) timeFrame.getDialog().findViewById(R.id.spinner_minute)).setSelection(durationFives);
        // Saving happens only on the dialog's positive button, after both the picker and the
        // spinners are set.
        button(timeFrame.getDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Returns the first view of the class in a depth-first walk, or null if none.
     */
    private static <T extends View> T find(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), c);
                if (t != null) return t;
            }
        }
        return null;
    }

    @Test
    public void setsPlaceTimeAndDeletesPlace() throws Exception {
        String id = paris(me, 1000001);
        JourneyActivity a = open(byId(id));
        // Louvre arrives at 00:30 and stays 1 h 30 min.
        setTime(a, "Louvre", 0, 30, 1, 6);
        settle(a);
        // an arrival in the 00:xx hour restarts the day's clock: Orsay comes 90 min and the 58 s drive later
        assertTrue(rows(a).toString(), text(row(a, "Louvre")).startsWith("00:30, 1 h 30 min|Louvre"));
        // 00:30 plus 90 minutes is 02:00; the 58 s drive does not move the minute.
        assertTrue(text(row(a, "Orsay")).startsWith("02:00, 1 h|Orsay"));
        waitUntil(() -> serverPlace(id, "Louvre").getAsJsonObject("time_frame").toString()
                .equals("{\"arrival_hour\":0,\"arrival_minute\":30,\"duration\":90}"));

        click(row(a, "Versailles").findViewById(R.id.button_more));
        popup(R.id.action_delete);
        button(dialog(a, com.lantalix.ui.widget.NoticeDialogFragment.class).getDialog(), DialogInterface.BUTTON_POSITIVE);
        settle(a);
        // The delete is confirmed through NoticeDialogFragment before the place leaves the list.
        assertFalse(rows(a).toString().contains("Versailles"));
        // the new last place no longer shows a route to the deleted one
        assertEquals("02:00, 1 h|Orsay", text(row(a, "Orsay")));
        // Day 2 survives empty, so the server string ends with " | ".
        waitUntil(() -> serverDays(id).equals("Louvre,Orsay | "));
    }

    /** A place note with the device's photos of that day (one removed) and a picked one: stored, pushed and uploaded. */
    @Test
    public void writesPlaceNoteWithPhotosOfThatDay() throws Exception {
        // Real files are written because the note's photos are read from these paths.
        java.io.File jpeg = java.io.File.createTempFile("photo", ".jpg");
        java.nio.file.Files.write(jpeg.toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2, 3});
        // Parsed in the JVM's default zone, the same clock the screen uses when picking photos of
        // a date.
        long may1noon = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2030-05-01 12:00").getTime();
        // Columns follow DevicePhotos's cursor: id, album, path, date taken, latitude, longitude,
        // orientation, width, height and type. The first two were taken at noon and 1 pm on 1 May,
        // the third at noon a day later.
        DevicePhotos.rows = new Object[][]{{1L, "Camera", jpeg.getPath(), may1noon, 48.86, 2.33, 0, 4, 3, "image/jpeg"},
                {2L, "Camera", jpeg.getPath() + "2", may1noon + 3600000, 48.86, 2.33, 0, 4, 3, "image/jpeg"},
                {3L, "Camera", jpeg.getPath() + "3", may1noon + 86400000, 48.80, 2.12, 0, 4, 3, "image/jpeg"}};
        // Registers DevicePhotos under the authority "media", so the editor's photo query is
        // answered from DevicePhotos.rows.
        Robolectric.setupContentProvider(DevicePhotos.class, "media");
        String id = paris(me, 1000001);
        JourneyActivity a = open(byId(id));
        click(row(a, "Louvre").findViewById(R.id.button_more));
        popup(R.id.action_edit_content);
        DialogFragment editor = dialog(a, com.lantalix.ui.widget.TextEditorFragment.class);
        ((TextView) editor.getDialog().findViewById(R.id.edit_text)).setText("Mona Lisa");
        click(editor.getDialog().findViewById(R.id.button_photos_of_day));
        ViewGroup photos = editor.getDialog().findViewById(R.id.photos);
        // The third row passes DevicePhotos's time filter too; two photos show, so the day's upper
        // bound is applied by the screen.
        assertEquals(2, photos.getChildCount());          // the two of 1 May, not the one of 2 May
        // Child 1 is the 1 pm photo; tapping it removes it from the note.
        click(photos.getChildAt(1));                      // a tap removes one
        assertEquals(1, photos.getChildCount());
        click(editor.getDialog().findViewById(R.id.button_pick_photos));
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        // Picking more photos goes through a chooser; its result adds the picked file as a second
        // photo.
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        java.io.File picked = java.io.File.createTempFile("picked", ".jpg");
        java.nio.file.Files.write(picked.toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, 4});
        shadowOf(a).receiveResult(picker.intent, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(2, photos.getChildCount());
        button(editor.getDialog(), DialogInterface.BUTTON_POSITIVE);
        settle(a);
        RecyclerView strip = row(a, "Louvre").findViewById(R.id.photos);
        assertTrue(text(row(a, "Louvre")).contains("|Louvre|Mona Lisa|"));
        // The row's strip counts one leading item before the photos.
        assertEquals(3, strip.getAdapter().getItemCount());   // clearance + 2 photos
        // The photo kept from the device is stored locally once, keyed by its file URI.
        assertEquals(1, count(JourneyContract.Photos.CONTENT_URI, "photo_local_uri=?", Uri.fromFile(jpeg).toString()));
        // The note and both photos reach the server, and each photo is uploaded until it has a
        // remote_url.
        waitUntil(() -> {
            JsonObject louvre = serverPlace(id, "Louvre");
            JsonArray ps = louvre.getAsJsonArray("photos");
            return louvre.get("desc").getAsString().equals("Mona Lisa") && ps.size() == 2
                    && ps.get(0).getAsJsonObject().has("remote_url") && ps.get(1).getAsJsonObject().has("remote_url");
        });
    }

    /** The device's media store: the rows given, those taken after the asked time. */
    public static class DevicePhotos extends android.content.ContentProvider {
        /**
         * Static, so it is shared by every test in this JVM; writesPlaceNoteWithPhotosOfThatDay
         * sets it before registering the provider.
         */
        static Object[][] rows = new Object[0][];

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Takes the number after the first '>' in the selection as a cutoff in milliseconds;
            // projection, arguments and sort order are ignored. Example: "datetaken > 100" gives
            // 100; a selection with no '>' has parseLong read all of it.
            long after = Long.parseLong(selection.substring(selection.indexOf('>') + 1).trim());
            android.database.MatrixCursor c = new android.database.MatrixCursor(new String[]{"_id", "bucket_display_name",
                    "_data", "datetaken", "latitude", "longitude", "orientation", "width", "height", "mime_type"});
            // Column 3, the date taken, must be strictly later than the cutoff; rows are returned
            // in array order.
            for (Object[] row : rows) if ((Long) row[3] > after) c.addRow(row);
            return c;
        }

        /**
         * Writes are not supported: insert, update and delete change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    // ---- job 4: a leg's travel mode and route ----

    @Test
    public void changesLegTravelModeWithEstimates() throws Exception {
        String id = paris(me, 1000001);
        JourneyActivity a = open(byId(id));
        // button_travel_mode on a place row opens the mode dialog for the leg leaving that place.
        click(row(a, "Louvre").findViewById(R.id.button_travel_mode));
        DialogFragment modes = dialog(a, com.lantalix.ui.TravelModeDialog.class);
        TextView estimate = modes.getDialog().findViewById(R.id.text_estimate);
        // The estimate is fetched after the dialog opens: 807 m by the default mode, then 10 mins
        // once walking is chosen.
        waitUntil(() -> estimate.getText().toString().contains("807 m"));
        click(modes.getDialog().findViewById(R.id.button_walk));
        waitUntil(() -> estimate.getText().toString().contains("10 mins"));
        button(modes.getDialog(), DialogInterface.BUTTON_POSITIVE);
        settle(a);
        // The row shows the walk as 9 min while the dialog estimate read 10 mins.
        assertEquals("08:00, 1 h|Louvre|Directions|807 m, 9 min", text(row(a, "Louvre")));
        // 08:00 plus 1 h at Louvre plus the 9 min walk gives 09:09.
        assertTrue(text(row(a, "Orsay")).startsWith("09:09, 1 h|Orsay"));    // 8:00 + 1 h + the walk
        waitUntil(() -> "walking".equals(serverPlace(id, "Louvre").getAsJsonObject("directions").get("mode").getAsString()));
    }

    @Test
    public void aLegWithoutRouteClearsLaterTimesAndAnArrivalTimeStartsOnTheMinute() throws Exception {
        String id = seed(me, 1000001, "2030-05-01 09:00:00", new JsonObject[]{place("Louvre", 48.8606, 2.3376),
                place("Orsay", 48.8600, 2.3266), place("Tuileries", 48.8630, 2.3266)});
        JourneyActivity a = open(byId(id));
        // Orsay at 10:00 for 1 h, reached by a 58 s drive; the 24 s drive on arrives at 11:00, not 11:01
        setTime(a, "Orsay", 10, 0, 1, 0);
        settle(a);
        assertTrue(rows(a).toString(), text(row(a, "Tuileries")).startsWith("11:00, 1 h|Tuileries"));

        click(row(a, "Orsay").findViewById(R.id.button_travel_mode));
        DialogFragment modes = dialog(a, com.lantalix.ui.TravelModeDialog.class);
        // The flight mode finds no route for this leg.
        click(modes.getDialog().findViewById(R.id.button_flight));
        button(modes.getDialog(), DialogInterface.BUTTON_POSITIVE);
        settle(a);
        assertTrue(text(row(a, "Orsay")).contains(a.getString(R.string.hint_no_route_found)));
        // With no route from Orsay, Tuileries loses its time and, as the last place, shows only
        // its name.
        assertEquals("Tuileries", text(row(a, "Tuileries")));
    }

    // ---- job 5: departure date and time ----

    private static void clickLink(TextView v, String url) {
        // The departure text is a Spanned with URL spans; clicking a span by its URL acts as
        // tapping that part of the text.
        for (android.text.style.URLSpan span : ((android.text.Spanned) v.getText()).getSpans(0, v.length(), android.text.style.URLSpan.class)) {
            if (span.getURL().equals(url)) span.onClick(v);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsDepartureDateAndTime() throws Exception {
        String id = paris(me, 1000001);
        JourneyActivity a = open(byId(id));
        TextView departure = a.findViewById(R.id.text_starting_time);
        // "//set_date" opens a framework date picker fragment tagged "datePicker".
        clickLink(departure, "//set_date");
        android.app.DialogFragment datePicker = (android.app.DialogFragment) a.getFragmentManager().findFragmentByTag("datePicker");
        // DatePicker months count from 0, so month 5 is June: 30 June 2030.
        find(datePicker.getDialog().getWindow().getDecorView(), android.widget.DatePicker.class).updateDate(2030, 5, 30);
        button(datePicker.getDialog(), DialogInterface.BUTTON_POSITIVE);
        // "//set_time" opens a time picker tagged "timePicker".
        clickLink(departure, "//set_time");
        android.app.DialogFragment timePicker = (android.app.DialogFragment) a.getFragmentManager().findFragmentByTag("timePicker");
        android.widget.TimePicker tp = find(timePicker.getDialog().getWindow().getDecorView(), android.widget.TimePicker.class);
        tp.setHour(7);
        tp.setMinute(15);
        button(timePicker.getDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(departure.getText().toString(), departure.getText().toString().endsWith("07:15"));
        List<String> rows = rows(a);
        // Day 1 moves to Sunday, June 30 and day 2 follows on Monday, July 1.
        assertTrue(rows.toString(), rows.get(1).contains("Sunday, June 30, 2030") && rows.get(4).contains("Monday, July 1, 2030"));
        // The server stores the departure as "yyyy-MM-dd HH:mm:ss".
        waitUntil(() -> "2030-06-30 07:15:00".equals(serverJourney(id).get("starting_time").getAsString()));
    }

    // ---- job 6: itinerary dialog, and using this itinerary ----

    @Test
    public void jumpsToDayAndCopiesItineraryOnce() throws Exception {
        // Someone else's journey, so this screen is read-only and offers copying it.
        String other = paris(otherUser("Alice"), 1000002);
        JourneyActivity a = open(byId(other));
        menu(a, R.id.action_itinerary);
        DialogFragment itinerary = dialog(a, JourneyItineraryDialog.class);
        RecyclerView days = find(itinerary.getDialog().getWindow().getDecorView(), RecyclerView.class);
        days.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        days.layout(0, 0, 800, 800);
        // One item per day: two for Paris.
        assertEquals(2, days.getAdapter().getItemCount());
        // Tapping the second day scrolls the list to day 2's header.
        click(days.findViewHolderForAdapterPosition(1).itemView);
        RecyclerView list = a.findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 300);
        // In a 300-pixel list, row 4 (day 2's header) is the first row wholly shown after the
        // jump.
        assertEquals(4, ((android.support.v7.widget.LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());

        menu(a, R.id.action_itinerary);
        // The positive button asks to use this itinerary and a NoticeDialogFragment confirms it;
        // the screen then starts a copy intent.
        button(dialog(a, JourneyItineraryDialog.class).getDialog(), DialogInterface.BUTTON_POSITIVE);
        button(dialog(a, com.lantalix.ui.widget.NoticeDialogFragment.class).getDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent copy = shadowOf(a).getNextStartedActivity();
        // Opening that intent makes the copy on the server and shows it, editable and owned by me.
        JourneyActivity copied = open(copy);
        assertTrue(copied.getDataProvider().isEditable());
        assertTrue(text(row(copied, "Louvre")).contains("807 m"));
        String copyId = copied.getJourney().id;
        assertEquals(me, serverJourney(copyId).getAsJsonObject("owner").get("id").getAsString());
        // Recreating the copied screen must show the same copy rather than make another, which
        // num_copy of 1 then confirms.
        controller.recreate();
        AppHost.waitFor(() -> controller.get().getJourney() != null && rows(controller.get()).size() > 3);
        assertEquals(copyId, controller.get().getJourney().id);
        assertEquals(1, serverJourney(other).get("num_copy").getAsInt());
    }

    // ---- job 7: the journey map ----

    @Test
    public void mapsTheDayInFocusWithNewPlaces() throws Exception {
        String id = paris(me, 1000001);
        JourneyActivity a = open(byId(id));
        addThroughPlaces(a, "Trianon", 48.8157, 2.1100);
        // Both are added in this session, so the map must cope with places that have no server id
        // in memory.
        addThroughPlaces(a, "Hameau", 48.8176, 2.1080);    // both new: no server id in memory yet
        menu(a, R.id.action_map);
        JourneyMapFragment map = (JourneyMapFragment) a.getSupportFragmentManager().findFragmentByTag("JourneyMapFragment");
        com.google.android.gms.maps.GoogleMap[] google = new com.google.android.gms.maps.GoogleMap[1];
        ((com.google.android.gms.maps.SupportMapFragment) map.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> google[0] = m);
        // Markers are polled because the map is handed over asynchronously; one per place across
        // all days: five.
        waitUntil(() -> google[0] != null && google[0].getMarkers().size() == 5);   // every place, the new ones too
        assertEquals("Day 1", ((TextView) map.getView().findViewById(R.id.text_day)).getText().toString());
        // button_fore steps the map to the next day.
        click(map.getView().findViewById(R.id.button_fore));
        assertEquals("Day 2", ((TextView) map.getView().findViewById(R.id.text_day)).getText().toString());
        // Day 2's places are listed with their order numbers in brackets.
        assertEquals("Versailles(1) > Trianon(2) > Hameau(3)", ((TextView) map.getView().findViewById(R.id.text_places)).getText().toString());
        List<String> titles = new ArrayList<>();
        for (com.google.android.gms.maps.model.Marker m : google[0].getMarkers()) titles.add(m.getTitle());
        assertEquals("[Louvre, Orsay, Versailles, Trianon, Hameau]", titles.toString());
        com.google.android.gms.maps.model.LatLng target = google[0].getCameraPosition().target;
        // The camera settles within 0.01 degrees of a point amid day 2's three places near
        // Versailles.
        assertTrue(target.toString(), Math.abs(target.latitude - 48.81) < 0.01 && Math.abs(target.longitude - 2.114) < 0.01);
    }

    @Test
    public void mapsDaysWhosePlacesHaveNoLocation() throws Exception {
        JsonObject gone = new JsonObject();
        // "gone" was never seeded, so the server returns this place without a location.
        gone.addProperty("place_id", "gone");    // a place the server no longer knows: no location
        String id = seed(otherUser("Alice"), 1000002, null, new JsonObject[]{place("Louvre", 48.8606, 2.3376)},
                new JsonObject[]{gone}, new JsonObject[]{new JsonObject(), new JsonObject()});
        JourneyActivity a = open(byId(id));
        menu(a, R.id.action_map);
        JourneyMapFragment map = (JourneyMapFragment) a.getSupportFragmentManager().findFragmentByTag("JourneyMapFragment");
        com.google.android.gms.maps.GoogleMap[] google = new com.google.android.gms.maps.GoogleMap[1];
        ((com.google.android.gms.maps.SupportMapFragment) map.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> google[0] = m);
        // Only Louvre has coordinates, so one marker.
        waitUntil(() -> google[0] != null && google[0].getMarkers().size() == 1);
        // Stepping onto a day without located places still changes the day label.
        click(map.getView().findViewById(R.id.button_fore));    // one place, no location
        assertEquals("Day 2", ((TextView) map.getView().findViewById(R.id.text_day)).getText().toString());
        click(map.getView().findViewById(R.id.button_fore));    // two places, none with a location
        assertEquals("Day 3", ((TextView) map.getView().findViewById(R.id.text_day)).getText().toString());
    }

    // ---- job 8: photos ----

    @Test
    public void browsesPhotosAndSetsHighlight() throws Exception {
        String id = paris(me, 1000001);
        com.lantalix.localserver.Store st = server.store();
        JsonObject louvre = serverPlace(id, "Louvre");
        // Photos are attached through the store to day 1's Louvre, which needs the day's server
        // id.
        String dayId = serverJourney(id).getAsJsonArray("days").get(0).getAsJsonObject().get("id").getAsString();
        JsonArray ids = new JsonArray();
        for (int i = 0; i < 2; i++) {
            // Each photo is saved and then uploaded, then listed by id for the place.
            String photo = st.savePhoto(st.user(me), id, null, new JsonObject()).get("id").getAsString();
            st.uploadPhoto(st.user(me), photo, new byte[]{(byte) 0xff, (byte) 0xd8, 9});
            JsonObject o = new JsonObject();
            o.addProperty("id", photo);
            ids.add(o);
        }
        JsonObject d = new JsonObject();
        d.add("photos", ids);
        // Attaches both photos to Louvre on the server before the screen opens, so they arrive
        // with the journey.
        st.savePlace(st.user(me), id, dayId, louvre.get("id").getAsString(), d);
        JourneyActivity a = open(byId(id));
        RecyclerView strip = row(a, "Louvre").findViewById(R.id.photos);
        // The strip is laid out so its view holders exist.
        strip.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        strip.layout(0, 0, 1000, 300);
        // Position 2 is the second photo, as position 0 holds the leading item; the viewer opens
        // on that photo, pager index 1.
        click(strip.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.image));
        JourneyPhotosFragment photos = (JourneyPhotosFragment) a.getSupportFragmentManager().findFragmentByTag("JourneyPhotosFragment");
        android.support.v4.view.ViewPager pager = photos.getView().findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        // The highlight menu item marks the photo showing after moving to the first.
        shadowOf(a).clickMenuItem(R.id.action_highlight);
        String first = ids.get(0).getAsJsonObject().get("id").getAsString();
        waitUntil(() -> server.store().getPhoto(server.store().user(me), first).get("highlight").getAsBoolean());
    }

    // ---- job 9: share, copy as text, comments, like ----

    @Test
    public void sharesCopiesCommentsAndLikes() throws Exception {
        String id = paris(me, 1000001);
        JourneyActivity a = open(byId(id));
        click(a.findViewById(R.id.button_share));
        // A notice dialog stands between the share button and the chooser; its positive button
        // goes on.
        button(dialog(a, com.lantalix.ui.widget.NoticeDialogFragment.class).getDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text is the title and the journey's web link, on two lines.
        assertEquals(a.getJourney().title + "\nhttps://www.tripplanner.example/journey/" + id, shared);

        menu(a, R.id.action_copy_text_plan);
        button(dialog(a, com.lantalix.ui.CopyJourneyAsTextDialog.class).getDialog(), DialogInterface.BUTTON_POSITIVE);
        String copied = ((android.content.ClipboardManager) a.getSystemService(android.content.Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
        // The plan text lists each day's date and its places with time and stay.
        assertTrue(copied, copied.contains("Wednesday, May 1, 2030\n- 08:00, 1 h Louvre\n- 09:00, 1 h Orsay"));

        click(a.findViewById(R.id.button_comments));
        DialogFragment comments = dialog(a, com.lantalix.ui.CommentsDialog.class);
        ((TextView) comments.getView().findViewById(R.id.text_comment)).setText("See you there");
        click(comments.getView().findViewById(R.id.button_send));
        // The comment is sent to the server from the comments dialog.
        waitUntil(() -> server.store().comments(server.store().user(me), id, null).toString().contains("See you there"));

        View like = a.findViewById(R.id.button_like);
        click(like);
        // A like activates the button and shows a count of 1; a second tap undoes both and empties
        // the text.
        waitUntil(() -> like.isActivated() && "1".equals(((TextView) like).getText().toString()));
        click(like);
        waitUntil(() -> !like.isActivated() && ((TextView) like).getText().length() == 0);
    }

    // ---- job 10: participants ----

    @Test
    public void ownerAddsParticipantOthersSeeListReadOnly() throws Exception {
        String bob = otherUser("Bob");
        String bobName = server.store().getUser(server.store().user(me), bob).get("name").getAsString();
        String id = paris(me, 1000001);
        JourneyActivity a = open(byId(id));
        menu(a, R.id.action_participants);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // As with add place, the low 16 bits hold the request code, here 1001.
        assertEquals(1001, started.requestCode & 0xffff);
        com.lantalix.ui.ParticipantsActivity pa = Robolectric.buildActivity(com.lantalix.ui.ParticipantsActivity.class, started.intent).setup().get();
        android.widget.AutoCompleteTextView add = pa.findViewById(R.id.autocomplete);
        ((android.widget.Filterable) add.getAdapter()).getFilter().filter(bobName);
        waitUntil(() -> add.getAdapter().getCount() > 0);
        // Picks the first suggestion; the listener ignores the null parent and view here.
        add.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // The participants screen's result goes back to the journey screen as a result, which
        // makes it push the change.
        shadowOf(a).receiveResult(started.intent, android.app.Activity.RESULT_OK, shadowOf(pa).getResultIntent());
        waitUntil(() -> serverJourney(id).getAsJsonArray("participants").toString().contains("\"id\":\"" + bob + "\""));

        // Bob's journey where I take part: the list opens without the means to add
        String his = seed(bob, 1000001, null, new JsonObject[]{place("Louvre", 48.8606, 2.3376)});
        takePart(bob, his);
        a = open(byId(his));
        menu(a, R.id.action_participants);
        started = shadowOf(a).getNextStartedActivityForResult();
        // The default of true would make the check pass only with the extra present and false.
        assertFalse(started.intent.getBooleanExtra("extra_is_owner", true));
        pa = Robolectric.buildActivity(com.lantalix.ui.ParticipantsActivity.class, started.intent).setup().get();
        // Without owner rights, the add-participant field is gone.
        assertEquals(View.GONE, pa.findViewById(R.id.autocomplete).getVisibility());
    }

    // ---- job 11: permission, rename, delete or leave, how to use ----

    @Test
    public void publishesRenamesAndDeletes() throws Exception {
        String id = paris(me, 1000001);
        JourneyActivity a = open(byId(id));
        menu(a, R.id.action_permission);
        DialogFragment radio = dialog(a, com.lantalix.ui.widget.RadioDialogFragment.class);
        ListView options = listView(radio.getDialog());
        // Option 0 makes the journey public; the header then starts with "Public" and the server
        // stores 1000002.
        options.performItemClick(null, 0, 0);    // public
        button(radio.getDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(((TextView) a.findViewById(R.id.text_created_time)).getText().toString().startsWith("Public"));
        waitUntil(() -> serverJourney(id).get("permission").getAsInt() == 1000002);

        // Tapping the title opens the title editor.
        click(a.findViewById(R.id.text_title));
        DialogFragment editor = dialog(a, com.lantalix.ui.widget.TextEditorFragment.class);
        ((TextView) editor.getDialog().findViewById(R.id.edit_text)).setText("Paris in spring");
        button(editor.getDialog(), DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> "Paris in spring".equals(serverJourney(id).get("title").getAsString()));

        menu(a, R.id.action_how_to_use);
        assertNotNull(dialog(a, com.lantalix.ui.widget.TextDialog.class).getDialog());

        menu(a, R.id.action_delete);
        button(dialog(a, com.lantalix.ui.widget.NoticeDialogFragment.class).getDialog(), DialogInterface.BUTTON_POSITIVE);
        // A final copy so the method reference below has a fixed target.
        JourneyActivity shown = a;
        waitUntil(shown::isFinishing);
        // Deleted for good: the server no longer returns it to me.
        assertTrue(server.store().getJourney(server.store().user(me), id, false).isJsonNull());
    }

    /** A dialog whose listener was set in code and is lost on rotation closes rather than save nothing. */
    @Test
    public void dialogsOpenAtRotationCloseRatherThanDropTheChoice() throws Exception {
        JourneyActivity a = open(byId(paris(me, 1000001)));
        menu(a, R.id.action_permission);
        controller.recreate();
        // Waits for the rebuilt screen's journey and rows before looking for dialogs.
        AppHost.waitFor(() -> controller.get().getJourney() != null && rows(controller.get()).size() > 3);
        a = controller.get();
        // The permission dialog does not come back after recreation.
        assertTrue(dialog(a, com.lantalix.ui.widget.RadioDialogFragment.class) == null);

        click(row(a, "Louvre").findViewById(R.id.button_more));
        popup(R.id.action_set_time);
        controller.recreate();
        AppHost.waitFor(() -> controller.get().getJourney() != null && rows(controller.get()).size() > 3);
        assertTrue(dialog(controller.get(), com.lantalix.ui.widget.TimeFrameDialog.class) == null);

        click(row(controller.get(), "Versailles").findViewById(R.id.button_more));
        popup(R.id.action_delete);
        controller.recreate();
        AppHost.waitFor(() -> controller.get().getJourney() != null && rows(controller.get()).size() > 3);
        assertTrue(dialog(controller.get(), com.lantalix.ui.widget.NoticeDialogFragment.class) == null);
    }

    @Test
    public void participantLeaves() throws Exception {
        String bob = otherUser("Bob");
        String his = seed(bob, 1000001, null, new JsonObject[]{place("Louvre", 48.8606, 2.3376)});
        takePart(bob, his);
        JourneyActivity a = open(byId(his));
        // Leaving is confirmed in a notice dialog; the screen then closes and the journey
        // disappears from my view on the server.
        menu(a, R.id.action_leave);
        button(dialog(a, com.lantalix.ui.widget.NoticeDialogFragment.class).getDialog(), DialogInterface.BUTTON_POSITIVE);
        waitUntil(a::isFinishing);
        assertTrue(server.store().getJourney(server.store().user(me), his, false).isJsonNull());
    }

    // ---- job 12: a day's suggestion ----

    @Test
    public void suggestsHotelsNearDaysLastPlace() throws Exception {
        String id = seed(me, 1000001, "2030-05-01 09:00:00",
                new JsonObject[]{place("Louvre", 48.8606, 2.3376), place("Orsay", 48.8600, 2.3266)},
                new JsonObject[]{place("Versailles", 48.8049, 2.1204), place("Trianon", 48.8157, 2.11), place("Hameau", 48.8176, 2.108)});
        JourneyActivity a = open(byId(id));
        // The footer's suggestion button uses the last day's last place.
        View footer = row(a, "Add day");
        click(footer.findViewById(R.id.button_suggestion));
        Uri search = shadowOf(a).getNextStartedActivity().getData();
        // The hotel search uses Hameau's coordinates, check-in on day 2's date and check-out the
        // next day.
        assertEquals("https://www.booking.com/searchresults.html?latitude=48.8176&longitude=2.108&checkin=2030-05-02&checkout=2030-05-03",
                search.toString());
    }

    @Test
    public void noSuggestionForADayEndingWithoutLocation() throws Exception {
        // A place with only a description: no place_id, so no location.
        JsonObject dinner = new JsonObject();
        dinner.addProperty("desc", "Dinner");
        String id = seed(me, 1000001, "2030-05-01 09:00:00",
                new JsonObject[]{place("Louvre", 48.8606, 2.3376), place("Orsay", 48.8600, 2.3266), dinner});
        JourneyActivity a = open(byId(id));
        click(row(a, "Add day").findViewById(R.id.button_suggestion));
        // The last place has no location, so no search is started.
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    // ---- the rules: who may edit ----

    @Test
    public void onlyOwnerAndParticipantsMayEdit() throws Exception {
        String bob = otherUser("Bob");
        // My journey, Bob's shared with me and Bob's public one: owner, participant and viewer.
        String[] ids = {paris(me, 1000001), paris(bob, 1000001), paris(bob, 1000002)};
        takePart(bob, ids[1]);
        // Each expected string lists what that role may do, in the order the checks below append
        // them; a viewer may do nothing.
        String[] expected = {"owner: delete permission rename copy-text drag more add-day",
                "participant: leave copy-text drag more add-day", "viewer:"};
        for (int i = 0; i < 3; i++) {
            JourneyActivity a = open(byId(ids[i]));
            android.view.Menu m = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
            // The builder starts with the role label and colon, so only the capabilities found are
            // compared.
            StringBuilder can = new StringBuilder(expected[i].substring(0, expected[i].indexOf(':') + 1));
            if (m.findItem(R.id.action_delete).isVisible()) can.append(" delete");
            if (m.findItem(R.id.action_leave).isVisible()) can.append(" leave");
            if (m.findItem(R.id.action_permission).isVisible()) can.append(" permission");
            if (m.findItem(R.id.action_edit_title).isVisible()) can.append(" rename");
            if (m.findItem(R.id.action_copy_text_plan).isVisible()) can.append(" copy-text");
            if (dragCallback(list(a)).isLongPressDragEnabled()) can.append(" drag");
            if (row(a, "Louvre").findViewById(R.id.button_more).isShown()) can.append(" more");
            if (rows(a).toString().contains("Add day")) can.append(" add-day");
            assertEquals(expected[i], can.toString());
            // Only the owner and the participant get an editable data provider.
            assertEquals(i < 2, a.getDataProvider().isEditable());
        }
    }

    // ---- the rules: times and dates across days and places ----

    @Test
    public void computesTimesAndDatesAcrossDaysAndPlaces() throws Exception {
        // The same Orsay is added twice in a row, so day 1's second leg goes from a place to
        // itself.
        JsonObject orsay = place("Orsay", 48.8600, 2.3266);
        String id = seed(me, 1000001, "2030-01-31 09:00:00",
                new JsonObject[]{place("Louvre", 48.8606, 2.3376), orsay, orsay},
                new JsonObject[]{place("Versailles", 48.8049, 2.1204), place("Trianon", 48.8157, 2.11)});
        JourneyActivity a = open(byId(id));
        // The screen's task fragment recomputes times, dates and routes for a Journey in memory.
        JourneyTaskFragment task = a.getTaskFragment();
        com.lantalix.model.Journey j = a.getJourney();
        // Louvre arrives explicitly at 23:30 and stays 45 min; Orsay's stay is set to 0.
        j.days[0].places[0].time_frame.arrival_hour = 23;             // explicit 23:30, 45 min
        j.days[0].places[0].time_frame.arrival_minute = 30;
        j.days[0].places[0].time_frame.duration = 45;
        j.days[0].places[1].time_frame.duration = 0;
        // Versailles's leg is marked not found, so the time stops after it.
        j.days[1].places[0].directions.route = new com.lantalix.model.DirectionsRoute();
        j.days[1].places[0].directions.route.not_found = true;        // no route: no time after it
        // Cached texts are cleared so fillJourneyDetail must compute them again.
        for (com.lantalix.model.JourneyDay day : j.days) for (com.lantalix.model.JourneyPlace p : day.places) p.time_frame.timeFrameText = null;
        // Recomputes from the edited Journey without the server.
        task.fillJourneyDetail(j);
        List<String> times = new ArrayList<>();
        for (com.lantalix.model.JourneyDay day : j.days) {
            // A place without a time reads "null". 23:30 plus 45 min gives 00:15 at Orsay, shown
            // without a stay because its duration is 0; the second Orsay gets null, day 2 restarts
            // at 08:00, and Trianon gets null after the failed leg.
            for (com.lantalix.model.JourneyPlace p : day.places) times.add(day.dateString + " " + p.time_frame.getTimeFrameText(a));
        }
        // the clock runs on from an explicit time past midnight; a leg without a route (here the
        // same place twice) stops it until the next day, which restarts at 08:00; the last place
        // of the journey leads nowhere
        assertEquals("[Thursday, January 31, 2030 23:30, 45 min, Thursday, January 31, 2030 00:15, "
                + "Thursday, January 31, 2030 null, Friday, February 1, 2030 08:00, 1 h, Friday, February 1, 2030 null]", times.toString());
        // A leg from a place to itself cannot be calculated.
        assertFalse(j.days[0].places[1].directions.isAbleToCalculate);
        // The last place of day 1 still leads on, to the next day's first place.
        assertTrue(j.days[0].places[2].directions.isAbleToCalculate);
        assertEquals("Versailles", j.days[0].places[2].directions.destination.place_name);
        // The journey's last place leads nowhere.
        assertFalse(j.days[1].places[1].directions.isAbleToCalculate);
    }
}
