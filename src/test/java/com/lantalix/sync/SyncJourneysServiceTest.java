/*
 * Checks the journey sync service against LocalServer. Local edits are pushed and the ids the
 * server assigns are written back to the rows, and an edit made while a push is in flight stays
 * unsynced for the next push. Requests the server rejects leave their rows unsynced while the rest
 * go through, and a photo marked deleted is removed on the server before its row is marked synced.
 * A pull fetches changed journeys page by page, or one journey by id. Each test signs in a fresh
 * user through AppHost and reads local rows through the resolver and server state through Store.
 */
package com.lantalix.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lantalix.AppHost;
import com.lantalix.localserver.LocalServer;
import com.lantalix.localserver.Store;
import com.lantalix.model.Journey;
import com.lantalix.model.JourneyDay;
import com.lantalix.model.JourneyPlace;
import com.lantalix.model.Place;
import com.lantalix.provider.JourneyContract.JourneyDays;
import com.lantalix.provider.JourneyContract.JourneyPlaces;
import com.lantalix.provider.JourneyContract.Journeys;
import com.lantalix.provider.JourneyContract.Photos;
import com.lantalix.provider.JourneyContract.Places;
import com.lantalix.util.JourneyHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SyncJourneysServiceTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private LocalServer mServer;
    private Store mStore;
    private String mMe;

    @Before
    public void setUp() throws Exception {
        mServer = AppHost.setUp();
        mStore = mServer.store();
        // System.nanoTime makes the address, and so the user, new for each test.
        mMe = AppHost.signIn("Ann", "ann.sync" + System.nanoTime() + "@example.com");
    }

    private static JsonObject json(String s) {
        // JsonParser parses leniently, so the seeds can use single quotes and unquoted names.
        return JsonParser.parseString(s).getAsJsonObject();
    }

    private JsonObject serverJourney(String id) {
        return mStore.getJourney(mStore.user(mMe), id, true).getAsJsonObject();
    }

    /** The journey as the journey screen has it: saved from the server, read back from the store. */
    private Journey saveLocally(String journeyId) throws Exception {
        // The journey is read back through getJourneyAsync only inside saveJourney's callback, so
        // it holds local ids such as client_id; the one-element array lets the lambda hand it out.
        JourneyHelper helper = new JourneyHelper(mContext);
        Journey[] local = new Journey[1];
        helper.saveJourney(new Gson().fromJson(serverJourney(journeyId), Journey.class),
                saved -> helper.getJourneyAsync(journeyId, j -> local[0] = j));
        assertTrue(AppHost.waitFor(() -> local[0] != null));
        return local[0];
    }

    private List<String> rows(Uri uri, String column, String selection, String... args) {
        List<String> out = new ArrayList<>();
        try (Cursor c = mContext.getContentResolver().query(uri, null, selection, args, "_id")) {
            while (c.moveToNext()) out.add(c.getString(c.getColumnIndex(column)));
        }
        return out;
    }

    private String seedPlace(String name, double lat) {
        // The name also forms gmap_place_id, so each name gives a distinct place; lng is fixed.
        return mStore.seedPlace(json("{name:'" + name + "',gmap_place_id:'g-" + name + "',loc:{lat:" + lat + ",lng:2.3}}"));
    }

    @Test
    public void pushSendsLocalEditsAndStoresTheServerIds() throws Exception {
        String louvre = seedPlace("Louvre", 48.86);
        String jid = mStore.seedJourney(mMe, json("{title:'Paris',days:[{desc:'One'}]}")).get("id").getAsString();
        Journey journey = saveLocally(jid);

        // The edits the journey screen makes: a title, a new day, a place on that day.
        JourneyHelper helper = new JourneyHelper(mContext);
        helper.updateTitle(journey, "Rome");
        // The new day follows the journey's first day; the place is then tied to it by client_id
        // before being ordered and added.
        JourneyDay day = helper.addDay(journey, journey.days[0], null);
        // The place is built from the server's record of the seeded place.
        JourneyPlace place = new JourneyPlace(new Gson().fromJson(mStore.getPlace(null, louvre), Place.class));
        place.day_client_id = day.client_id;
        helper.calculateJourneyPlaceOrder(place, null, null);
        helper.addJourneyPlace(journey, day, place);

        // No push is requested in this test; the wait depends on the helper's edits starting one,
        // and ends once the title has reached the server and no journey, day or journey place row
        // is left with synced 0.
        assertTrue(AppHost.waitFor(() -> "Rome".equals(serverJourney(jid).get("title").getAsString())
                && rows(Journeys.CONTENT_URI, "synced", "synced=0").isEmpty()
                && rows(JourneyDays.CONTENT_URI, "synced", "synced=0").isEmpty()
                && rows(JourneyPlaces.CONTENT_URI, "synced", "synced=0").isEmpty()));
        JsonArray days = serverJourney(jid).getAsJsonArray("days");
        assertEquals(2, days.size());
        JsonObject newDay = days.get(1).getAsJsonObject();
        JsonObject newPlace = newDay.getAsJsonArray("places").get(0).getAsJsonObject();
        assertEquals(louvre, newPlace.get("place_id").getAsString());
        // The server's id for the new day is stored in day_id of the local row whose _id is the
        // day's client_id.
        assertEquals(List.of(newDay.get("id").getAsString()), rows(JourneyDays.CONTENT_URI, "day_id", "_id=?", day.client_id));
        assertEquals(List.of(newPlace.get("id").getAsString()), rows(JourneyPlaces.buildJourneyPlaceUri(place.client_id), "journey_place_id", null));
        // The journey keeps its server id, and no second journey row was made.
        assertEquals(List.of(jid), rows(Journeys.CONTENT_URI, "journey_id", null));
    }

    @Test
    public void anEditMadeDuringThePushStaysUnsynced() throws Exception {
        String jid = mStore.seedJourney(mMe, json("{title:'Paris'}")).get("id").getAsString();
        Journey journey = saveLocally(jid);
        Uri row = Journeys.buildJourneyUri(journey.client_id);
        // The first edit is marked unsynced with sync_timestamp 1000.
        ContentValues edit = new ContentValues();
        edit.put("journey_title", "Rome");
        edit.put("synced", 0);
        edit.put("sync_timestamp", 1000);
        mContext.getContentResolver().update(row, edit, null, null);

        // Hold the server while the journey is on its way, and edit it again meanwhile.
        CountDownLatch held = new CountDownLatch(1);
        // The thread holds mStore's monitor from before the countdown until after its edit; the
        // test relies on the server taking the same monitor, so the push's request waits while the
        // second edit is made.
        Thread editor = new Thread(() -> {
            synchronized (mStore) {
                held.countDown();
                // Polls every 5 ms, at most 2000 times (about ten seconds), until a request to
                // this journey's path is recorded; an interrupt ends the thread without editing.
                for (int i = 0; i < 2000 && mServer.calls().stream().noneMatch(c -> c.path.equals("/_api/journey/" + jid)); i++) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                edit.put("journey_title", "Roma");
                // A later sync_timestamp, 2000, marks this as a newer edit than the one being
                // pushed.
                edit.put("sync_timestamp", 2000);
                mContext.getContentResolver().update(row, edit, null, null);
            }
        });
        editor.start();
        // Waits until the thread holds the monitor, so the push starts only after the server is
        // held.
        held.await();
        SyncHelper.requestPushJourneysData(mContext);
        // The server got the first title, the one sent before the second edit.
        assertTrue(AppHost.waitFor(() -> !editor.isAlive() && "Rome".equals(serverJourney(jid).get("title").getAsString())));
        // The row changed while its push was in flight, and it stays unsynced.
        assertEquals(List.of("0"), rows(row, "synced", null));

        SyncHelper.requestPushJourneysData(mContext);
        // The next push sends the second edit, and only then is the row marked synced.
        assertTrue(AppHost.waitFor(() -> rows(row, "synced", null).equals(List.of("1"))));
        assertEquals("Roma", serverJourney(jid).get("title").getAsString());
    }

    @Test
    public void failedRequestsLeaveTheirRowsForLaterAndThePushGoesOn() throws Exception {
        String louvre = seedPlace("Louvre", 48.86);
        String jid = mStore.seedJourney(mMe, json("{title:'Paris',days:[{desc:'One'}]}")).get("id").getAsString();
        Journey journey = saveLocally(jid);
        // A journey, day and photo the server does not know: each request gets an error body.
        ContentValues v = new ContentValues();
        v.put("journey_id", "99999999");
        v.put("journey_owner", mMe);
        Uri lost = mContext.getContentResolver().insert(Journeys.CONTENT_URI, v);
        v = new ContentValues();
        v.put("journey_id", "99999999");
        Uri lostDay = mContext.getContentResolver().insert(JourneyDays.CONTENT_URI, v);
        v = new ContentValues();
        v.put("parent_id", "99999999");
        v.put("photo_taken_time", 0);
        Uri lostPhoto = mContext.getContentResolver().insert(Photos.CONTENT_URI, v);
        // A place whose photo list names a photo that is gone.
        JourneyPlace place = new JourneyPlace(new Gson().fromJson(mStore.getPlace(null, louvre), Place.class));
        place.day_client_id = journey.days[0].client_id;
        // Adding the place to the real journey gives the push a row that can succeed after the
        // failing ones.
        new JourneyHelper(mContext).addJourneyPlace(journey, journey.days[0], place);
        v = new ContentValues();
        // The place's photo list names a single key that matches no photo row.
        v.put("place_photos", "424242");
        mContext.getContentResolver().update(JourneyPlaces.buildJourneyPlaceUri(place.client_id), v, null, null);

        // The one journey place becomes synced despite the failing requests.
        assertTrue(AppHost.waitFor(() -> rows(JourneyPlaces.CONTENT_URI, "synced", null).equals(List.of("1"))));
        assertEquals(1, serverJourney(jid).getAsJsonArray("days").get(0).getAsJsonObject().getAsJsonArray("places").size());
        assertEquals(List.of("99999999"), rows(lost, "journey_id", "synced=0"));
        // The day row, found by using the id from its URI as _id, is still unsynced with an empty
        // day_id: no server id was written back.
        assertEquals(List.of(""), rows(JourneyDays.CONTENT_URI, "day_id", "_id=? AND synced=0", JourneyDays.getJourneyDayId(lostDay)));
        assertEquals(List.of(""), rows(lostPhoto, "photo_id", "synced=0"));
    }

    @Test
    public void aDeletedPhotoIsDeletedOnTheServerBeforeItsRowIsSynced() throws Exception {
        String jid = mStore.seedJourney(mMe, json("{title:'Paris'}")).get("id").getAsString();
        // The photo exists on the server, and the local row for it is inserted already marked
        // deleted.
        String photoId = mStore.savePhoto(mStore.user(mMe), jid, null, json("{desc:'Seine'}")).get("id").getAsString();
        ContentValues v = new ContentValues();
        v.put("parent_id", jid);
        v.put("photo_id", photoId);
        v.put("photo_taken_time", 0);
        v.put("deleted", 1);
        Uri photo = mContext.getContentResolver().insert(Photos.CONTENT_URI, v);

        SyncHelper.requestPushJourneysData(mContext);
        // Once the row is synced, the server's journey must have no photos left.
        assertTrue(AppHost.waitFor(() -> rows(photo, "synced", null).equals(List.of("1"))));
        assertEquals(0, serverJourney(jid).getAsJsonArray("photos").size());
    }

    @Test
    public void pullBringsDownChangedJourneysPageByPageAndOneJourneyById() throws Exception {
        // Twelve server journeys, each with one day.
        for (int i = 0; i < 12; i++) mStore.seedJourney(mMe, json("{title:'Trip " + i + "',days:[{desc:'Day'}]}"));
        int before = mServer.calls().size();
        SyncHelper.requestPullJourneysData(mContext);
        assertTrue(AppHost.waitFor(() -> rows(Journeys.CONTENT_URI, "journey_title", null).size() == 12));
        assertEquals(12, rows(JourneyDays.CONTENT_URI, "day_description", "day_description=?", "Day").size());
        // Keeps, for each sync request made by this pull, the query text after its last cursor=,
        // since the greedy .* removes everything before it.
        List<String> pages = mServer.calls().subList(before, mServer.calls().size()).stream().filter(c -> c.path.equals("/_sync/journeys2"))
                .map(c -> c.query.replaceAll(".*cursor=", "")).collect(Collectors.toList());
        // The twelve journeys came down in two requests.
        assertEquals(2, pages.size());
        // The second request carries a numeric cursor; the first request's query is not checked.
        assertTrue(pages.get(1).matches("\\d+"));

        // One journey changed on the server: a place is added; its place record comes down too.
        String louvre = seedPlace("Louvre", 48.86);
        String jid = rows(Journeys.CONTENT_URI, "journey_id", "journey_title=?", "Trip 3").get(0);
        // The day's server id, needed to add a place to it on the server.
        String dayId = serverJourney(jid).getAsJsonArray("days").get(0).getAsJsonObject().get("id").getAsString();
        mStore.savePlace(mStore.user(mMe), jid, dayId, null, json("{place_id:'" + louvre + "',desc:'Art'}"));
        SyncHelper.requestPullJourneyData(mContext, jid);
        // The place record for the added place comes down with the journey.
        assertTrue(AppHost.waitFor(() -> !rows(Places.buildPlaceUri(louvre), "place_name", null).isEmpty()));
        assertEquals(List.of("Louvre"), rows(JourneyPlaces.CONTENT_URI, "place_name", "journey_id=?", jid));
        assertTrue(Double.parseDouble(rows(Journeys.CONTENT_URI, "last_updated_time", "journey_id=?", jid).get(0)) > 0);
    }
}
