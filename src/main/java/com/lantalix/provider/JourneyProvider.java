/*
 * Exposes users, journeys, journey days, journey places, photos and places from the
 * JourneyDatabase helper as a ContentProvider. The static UriMatcher turns each path into an int
 * code. query builds its SelectionBuilder through buildExpandedSelection, update and delete
 * through buildSimpleSelection, and insert switches on the code directly. The caller's selection
 * is then added to the path-derived filter with a further where call. Every write goes through
 * notifyChange, and query registers its cursor on the same URI so observers can reload, while
 * applyBatch runs a list of operations inside one SQLite transaction.
 */
package com.lantalix.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.lantalix.provider.JourneyContract.JourneyDays;
import com.lantalix.provider.JourneyContract.JourneyPlaces;
import com.lantalix.provider.JourneyContract.Journeys;
import com.lantalix.provider.JourneyContract.Photos;
import com.lantalix.provider.JourneyContract.Places;
import com.lantalix.provider.JourneyContract.Users;
import com.lantalix.util.SelectionBuilder;

import java.util.ArrayList;

import static com.lantalix.util.LogUtils.LOGD;
import static com.lantalix.util.LogUtils.LOGV;
import static com.lantalix.util.LogUtils.makeLogTag;

/**
 * Routes content URIs under the com.lantalix.provider authority to SQLite tables. Reads go through
 * buildExpandedSelection and writes through buildSimpleSelection, so the two can accept different
 * URIs.
 */
public class JourneyProvider extends ContentProvider {
    private static final String TAG = makeLogTag(JourneyProvider.class);

    /**
     * Built in onCreate; query and each write method fetch a readable or writable database from it
     * on every call instead of keeping one.
     */
    private JourneyDatabase mOpenHelper;

    /**
     * Codes returned by sUriMatcher; every switch in this class dispatches on these values.
     */
    private static final int USERS = 100;
    private static final int USERS_ID = 101;
    private static final int JOURNEYS = 102;
    private static final int JOURNEYS_ID = 103;
    private static final int JOURNEYS_DAYS = 104;
    private static final int JOURNEY_DAYS = 105;
    private static final int JOURNEY_DAYS_ID = 106;
    private static final int JOURNEY_PLACES = 107;
    private static final int JOURNEY_PLACES_ID = 108;
    private static final int JOURNEYS_PHOTOS = 109;
    private static final int PHOTOS = 110;
    private static final int PHOTOS_ID = 111;
    private static final int PLACES = 116;
    private static final int PLACES_ID = 117;

    private static final UriMatcher sUriMatcher = buildUriMatcher();
    /**
     * A '#' segment matches only digits, so journeys/12/days gives JOURNEYS_DAYS while
     * journeys/abc gives UriMatcher.NO_MATCH (-1), which falls to each switch's default branch.
     */
    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = "com.lantalix.provider";

        matcher.addURI(authority, "users", USERS);
        matcher.addURI(authority, "users/#", USERS_ID);

        matcher.addURI(authority, "journeys", JOURNEYS);
        matcher.addURI(authority, "journeys/#", JOURNEYS_ID);
        matcher.addURI(authority, "journeys/#/days", JOURNEYS_DAYS);
        matcher.addURI(authority, "journeys/#/photos", JOURNEYS_PHOTOS);

        matcher.addURI(authority, "journeydays", JOURNEY_DAYS);
        matcher.addURI(authority, "journeydays/#", JOURNEY_DAYS_ID);

        matcher.addURI(authority, "journeyplaces", JOURNEY_PLACES);
        matcher.addURI(authority, "journeyplaces/#", JOURNEY_PLACES_ID);

        matcher.addURI(authority, "photos", PHOTOS);
        matcher.addURI(authority, "photos/#", PHOTOS_ID);

        matcher.addURI(authority, "places", PLACES);
        matcher.addURI(authority, "places/#", PLACES_ID);

