/*
 * Checks that a photo added to a place saved on the device is pushed to the server and its file
 * uploaded. The test seeds and saves a one-place journey locally, attaches a file-backed photo and
 * saves the place. It waits until the local photo row has a remote URL, then compares the uploaded
 * bytes and the URL's form. Finally it changes the photo on the server and checks that
 * PhotoHelper.retrievePhotoData returns the new data and writes it to the local row.
 */
package com.lantalix.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lantalix.AppHost;
import com.lantalix.localserver.LocalServer;
import com.lantalix.localserver.Store;
import com.lantalix.model.Journey;
import com.lantalix.model.JourneyPlace;
import com.lantalix.model.Photo;
import com.lantalix.provider.JourneyContract.Photos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PhotoHelperTest {

    private static JsonObject json(String s) {
        return JsonParser.parseString(s).getAsJsonObject();
    }

    /**
     * Returns the first row of the photos table, or null when the table has no rows.
     */
    private static Photo photoRow(Context context) {
        try (Cursor c = context.getContentResolver().query(Photos.CONTENT_URI, null, null, null, null)) {
            return c.moveToFirst() ? new Photo(c) : null;
        }
    }

    @Test
    public void pushedPhotoFilesAreUploadedAndTheirDataRefreshed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LocalServer server = AppHost.setUp();
        Store st = server.store();
        String me = AppHost.signIn("Ann", "ann.photo" + System.nanoTime() + "@example.com");
        String louvre = st.seedPlace(json("{name:'Louvre',gmap_place_id:'g-louvre',loc:{lat:48.86,lng:2.34}}"));
        String jid = st.seedJourney(me, json("{title:'Paris',days:[{desc:'One',places:[{place_id:'" + louvre + "'}]}]}"))
                .get("id").getAsString();
        JourneyHelper helper = new JourneyHelper(context);
        Journey[] local = new Journey[1];
        // The journey is read straight from the Store as JSON and saved, then read back so its
        // local days and places can be changed.
        helper.saveJourney(new Gson().fromJson(st.getJourney(st.user(me), jid, true), Journey.class),
                saved -> helper.getJourneyAsync(jid, j -> local[0] = j));
        assertTrue(AppHost.waitFor(() -> local[0] != null));

        // A picture added to the place: pushed, then its file uploaded.
        File file = new File(context.getCacheDir(), "mona.jpg");
        // The bytes are not an image; the test only compares them byte for byte with what the
        // server stored.
        byte[] bytes = "not really a jpeg".getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), bytes);
        Photo photo = new Photo();
        photo.local_url = Uri.fromFile(file).toString();
        photo.description = "Mona";
        JourneyPlace place = local[0].days[0].places[0];
        place.photos = new Photo[]{photo};
        helper.savePlace(local[0], place);
        // A non-empty remote URL on the local row marks the upload as done.
        assertTrue(AppHost.waitFor(() -> !photoRow(context).remote_url.isEmpty()));

        Photo uploaded = photoRow(context);
        assertArrayEquals(bytes, st.photoFile(uploaded.id));
        // The remote URL is the server's address, then "/_img/p", the photo id and "=s".
        assertEquals(server.url() + "/_img/p" + uploaded.id + "=s", uploaded.remote_url);

        // Changed on the server, then refreshed as the photo screens do.
        st.savePhoto(st.user(me), jid, uploaded.id, json("{desc:'Mona Lisa',highlight:true}"));
        Photo[] refreshed = new Photo[1];
        // The refreshed photo is handed to the callback, and the same data is written to the local
        // row checked below.
        PhotoHelper.retrievePhotoData(context, uploaded, p -> refreshed[0] = p);
        assertTrue(AppHost.waitFor(() -> refreshed[0] != null));
        assertTrue(refreshed[0].highlight);
        assertEquals("Mona Lisa", photoRow(context).description);
        assertTrue(photoRow(context).highlight);
    }
}
