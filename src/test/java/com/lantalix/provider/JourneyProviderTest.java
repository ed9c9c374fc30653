/*
 * Exercises the journey content provider only through the application's ContentResolver, so every
 * call passes URI matching, selection building and change notification as app code would. The
 * first test inserts rows through flat, nested and query-parameter URIs, reads them back, then
 * updates and deletes while a ContentObserver records which URIs notify. The other tests check
 * that a failing batch undoes its earlier operations, that empty key lists find no photos, that
 * nested and saved-place URIs scope reads and writes, and that a store left at version 3 is
 * upgraded before use.
 */
package com.lantalix.provider;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.lantalix.provider.JourneyContract.JourneyDays;
import com.lantalix.provider.JourneyContract.Journeys;
import com.lantalix.provider.JourneyContract.Photos;
import com.lantalix.provider.JourneyContract.Places;
import com.lantalix.provider.JourneyContract.Users;
import com.lantalix.util.DatabaseUtils;
import com.lantalix.util.PlanHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class JourneyProviderTest {

    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Takes alternating keys and values and stores every value as its String.valueOf text, so an
     * int 1 becomes "1" and a null value the text "null"; the count must be even, since an odd
     * count reads past the end of kv and throws ArrayIndexOutOfBoundsException.
     */
    private static ContentValues values(Object... kv) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) v.put((String) kv[i], String.valueOf(kv[i + 1]));
        return v;
    }

    /**
     * Reads one column of every matching row in _id order, so list assertions can compare row
     * order with insert order; the cursor is closed by try-with-resources.
     */
    private List<String> column(Uri uri, String column, String selection, String... args) {
        List<String> out = new ArrayList<>();
        // Passes null instead of an empty array when no selection arguments are given.
        try (Cursor c = mResolver.query(uri, null, selection, args.length == 0 ? null : args, "_id")) {
            while (c.moveToNext()) out.add(c.getString(c.getColumnIndex(column)));
        }
        return out;
    }

    @Test
    public void keepsRowsAndServesThemThroughTheResolver() {
        // Collects each notified URI in arrival order; the assertions read it straight after the
        // writes, so they count on onChange having run before each resolver call returns.
        List<Uri> changes = new ArrayList<>();
        // notifyForDescendants is true, so a change to any URI under the base URI reaches this
        // observer.
        mResolver.registerContentObserver(JourneyContract.BASE_CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        });

        // Only this journey sets journey_tracking, and the ongoing URI below returns it alone.
        Uri trip = mResolver.insert(Journeys.CONTENT_URI, values("journey_id", "501", "journey_title", "Trip", "journey_tracking", 1));
        mResolver.insert(Journeys.CONTENT_URI, values("journey_id", "502", "journey_title", "Later"));
        // The values hold no journey_id; reading this nested path back below finds the day, so the
        // path supplies the journey.
        Uri day = mResolver.insert(Journeys.CONTENT_URI.buildUpon().appendPath("501").appendPath("days").build(),
                values("day_id", "601", "day_description", "Day one"));
        // The day id taken from the URI returned by the insert links this stop to that day row.
        Uri stop = mResolver.insert(JourneyContract.JourneyPlaces.CONTENT_URI,
                values("journey_id", "501", "day_id", JourneyDays.getJourneyDayId(day), "place_id", "701"));
        // photo_taken_time is given because the column is NOT NULL, as the batch test shows.
        Uri photo = mResolver.insert(Photos.CONTENT_URI, values("parent_id", "501", "photo_id", "801", "photo_taken_time", 0));
        mResolver.insert(Users.CONTENT_URI, values("user_id", "901", "user_name", "Ann"));
        mResolver.insert(Places.CONTENT_URI, values("place_id", "701", "place_name", "Louvre", "place_saved", 1));
        mResolver.insert(Places.CONTENT_URI, values("place_id", "702", "place_name", "Cafe"));
        // Eight inserts, eight notifications: each insert notifies once.
        assertEquals(8, changes.size());

        // Expanded selections: path filters combined with the caller's selection.
        assertEquals(List.of("Trip"), column(Journeys.buildOngoingUri(), "journey_title", null));
        // The row URI's filter and the caller's selection are combined, so both must match.
        assertEquals(List.of("Trip"), column(trip, "journey_title", "journey_id=?", "501"));
        assertEquals(List.of("Day one"), column(Journeys.CONTENT_URI.buildUpon().appendPath("501").appendPath("days").build(), "day_description", null));
        assertEquals(List.of("701"), column(stop, "place_id", "journey_id=?", "501"));
        assertEquals(List.of("801"), column(photo, "photo_id", null));
        assertEquals(List.of("Ann"), column(Users.buildUserUri("901"), "user_name", null));
        // The saved=true parameter limits the list to rows with place_saved 1: the first place,
        // not the second.
        assertEquals(List.of("Louvre"), column(Places.CONTENT_URI.buildUpon().appendQueryParameter("saved", "true").build(), "place_name", null));
        assertEquals(List.of("Cafe"), column(Places.buildPlaceUri("702"), "place_name", null));

        // Update and delete; the sync adapter's and notify=false writes wake no observer.
        changes.clear();
        // A new journey row has synced 0, so the caller's synced=? selection still matches exactly
        // this one row.
        assertEquals(1, mResolver.update(trip, values("journey_title", "Paris"), "synced=?", new String[]{"0"}));
        // addNotifyParameter with false makes the update change the row without notifying; the
        // sync adapter flag on the next update does the same.
        assertEquals(1, mResolver.update(DatabaseUtils.addNotifyParameter(day, false), values("day_description", "Arrival"), null, null));
        assertEquals(1, mResolver.update(JourneyContract.addCallerIsSyncAdapterParameter(Places.buildPlaceUri("702")), values("place_saved", 1), null, null));
        assertEquals(1, mResolver.delete(photo, null, null));
        // Only the plain update of the trip and the delete of the photo notified, in that order.
        assertEquals(List.of(trip, photo), changes);
        assertEquals(List.of("Paris", "Later"), column(Journeys.CONTENT_URI, "journey_title", null));
        assertEquals(List.of("Arrival"), column(JourneyDays.CONTENT_URI, "day_description", null));
        // The earlier update set place_saved on the second place, so the saved list now holds
        // both.
        assertEquals(List.of("Louvre", "Cafe"), column(Places.CONTENT_URI.buildUpon().appendQueryParameter("saved", "true").build(), "place_name", null));
        assertEquals(List.of(), column(Photos.CONTENT_URI, "photo_id", null));
    }

    @Test
    public void batchIsAllOrNothingAndEmptyKeyListsFindNothing() throws Exception {
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        batch.add(ContentProviderOperation.newInsert(Journeys.CONTENT_URI).withValue("journey_id", "511").build());
        // photo_taken_time is NOT NULL: this insert fails, and the journey before it is rolled back.
        batch.add(ContentProviderOperation.newInsert(Photos.CONTENT_URI).withValue("parent_id", "511").build());
        try {
            // applyBatch runs both inserts as one unit; the photo insert's constraint failure
            // surfaces as a RuntimeException.
            mResolver.applyBatch(JourneyContract.CONTENT_AUTHORITY, batch);
            fail("the batch should fail");
        } catch (RuntimeException expected) {
            // SQLiteConstraintException
        }
        // Checked through the resolver after the exception, so the result reflects only what was
        // committed.
        assertEquals(List.of(), column(Journeys.CONTENT_URI, "journey_id", null));

        // A place without photos: no keys, no photos (a push builds its photo list this way).
        assertEquals(0, DatabaseUtils.splitKeys("").length);
        assertEquals(0, PlanHelper.getPhotos(mResolver, DatabaseUtils.splitKeys(null)).length);
        Uri photo = mResolver.insert(Photos.CONTENT_URI, values("photo_id", "811", "photo_taken_time", 0));
        // The key list built from the photo id and an empty string still resolves its first key to
        // the inserted photo.
        String keys = DatabaseUtils.buildKeysString(new String[]{Photos.getPhotoId(photo), ""});
        assertEquals("811", PlanHelper.getPhotos(mResolver, DatabaseUtils.splitKeys(keys))[0].id);
    }

    @Test
    public void journeyDaysPhotosAndSavedPlacesHaveTheirOwnUris() {
        // buildPhotosUri scopes photos to one parent: of the two photos below, only the one with
        // parent_id 521 is returned.
        Uri photos = Journeys.buildPhotosUri("521");
        mResolver.insert(Photos.CONTENT_URI, values("parent_id", "521", "photo_id", "821", "photo_taken_time", 0));
        mResolver.insert(Photos.CONTENT_URI, values("parent_id", "522", "photo_id", "822", "photo_taken_time", 0));
        // A day can also be inserted through the flat URI, with journey_id in the values.
        Uri day = mResolver.insert(JourneyDays.CONTENT_URI, values("journey_id", "521", "day_description", "Only day"));
        assertEquals(List.of("821"), column(photos, "photo_id", null));
        assertEquals(List.of("Only day"), column(day, "day_description", null));

        // Writes through the saved places URI reach the saved places only.
        Uri saved = Places.CONTENT_URI.buildUpon().appendQueryParameter("saved", "true").build();
        mResolver.insert(Places.CONTENT_URI, values("place_id", "721", "place_name", "Louvre", "place_saved", 1));
        mResolver.insert(Places.CONTENT_URI, values("place_id", "722", "place_name", "Cafe"));
        // Update and delete with no selection of their own still touch only the one saved row.
        assertEquals(1, mResolver.update(saved, values("place_name", "Musee"), null, null));
        assertEquals(1, mResolver.delete(saved, null, null));
        assertEquals(List.of("Cafe"), column(Places.CONTENT_URI, "place_name", null));
    }

    @Test
    public void storeOfAnOldVersionIsUpgradedAndOpens() {
        // What version 3 of the app left: its photo table and the database version.
        SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase("journeys.db", 0, null);
        // A photos table without photo_highlight, and no places table at all, stand for what that
        // version left.
        old.execSQL("CREATE TABLE photos (_id INTEGER PRIMARY KEY AUTOINCREMENT, photo_taken_time TEXT NOT NULL)");
        // The stored version 3 is what makes the next open of this file run the upgrade from 3.
        old.setVersion(3);
        // Closed so the provider opens the file afresh.
        old.close();

        // The place insert works, so the upgrade created the places table.
        mResolver.insert(Places.CONTENT_URI, values("place_id", "731", "place_name", "Louvre"));
        mResolver.insert(Photos.CONTENT_URI, values("photo_id", "831", "photo_taken_time", 0, "photo_highlight", 1));
        assertEquals(List.of("Louvre"), column(Places.CONTENT_URI, "place_name", null));
        // photo_highlight reads back as "1", so the upgrade added that column to the existing
        // photos table.
        assertEquals(List.of("1"), column(Photos.CONTENT_URI, "photo_highlight", null));
    }
}