        return matcher;
    }

    @Override
    public boolean onCreate() {
        // Only the helper is created here; returning true reports a successful start without any
        // database access.
        mOpenHelper = new JourneyDatabase(getContext());
        return true;
    }

    /**
     * Selection for query. Unknown matches return null rather than throwing, so query then fails
     * on the null builder.
     */
    private SelectionBuilder buildExpandedSelection(Uri uri, int match) {
        SelectionBuilder builder = new SelectionBuilder();
        switch (match) {
            case USERS: {
                return builder.table("users");
            }
            case USERS_ID: {
                // Users are keyed by user_id, not _id, so users/5 selects the row where user_id is
                // '5'; places/# does the same with place_id.
                final String userId = Users.getUserId(uri);
                return builder.table("users").where("user_id=?", userId);
            }
            case JOURNEYS: {
                // getBooleanQueryParameter returns false only for a missing value, "false" or "0",
                // so journeys?ongoing=yes also filters to rows with journey_tracking=1, and a
                // plain journeys URI returns every journey.
                boolean ongoing = uri.getBooleanQueryParameter("ongoing", false);
                builder.table("journeys");
                if (ongoing) builder.where("journey_tracking=1");
                return builder;
            }
            case JOURNEYS_ID: {
                final String journeyId = Journeys.getJourneyId(uri);
                return builder.table("journeys").where("_id=?", journeyId);
            }
            case JOURNEYS_DAYS: {
                final String journeyId = Journeys.getJourneyId(uri);
                return builder.table("journey_days").where("journey_id=?", journeyId);
            }
            case JOURNEY_DAYS: {
                return builder.table("journey_days");
            }
            case JOURNEY_DAYS_ID: {
                final String dayId = JourneyDays.getJourneyDayId(uri);
                return builder.table("journey_days").where("_id=?", dayId);
            }
            case JOURNEY_PLACES: {
                return builder.table("journey_places");
            }
            case JOURNEY_PLACES_ID: {
                final String placeId = JourneyPlaces.getJourneyPlaceId(uri);
                return builder.table("journey_places").where("_id=?", placeId);
            }
            case JOURNEYS_PHOTOS: {
                final String journeyId = Journeys.getJourneyId(uri);
                // Photos are tied to a journey through parent_id, so journeys/4/photos reads the
                // photos whose parent_id is '4'.
                return builder.table("photos").where("parent_id=?", journeyId);
            }
            case PHOTOS: {
                return builder.table("photos");
            }
            case PHOTOS_ID: {
                final String photoId = Photos.getPhotoId(uri);
                return builder.table("photos").where("_id=?", photoId);
            }
            case PLACES: {
                // A value of "saved=true" or "1" narrows to the saved places, on reads and writes.
                boolean saved = uri.getBooleanQueryParameter("saved", false);
                builder.table("places");
                if (saved) builder.where("place_saved=1", null);
                return builder;
            }
            case PLACES_ID: {
                final String placeId = Places.getPlaceId(uri);
                return builder.table("places").where("place_id=?", placeId);
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Selection for update and delete; it matches the URI itself and throws for any code it has no
     * case for. There is no JOURNEYS_PHOTOS case, so writes to journeys/#/photos throw
     * UnsupportedOperationException here, while photos and photos/# are accepted.
     */
    private SelectionBuilder buildSimpleSelection(Uri uri) {
        SelectionBuilder builder = new SelectionBuilder();
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case USERS: {
                return builder.table("users");
            }
            case USERS_ID: {
                final String userId = Users.getUserId(uri);
                return builder.table("users").where("user_id=?", userId);
            }
            case JOURNEYS: {
                boolean ongoing = uri.getBooleanQueryParameter("ongoing", false);
                builder.table("journeys");
                if (ongoing) builder.where("journey_tracking=1");
                return builder;
            }
            case JOURNEYS_ID: {
                final String journeyId = Journeys.getJourneyId(uri);
                return builder.table("journeys").where("_id=?", journeyId);
            }
            case JOURNEYS_DAYS: {
                final String journeyId = Journeys.getJourneyId(uri);
                return builder.table("journey_days").where("journey_id=?", journeyId);
            }
            case JOURNEY_DAYS: {
                return builder.table("journey_days");
            }
            case JOURNEY_DAYS_ID: {
                final String dayId = JourneyDays.getJourneyDayId(uri);
                return builder.table("journey_days").where("_id=?", dayId);
            }
            case JOURNEY_PLACES: {
                return builder.table("journey_places");
            }
            case JOURNEY_PLACES_ID: {
                final String placeId = JourneyPlaces.getJourneyPlaceId(uri);
                return builder.table("journey_places").where("_id=?", placeId);
            }
            case PHOTOS: {
                return builder.table("photos");
            }
            case PHOTOS_ID: {
                final String photoId = Photos.getPhotoId(uri);
                return builder.table("photos").where("_id=?", photoId);
            }
            case PLACES: {
                boolean saved = uri.getBooleanQueryParameter("saved", false);
                builder.table("places");
                if (saved) builder.where("place_saved=1", null);
                return builder;
            }
            case PLACES_ID: {
                final String placeId = Places.getPlaceId(uri);
                return builder.table("places").where("place_id=?", placeId);
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri for " + match + ": " + uri);
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        // Only the journeys collection declares a MIME type; every other path, including
        // journeys/#, throws from here.
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case JOURNEYS: {
                return "vnd.android.cursor.dir/vnd.lantalix.journey";
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        final int match = sUriMatcher.match(uri);
        LOGD("joey", "uri=" + uri);
        SelectionBuilder builder = buildExpandedSelection(uri, match);
        // The caller's selection and arguments go onto the builder after the path filter, so
        // journeys/3 with an extra selection only reads rows that also have _id '3'.
        Cursor cursor = builder.where(selection, selectionArgs).query(db, false, projection, sortOrder, null);
        Context context = getContext();
        if (null != context) {
            // Registering the requested URI means a later notifyChange on it reaches this cursor's
            // observers; writes whose notification is suppressed in notifyChange will not reach
            // them.
            cursor.setNotificationUri(context.getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        LOGV(TAG, "insert(uri=" + uri + ", values=" + values.toString() + ")");
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        JourneyContract.hasCallerIsSyncAdapterParameter(uri);
        switch (match) {
            case JOURNEYS: {
                // insertOrThrow raises SQLException instead of returning -1, so the returned URI
                // always holds a real row id; a new row 7 yields the journey URI built from "7".
                long id = db.insertOrThrow("journeys", null, values);
                notifyChange(uri);
                return Journeys.buildJourneyUri(Long.toString(id));
            }
            case JOURNEYS_DAYS: {
                // The journey id from the path replaces any journey_id already in values, and this
                // changes the caller's ContentValues object.
                values.put("journey_id", Journeys.getJourneyId(uri));
                long id = db.insertOrThrow("journey_days", null, values);
                notifyChange(uri);
                return JourneyDays.buildJourneyDays(Long.toString(id));
            }
            case JOURNEY_DAYS: {
                long id = db.insertOrThrow("journey_days", null, values);
                notifyChange(uri);
                return JourneyDays.buildJourneyDays(Long.toString(id));
            }
            // Photos posted under a journey path get the journey id from the path as their
            // parent_id, as days do above. This mutates the caller's ContentValues.
            case JOURNEYS_PHOTOS:
            case PHOTOS: {
                if (match == JOURNEYS_PHOTOS) values.put("parent_id", Journeys.getJourneyId(uri));
                long id = db.insertOrThrow("photos", null, values);
                notifyChange(uri);
                return Photos.buildPhotoUri(Long.toString(id));
            }
            case JOURNEY_PLACES: {
                long id = db.insertOrThrow("journey_places", null, values);
                notifyChange(uri);
                return JourneyPlaces.buildJourneyPlaceUri(Long.toString(id));
            }
            case USERS: {
                db.insertOrThrow("users", null, values);
                notifyChange(uri);
                // users and places are addressed by the user_id and place_id values rather than
                // the SQLite row id, so the returned URI is built from that value, which
                // getAsString gives as null if values lacks it.
                return Users.buildUserUri(values.getAsString("user_id"));
            }
            case PLACES: {
                db.insertOrThrow("places", null, values);
                notifyChange(uri);
                return Places.buildPlaceUri(values.getAsString("place_id"));
            }
            default: {
                throw new UnsupportedOperationException("Unknown insert uri: " + uri);
            }
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        LOGV(TAG, "delete(uri=" + uri);
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // An unmatched URI throws in buildSimpleSelection before any row is touched.
        SelectionBuilder builder = buildSimpleSelection(uri);
        int rowsAffected = builder.where(selection, selectionArgs).delete(db);
        // The notification is sent even when zero rows were deleted.
        notifyChange(uri);
        return rowsAffected;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        LOGV(TAG, "update(uri=" + uri + ", values=" + values.toString() + ")");
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        SelectionBuilder builder = buildSimpleSelection(uri);
        int rowsAffected = builder.where(selection, selectionArgs).update(db, values);
        // As in delete, observers are notified regardless of how many rows changed.
        notifyChange(uri);
        return rowsAffected;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Every operation shares this transaction: if any apply throws, setTransactionSuccessful
        // is skipped and endTransaction in finally rolls back the earlier operations of the batch
        // as well.
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                // Each operation receives the results collected so far and its own index, which
                // lets it resolve back-references such as ids inserted by earlier operations in
                // the same batch.
                results[i] = operations.get(i).apply(this, results, i);
            }
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    private void notifyChange(Uri uri) {
        // A notification goes out only when the sync-adapter parameter is absent and notify is
        // missing or exactly "true"; "?notify=false" suppresses it, and so does "?notify=TRUE"
        // because equals is case-sensitive.
        String notify = uri.getQueryParameter("notify");
        if (!JourneyContract.hasCallerIsSyncAdapterParameter(uri) && (notify == null || "true".equals(notify))) {
            // With a null observer, no registered observer is left out of the notification.
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }
}
