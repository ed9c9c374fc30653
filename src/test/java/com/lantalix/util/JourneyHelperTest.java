/*
 * Saves a whole journey the way the journey screen does and then removes it. The test seeds the
 * server with a place, a journey of one day and one place, and a highlighted photo linked to that
 * place. It loads the journey through Request.getJourneyAsync, saves it with JourneyHelper, and
 * reads it back from the content provider. It then checks fields from every level, including the
 * decoded title and the computed ending day, removes the journey and expects four provider tables
 * to be empty.
 */
package com.lantalix.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lantalix.AppHost;
import com.lantalix.graph.Request;
import com.lantalix.graph.Response;
import com.lantalix.localserver.LocalServer;
import com.lantalix.localserver.Store;
import com.lantalix.model.Journey;
import com.lantalix.model.JourneyPlace;
import com.lantalix.model.LantalixDataResult;
import com.lantalix.provider.JourneyContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JourneyHelperTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private LocalServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = AppHost.setUp();
    }

    private static JsonObject json(String s) {
        return JsonParser.parseString(s).getAsJsonObject();
    }

    /**
     * Counts the rows at the URI; the cursor is closed by the try block.
     */
    private int count(Uri uri) {
        try (Cursor c = mContext.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void savesAWholeJourneyReadsItBackAndRemovesIt() throws Exception {
        // The nano time keeps the email unique on each run.
        String me = AppHost.signIn("Ann", "ann.save" + System.nanoTime() + "@example.com");
        Store st = mServer.store();
        String louvre = st.seedPlace(json("{name:'Louvre',gmap_place_id:'g-louvre',loc:{lat:48.86,lng:2.34}}"));
        // The title is seeded with an HTML entity; reading back "Paris & more" shows it is decoded
        // somewhere between server and store.
        JsonObject seeded = st.seedJourney(me, json("{title:'Paris &amp; more',starting_time:'2030-05-01 09:00:00',"
                + "days:[{desc:'Museums',places:[{place_id:'" + louvre + "',desc:'Art',time_frame:{arrival_hour:10,arrival_minute:30,duration:90}}]}]}"));
        String jid = seeded.get("id").getAsString();
        JsonObject day = seeded.getAsJsonArray("days").get(0).getAsJsonObject();
        // A null photo id makes the server create a photo; savePlace then links it to the
        // journey's first place by id.
        String photo = st.savePhoto(st.user(me), jid, null, json("{desc:'Mona Lisa',highlight:true}")).get("id").getAsString();
        st.savePlace(st.user(me), jid, day.get("id").getAsString(),
                day.getAsJsonArray("places").get(0).getAsJsonObject().get("id").getAsString(), json("{photos:[{id:'" + photo + "'}]}"));

        // As the journey screen does: load it from the server, save it, read it back from the store.
        JourneyHelper helper = new JourneyHelper(mContext);
        // One-slot array, because the callbacks cannot assign a local variable.
        Journey[] shown = new Journey[1];
        Request.getJourneyAsync(Request.getSession(mContext), jid, true, new Request.LantalixCallback<Journey>() {
            @Override
            public void onCompleted(Journey journey, Response response) {
                // Saving and reading back are chained, so shown is set only after the save
                // finishes.
                helper.saveJourney(journey, saved -> helper.getJourneyAsync(saved.id, local -> shown[0] = local));
            }

            @Override
            public void onError(LantalixDataResult error) {
            }
        });
        assertTrue(AppHost.waitFor(() -> shown[0] != null));

        Journey j = shown[0];
        assertEquals("Paris & more", j.title);
        assertEquals("Ann", j.owner.name);
        assertEquals(1, j.days.length);
        assertEquals("Museums", j.days[0].desc);
        JourneyPlace place = j.days[0].places[0];
        assertEquals("Louvre", place.place_name);
        assertEquals(48.86, place.loc.lat, 1e-9);
        assertEquals(90, place.time_frame.duration);
        assertEquals("Mona Lisa", place.photos[0].description);
        // The journey starts at 2030-05-01 09:00 and has one day, so it ends at midnight of the
        // next day, 2030-05-02 00:00:00.
        assertEquals("2030-05-02 00:00:00", DateTimeUtils.sDateTimeFormat.format(PlanHelper.calculateEndingDay(j)));

        helper.removeJourney(j);
        // Waits on the journeys table, then expects its days, places and photos to be gone as
        // well.
        assertTrue(AppHost.waitFor(() -> count(JourneyContract.Journeys.CONTENT_URI) == 0));
        assertEquals(0, count(JourneyContract.JourneyDays.CONTENT_URI));
        assertEquals(0, count(JourneyContract.JourneyPlaces.CONTENT_URI));
        assertEquals(0, count(JourneyContract.Photos.CONTENT_URI));
    }
}
