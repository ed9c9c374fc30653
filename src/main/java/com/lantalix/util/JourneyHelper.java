/*
 * Reads and writes journeys, their days, places and photos through the app's content provider, and
 * asks SyncHelper to push local changes after most writes. Writes either run on an AsyncTask that
 * applies a ContentProviderOperation batch, or go through an AsyncQueryHandler, and most edited
 * rows get synced=0 and a fresh sync_timestamp before the push request. Rows are addressed by
 * client_id, the local _id. When a model carries only its remote id, getJourneyClientId and
 * getPhotoClientIds look the row up and insert one if none exists. Reading works the other way:
 * getJourneyAsync loads the journey row, then getDays, getPlaces and getPhotos fill in the tree in
 * stored order.
 */
package com.lantalix.util;

import android.content.AsyncQueryHandler;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.lantalix.model.DirectionDetail;
import com.lantalix.model.DirectionsRoute;
import com.lantalix.model.GeoPoint;
import com.lantalix.model.Journey;
import com.lantalix.model.JourneyDay;
import com.lantalix.model.JourneyPlace;
import com.lantalix.model.Photo;
import com.lantalix.model.TimeFrame;
import com.lantalix.model.User;
import com.lantalix.model.handler.JourneysHandler;
import com.lantalix.provider.JourneyContract;
import com.lantalix.sync.SyncHelper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class JourneyHelper {

    /**
     * Log tag used by removeDay when it reports the batch it applies.
     */
    private static final String TAG = LogUtils.makeLogTag(JourneyHelper.class);

    private static final String PREF_KEY_LAST_COMMIT_TIME = "journey.photos.last_commit_time";
    /**
     * SharedPreferences key holding the string set of photo ids collected by excludePhotos.
     */
    private static final String PREF_KEY_EXCLUDED_PHOTOS = "journey.photos.excluded";

    /**
     * Supplies the content resolver, default preferences and sync requests for every instance
     * method; the async callbacks keep using it until they finish.
     */
    private final Context mContext;

    public JourneyHelper(Context context) {
        this.mContext = context;
    }

    /**
     * Gets the result of saveJourney or getJourneyAsync; the journey is null when the save batch
     * failed, the id was empty or no row matched.
     */
    public interface JourneyCallback {
        void onCompleted(Journey journey);
    }

    /**
     * Writes a whole journey through JourneysHandler on a background thread, applying the
     * handler's operations as one batch. The callback runs from onPostExecute and gets the same
     * journey object passed in, or null if applyBatch threw RemoteException or
     * OperationApplicationException. No push is requested here.
     */
    public void saveJourney(final Journey journey, final JourneyCallback callback) {
        new AsyncTask<Journey, Void, Journey>() {
            @Override
            protected Journey doInBackground(Journey... params) {
                JourneysHandler journeysHandler = new JourneysHandler(mContext);

                journeysHandler.appendJourneys(params);

                ArrayList<ContentProviderOperation> contentProviderOperations = new ArrayList<>();
                try {
                    journeysHandler.makeContentProviderOperations(contentProviderOperations);
                    // Every batch in this class is applied against the authority
                    // com.lantalix.provider.
                    mContext.getContentResolver().applyBatch("com.lantalix.provider", contentProviderOperations);
                    return journey;
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Journey journey) {
                super.onPostExecute(journey);
                callback.onCompleted(journey);
            }
        }.execute(journey);
    }

    /**
     * Sets place.order so the place sorts between its neighbours: midway between both, 10000 for a
     * lone place, half of next's order when placed first, or previous's order plus 10000 when
     * placed last. Example: previous 10000 and next 20000 give 15000; only next at 10000 gives
     * 5000; only previous at 30000 gives 40000. Insertions therefore never renumber other places;
     * each one only halves a gap.
     */
    public void calculateJourneyPlaceOrder(JourneyPlace place, JourneyPlace previous, JourneyPlace next) {
        double order;

        if (previous != null && next != null) {
            order = (previous.order + next.order) / 2.0;
        } else if (previous == null && next == null) {
            order = 10000.00;
        } else if (previous == null) {
            order = next.order / 2.0;
        } else if (next == null) {
            order = previous.order + 10000.00;
        } else {
            order = 0;
        }

        place.order = order;
    }

    /**
     * Inserts place as a new place row for the journey on the calling thread and stores the new
     * row id in place.client_id. Returns null without writing once the journey has 500 or more
     * days; otherwise it returns journeyDay unchanged, so the caller's day object gains nothing
     * from the call.
     */
    public JourneyDay addJourneyPlace(Journey journey, JourneyDay journeyDay, JourneyPlace place) {

        if (journey.days.length >= 500)
            return null;

        ContentResolver contentResolver = mContext.getContentResolver();
        ContentValues values = place.toValues(journey);

        // synced is set to 0 and sync_timestamp to now, the same pair most edits here write before
        // requesting a push.
        values.put("synced", 0);
        values.put("sync_timestamp", System.currentTimeMillis());
        Uri uri = contentResolver.insert(JourneyContract.JourneyPlaces.CONTENT_URI, values);
        // The id parsed from the returned URI becomes the place's local key, which savePlaces and
        // removeJourneyPlace later address the row by.
        place.client_id = JourneyContract.JourneyPlaces.getJourneyPlaceId(uri);

        SyncHelper.requestPushJourneysData(mContext);

        return journeyDay;
    }

    /**
     * Inserts a day row between previous and next on the calling thread and returns a new
     * JourneyDay holding only the new client_id, the order and empty places and photos arrays. The
     * order follows the same gap rule as calculateJourneyPlaceOrder, so with previous at 20000 and
     * no next the day gets 30000. Returns null without writing once the journey has 500 or more
     * days.
     */
    public JourneyDay addDay(final Journey journey, JourneyDay previous, JourneyDay next) {
        if (journey.days.length >= 500)
            return null;

        ContentValues values = new ContentValues();
        values.put("journey_id", journey.id);

        double order;
        if (previous != null && next != null) {
            order = (previous.order + next.order) / 2.0;
        } else if (previous == null && next == null) {
            order = 10000.00;
        } else if (previous == null) {
            order = next.order / 2.0;
        } else if (next == null) {
            order = previous.order + 10000.00;
        } else {
            order = 0;
        }

        values.put("day_order", order);
        values.put("sync_timestamp", System.currentTimeMillis());
        values.put("synced", 0);
        Uri uri = mContext.getContentResolver().insert(JourneyContract.JourneyDays.CONTENT_URI, values);

        // values is reused for the journey update, so it is cleared first; otherwise journey_id,
        // day_order and the sync columns would be sent to the journey row too.
        values.clear();
        // The ending time is recomputed from the journey in memory and written only when
        // PlanHelper returns a date.
        Date endingDate = PlanHelper.calculateEndingDay(journey);
        if (endingDate != null) {
            values.put("journey_ending_time", DateTimeUtils.sDateTimeFormat.format(endingDate));
            // The journey row is addressed by client_id, so journey.client_id must already be set
            // for this update to match a row.
            mContext.getContentResolver().update(JourneyContract.Journeys.buildJourneyUri(journey.client_id), values, null, null);
        }

        String id = JourneyContract.JourneyDays.getJourneyDayId(uri);
        JourneyDay journeyDay = new JourneyDay();
        journeyDay.client_id = id;
        journeyDay.order = order;
        journeyDay.places = new JourneyPlace[0];
        journeyDay.photos = new Photo[0];

        SyncHelper.requestPushJourneysData(mContext);

        return journeyDay;
    }

    /**
     * Persists only day_order, plus the sync pair, for each given day in one background batch,
     * then requests a push. The days are placed in a new array before the task starts, so later
     * changes to the caller's array do not alter which days the task visits.
     */
    public void updateDayOrders(JourneyDay... days) {
        JourneyDay[] _days = new JourneyDay[days.length];

        for (int i = 0; i < days.length; i++) {
            _days[i] = new JourneyDay(days[i]);
        }

        new AsyncTask<JourneyDay, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(JourneyDay... params) {
                ArrayList<ContentProviderOperation> operations = new ArrayList<>();

                // One update per day, addressed by client_id; a failed batch is only printed, and
                // onPostExecute requests a push either way.
                for (JourneyDay day : params) {
                    ContentValues values = new ContentValues();
                    values.put("day_order", day.order);
                    values.put("synced", 0);
                    values.put("sync_timestamp", System.currentTimeMillis());

                    Uri uri = JourneyContract.JourneyDays.buildJourneyDays(day.client_id);
                    ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri);
                    builder.withValues(values);
                    operations.add(builder.build());
                }

                try {
                    mContext.getContentResolver().applyBatch("com.lantalix.provider", operations);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                SyncHelper.requestPushJourneysData(mContext);
            }
        }.execute(_days);
    }

    /**
     * Writes each day's full column set from toValues as one background batch and, when
     * updatePointList is set, the journey's points JSON in the same batch, then requests a push.
     * Returns true as soon as the task is queued; the batch outcome is never reported back.
     */
    public boolean saveDays(final Journey journey, final boolean updatePointList, JourneyDay... days) {
        JourneyDay[] _days = new JourneyDay[days.length];

        for (int i = 0; i < days.length; i++) {
            _days[i] = new JourneyDay(days[i]);
        }

        // The points are gathered on the calling thread before the task runs, so they reflect the
        // journey's places at the time of the call.
        final GeoPoint[] points = getJourneyPoints(journey);

        new AsyncTask<JourneyDay, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(JourneyDay... _days) {
                ContentResolver resolver = mContext.getContentResolver();
                ArrayList<ContentProviderOperation> cpo = new ArrayList<>();

                for (JourneyDay day : _days) {
                    // Only synced is added on top of toValues here; unlike updateDayOrders, no
                    // sync_timestamp is put by this method.
                    ContentValues values = day.toValues(journey);
                    values.put("synced", 0);

                    Uri uri = JourneyContract.JourneyDays.buildJourneyDays(day.client_id);
                    ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri);
                    builder.withValues(values);
                    cpo.add(builder.build());
                }

                // The points operation is added after all day updates, so it is applied last
                // within the same batch.
                if (updatePointList) {
                    appendUpdatePointOperation(cpo, journey, points);
                }

                try {
                    resolver.applyBatch("com.lantalix.provider", cpo);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                SyncHelper.requestPushJourneysData(mContext);
            }
        }.execute(_days);

        return true;
    }

    /**
     * Append UPDATE operation, store the points of whole journey as JSON in the journey row.
     */
    private void appendUpdatePointOperation(ArrayList<ContentProviderOperation> operations, Journey journey, GeoPoint[] points) {
        // The journey row is addressed through buildJourneyUriWithoutNotify, and Gson serialises
        // the array, so a journey with no located places stores an empty JSON array.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(buildJourneyUriWithoutNotify(journey.client_id));
        builder.withValue("journey_points", new Gson().toJson(points));
        operations.add(builder.build());
    }

    /**
     * Flattens the journey's place locations into one array, in day order and then place order
     * within each day, skipping days whose places array is null and places without loc. Two days
     * with three and one located places give four points. journey.days itself must not be null.
     */
    public static GeoPoint[] getJourneyPoints(Journey journey) {
        ArrayList<GeoPoint> points = new ArrayList<>();

        for (JourneyDay day : journey.days) {
            if (day.places == null) continue;

            for (JourneyPlace place : day.places) {
                if (place.loc == null) continue;

                points.add(new GeoPoint(place.loc.lat, place.loc.lng));
            }
        }

        return points.toArray(new GeoPoint[0]);
    }

    /**
     * Single-place form of savePlaces, with the same early return of true and the same background
     * timing.
     */
    public boolean savePlace(Journey journey, JourneyPlace place) {
        return savePlaces(journey, new JourneyPlace[] { place });
    }

    /**
     * First saves, on the calling thread, every photo that has neither a remote id nor a client_id
     * through PlanHelper.saveNewPhotos; then updates each place row from toValues in one
     * background batch and requests a push. Each place's photos array is iterated, so it must be
     * non-null. Returns true once the task is queued, whatever the batch outcome.
     */
    public boolean savePlaces(final Journey journey, JourneyPlace[] places) {
        ArrayList<Photo> newPhotos = new ArrayList<>();
        for (JourneyPlace place : places) {
            for (Photo photo : place.photos) {
                // A photo is collected only when both ids are empty; photos carrying either id are
                // not passed to saveNewPhotos.
                if (TextUtils.isEmpty(photo.id) && TextUtils.isEmpty(photo.client_id)) {
                    newPhotos.add(photo);
                }
            }
        }
        // This runs synchronously, before the place rows are wrapped and the update task starts.
        PlanHelper.saveNewPhotos(mContext.getContentResolver(), journey, newPhotos.toArray(new Photo[0]), false);

        JourneyPlace[] _places = new JourneyPlace[places.length];
        for (int i = 0; i < _places.length; i++) {
            _places[i] = new JourneyPlace(places[i]);
        }

        new AsyncTask<JourneyPlace, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(JourneyPlace... _places) {
                ContentResolver resolver = mContext.getContentResolver();
                ArrayList<ContentProviderOperation> cpo = new ArrayList<>();

                for (JourneyPlace place : _places) {
                    ContentValues values = place.toValues(journey);
                    values.put("synced", 0);

                    Uri uri = JourneyContract.JourneyPlaces.buildJourneyPlaceUri(place.client_id);
                    ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri);
                    builder.withValues(values);
                    cpo.add(builder.build());
                }

                try {
                    mContext.getContentResolver().applyBatch("com.lantalix.provider", cpo);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                SyncHelper.requestPushJourneysData(mContext);
            }
        }.execute(_places);

        return true;
    }

    /**
     * Returns the journey's local row id: the cached client_id if set, else the _id of the first
     * row whose journey_id equals the remote id, else the id of a newly inserted row holding
     * title, permission, participants and owner. A query error is printed and treated as not
     * found, which leads to the insert, and that path requires journey.owner to be non-null.
     */
    private static String getJourneyClientId(ContentResolver resolver, Journey journey) {
        if (!TextUtils.isEmpty(journey.client_id)) {
            return journey.client_id;
        }

        // Get ID of journey in local database
        String clientId = "";
        // Both the lookup and any insert go through the sync-adapter form of the journeys URI.
        Uri uri = JourneyContract.addCallerIsSyncAdapterParameter(JourneyContract.Journeys.CONTENT_URI);

        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[]{"_id"}, "journey_id=?", new String[]{journey.id}, null);

            // If several rows share the remote id, only the first one returned is used.
            if (cursor.moveToNext()) {
                clientId = Integer.toString(cursor.getInt(cursor.getColumnIndex("_id")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (TextUtils.isEmpty(clientId)) { // Not found
            // Create a new ID for it
            ContentValues values = new ContentValues();
            values.put("journey_id", journey.id);
            values.put("journey_title", journey.title);
            values.put("journey_permission", journey.permission);
            values.put("journey_participants", DatabaseUtils.buildKeysString(journey.participants));
            values.put("journey_owner", journey.owner.id);

            uri = resolver.insert(uri, values);

            // Only the insert path stores the id on the journey itself; after a successful lookup
            // callers assign the returned value.
            journey.client_id = clientId = JourneyContract.Journeys.getJourneyId(uri);
        }

        return clientId;
    }

    private static String getDayClientId(ContentResolver resolver, Journey journey, JourneyDay day) {
        if (!TextUtils.isEmpty(day.client_id)) {
            return day.client_id;
        }

        // Get ID of day in local database
        String clientId = "";
        Uri uri = JourneyContract.addCallerIsSyncAdapterParameter(JourneyContract.JourneyDays.CONTENT_URI);
        Cursor cursor = null;

        try {
            cursor = resolver.query(uri, new String[]{"_id"}, "day_id=?", new String[]{day.id}, null);

            if (cursor.moveToNext()) {
                clientId = Integer.toString(cursor.getInt(cursor.getColumnIndex("_id")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (TextUtils.isEmpty(clientId)) {
            ContentValues values = new ContentValues();
            values.put("journey_id", journey.id);
            values.put("day_id", day.id);

            uri = resolver.insert(uri, values);

            day.client_id = clientId = JourneyContract.JourneyDays.getJourneyDayId(uri);
        }

        return clientId;
    }

    /**
     * Resolves each photo to its local row id, keeping input order: its existing client_id, else
     * the _id of the row with matching photo_id, else the id of a new row built from toValues.
     * Each resolved id is also written back to photo.client_id. Queries and inserts run on the
     * calling thread, one lookup per photo lacking a client_id, so three photos with one cached id
     * cost two lookups.
     */
    public static String[] getPhotoClientIds(ContentResolver resolver, Journey journey, Photo[] photos) {
        ArrayList<String> ids = new ArrayList<>();

        for (Photo photo : photos) {
            if (!TextUtils.isEmpty(photo.client_id)) {
                ids.add(photo.client_id);
                continue;
            }

            String id = "";
            Cursor cursor = null;
            Uri uri = JourneyContract.addCallerIsSyncAdapterParameter(JourneyContract.Photos.CONTENT_URI);

            try {
                cursor = resolver.query(uri, new String[]{"_id"}, "photo_id=?", new String[]{photo.id}, null);

                if (cursor.moveToNext()) {
                    int columnIndex = cursor.getColumnIndex("_id");
                    id = Integer.toString(cursor.getInt(columnIndex));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            if (TextUtils.isEmpty(id)) {
                ContentValues values = photo.toValues(journey.id);
                // Rows inserted here are marked synced=1, unlike the edits in this class, which
                // write 0.
                values.put("synced", 1);
                uri = resolver.insert(uri, values);

                id = JourneyContract.Photos.getPhotoId(uri);
            }
            photo.client_id = id;
            ids.add(id);
        }

        return ids.toArray(new String[0]);
    }

    /**
     * Loads a journey by remote id, with its days, places and photos, on a background thread and
     * passes it to the callback from onPostExecute. An empty id calls back null at once on the
     * caller's thread; no matching row, or an exception building the Journey, also yields null.
     */
    public void getJourneyAsync(final String journeyId, final JourneyCallback callback) {
        if (TextUtils.isEmpty(journeyId)) {
            callback.onCompleted(null);
            return;
        }

        new AsyncTask<String, Void, Journey>() {

            @Override
            protected Journey doInBackground(String... params) {
                ContentResolver resolver = mContext.getContentResolver();
                Journey journey = null;
                Uri uri = JourneyContract.Journeys.CONTENT_URI;
                // The selection uses the remote journey_id, not client_id, and only the first row
                // is read.
                Cursor cursor = resolver.query(uri, null, "journey_id=?", new String[] { journeyId }, null);

                try {
                    if (cursor != null && cursor.getCount() != 0) {
                        cursor.moveToFirst();

                        journey = new Journey(mContext, cursor);
                        // getDays fills journey.days in place, using journey.id for the child
                        // queries.
                        getDays(resolver, journey);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                return journey;
            }

            @Override
            protected void onPostExecute(Journey journey) {
                super.onPostExecute(journey);
                callback.onCompleted(journey);
            }
        }.execute(journeyId);
    }

    /**
     * Reads the journey's non-deleted days sorted by day_order and assigns journey.days. For each
     * day it rewrites day_date from the stored date-time form to the date form, reads the timezone
     * and loads its places by the day's client_id. A null cursor throws at getCount inside the
     * try, so journey.days becomes an empty array; an exception mid-loop leaves null slots for the
     * days not yet read.
     */
    private void getDays(ContentResolver resolver, Journey journey) {
        JourneyDay[] days = new JourneyDay[0];
        Uri uri = JourneyContract.JourneyDays.CONTENT_URI;
        Cursor dayCursor = resolver.query(uri, null, "journey_id=? AND deleted=?", new String[] { journey.id, "0" }, "day_order ASC");

        try {
            days = new JourneyDay[dayCursor.getCount()];

            while (dayCursor.moveToNext()) {
                JourneyDay day = new JourneyDay(dayCursor);

                String dateTime = dayCursor.getString(dayCursor.getColumnIndex("day_date"));
                try {
                    // sDateTimeFormat parses the stored value and sDateFormat formats it again; a
                    // parse failure is printed and leaves day.date as the cursor constructor set
                    // it.
                    day.date = DateTimeUtils.sDateFormat.format(DateTimeUtils.sDateTimeFormat.parse(dateTime));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                day.timezone = dayCursor.getInt(dayCursor.getColumnIndex("day_timezone"));

                // Places are selected by the day's client_id, so place rows carry the local day id
                // in day_id.
                day.places = getPlaces(resolver, journey.id, day.client_id);

                // Each day goes into the slot of its cursor position, which keeps the array in
                // day_order.
                days[dayCursor.getPosition()] = day;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dayCursor != null) {
                dayCursor.close();
            }
        }

        journey.days = days == null ? new JourneyDay[0] : days;
    }

    /**
     * Loads a day's non-deleted places sorted by place_order, then fills each place's directions
     * (travel mode and route), time frame (arrival hour, minute, duration) and photos listed in
     * place_photos. A null cursor gives an empty array; an exception stops reading and returns the
     * places built so far.
     */
    private JourneyPlace[] getPlaces(ContentResolver resolver, String journeyId, String dayId) {
        ArrayList<JourneyPlace> places = new ArrayList<>();

        // Sort by order
        Cursor cursor = resolver.query(JourneyContract.JourneyPlaces.CONTENT_URI, null, "journey_id=? AND day_id=? AND deleted=0", new String[] { journeyId, dayId }, "place_order ASC");

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    JourneyPlace place = new JourneyPlace(cursor);

                    String mode = cursor.getString(cursor.getColumnIndex("travel_mode"));
                    String routeString = cursor.getString(cursor.getColumnIndex("route"));
                    // place_photos holds a key string of photo client ids, split by
                    // DatabaseUtils.splitKeys and resolved by getPhotos in that order.
                    String[] photos = DatabaseUtils.splitKeys(cursor.getString(cursor.getColumnIndex("place_photos")));
                    // directions and time_frame are created only when the cursor constructor left
                    // them null, so existing objects are kept and only their fields are
                    // overwritten.
                    if (place.directions == null)
                        place.directions = new DirectionDetail();
                    place.directions.mode = mode;
                    // An empty route column yields null; otherwise Gson parses the stored JSON,
                    // and malformed JSON throws into the outer catch, which ends the loop.
                    place.directions.route = TextUtils.isEmpty(routeString) ? null : new Gson().fromJson(routeString, DirectionsRoute.class);
                    if (place.time_frame == null)
                        place.time_frame = new TimeFrame();
                    place.time_frame.arrival_hour = cursor.getInt(cursor.getColumnIndex("arrival_time_hour"));
                    place.time_frame.arrival_minute = cursor.getInt(cursor.getColumnIndex("arrival_time_min"));
                    place.time_frame.duration = cursor.getInt(cursor.getColumnIndex("duration"));

                    place.photos = getPhotos(resolver, journeyId, photos);

                    places.add(place);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return places.toArray(new JourneyPlace[0]);
    }

    /**
     * Fetches photo rows whose _id is among the given client ids and whose parent_id is journeyId,
     * and returns them in the order of the ids array rather than the cursor's order. Ids with no
     * matching row are left out, and an empty ids array returns at once without a query.
     */
    private Photo[] getPhotos(ContentResolver resolver, String journeyId, String[] photos) {
        if (photos.length == 0) {
            return new Photo[0];
        }
        ArrayList<Photo> photoEntities = new ArrayList<>();

        // Bind the photo ids as arguments instead of concatenating them into the selection
        String[] selectionArgs = new String[photos.length + 1];
        selectionArgs[0] = journeyId;
        System.arraycopy(photos, 0, selectionArgs, 1, photos.length);
        // Collections.nCopies gives one ? per id, so three ids become ?,?,? and selectionArgs
        // holds four entries with journeyId first.
        String placeholders = TextUtils.join(",", Collections.nCopies(photos.length, "?"));

        Cursor photoCursor = resolver.query(JourneyContract.Photos.CONTENT_URI, null, "parent_id=? AND _id in (" + placeholders + ")", selectionArgs, null);

        if (photoCursor != null) {
            try {
                while (photoCursor.moveToNext()) {
                    Photo photo = new Photo(photoCursor);

                    photoEntities.add(photo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                photoCursor.close();
            }
        }

        // The nested scan restores the ids' order, one pass over the fetched photos per id.
        // Example: ids 7 and 3 list photo 7 before photo 3, and an id repeated in the array yields
        // its photo twice.
        ArrayList<Photo> photosList = new ArrayList<>();
        for (String clientId : photos) {
            for (Photo photo : photoEntities) {
                if (clientId.equals(photo.client_id)) {
                    photosList.add(photo);
                    break;
                }
            }
        }
        return photosList.toArray(new Photo[0]);
    }

    /**
     * Resolves the journey's client id on the calling thread, which may insert a row, then updates
     * journey_title through an AsyncQueryHandler and requests a push when the update completes.
     */
    public void updateTitle(Journey journey, String title) {
        journey.client_id = getJourneyClientId(mContext.getContentResolver(), journey);
        final ContentValues values = new ContentValues();
        values.put("journey_title", title);
        LogUtils.LOGD("dev", "1 title="+title);
        values.put("sync_timestamp", System.currentTimeMillis());
        values.put("synced", 0);
        // AsyncQueryHandler delivers onUpdateComplete on the thread that created it, so the push
        // request always follows the finished update.
        AsyncQueryHandler handler = new AsyncQueryHandler(mContext.getContentResolver()) {
            @Override
            protected void onUpdateComplete(int token, Object cookie, int result) {
                super.onUpdateComplete(token, cookie, result);
                SyncHelper.requestPushJourneysData(mContext);
            }
        };
        Uri uri = buildJourneyUriWithoutNotify(journey.client_id);
        handler.startUpdate(-1, null, uri, values, null, null);
    }

    /**
     * Writes the participants key string built from users to the journey row. It selects the row
     * with _id=? on the journeys content URI rather than the no-notify journey URI the title,
     * permission and starting-time updates use. The client id is resolved first so the selection
     * argument is set.
     */
    public void updateParticipants(Journey journey, User[] users) {
        journey.client_id = getJourneyClientId(mContext.getContentResolver(), journey);
        Uri uri = JourneyContract.Journeys.CONTENT_URI;
        AsyncQueryHandler handler = new AsyncQueryHandler(mContext.getContentResolver()) {
            @Override
            protected void onUpdateComplete(int token, Object cookie, int result) {
                super.onUpdateComplete(token, cookie, result);
                SyncHelper.requestPushJourneysData(mContext);
            }
        };
        ContentValues values = new ContentValues();
        values.put("journey_participants", DatabaseUtils.buildKeysString(users));
        values.put("sync_timestamp", System.currentTimeMillis());
        values.put("synced", 0);
        handler.startUpdate(-1, null, uri, values, "_id=?", new String[]{journey.client_id});
    }

    /**
     * Writes journey.permission to the journey row asynchronously after resolving the client id,
     * and requests a push once the update completes.
     */
    public void updatePermission(Journey journey) {
        journey.client_id = getJourneyClientId(mContext.getContentResolver(), journey);
        final ContentValues values = new ContentValues();
        values.put("journey_permission", journey.permission);
        values.put("sync_timestamp", System.currentTimeMillis());
        values.put("synced", 0);
        AsyncQueryHandler handler = new AsyncQueryHandler(mContext.getContentResolver()) {
            @Override
            protected void onUpdateComplete(int token, Object cookie, int result) {
                super.onUpdateComplete(token, cookie, result);
                SyncHelper.requestPushJourneysData(mContext);
            }
        };
        Uri uri = buildJourneyUriWithoutNotify(journey.client_id);
        handler.startUpdate(-1, null, uri, values, null, null);
    }

    /**
     * Writes the starting time and, when PlanHelper returns one, the recomputed ending time. With
     * an empty starting_time nothing is written and no push is requested, but the client id is
     * still resolved beforehand and may insert a row.
     */
    public void updateStartingTime(Journey journey) {
        journey.client_id = getJourneyClientId(mContext.getContentResolver(), journey);
        final ContentValues values = new ContentValues();
        if (!TextUtils.isEmpty(journey.starting_time)) {
            values.put("journey_starting_time", journey.starting_time);
            final Date endingDate = PlanHelper.calculateEndingDay(journey);
            if (endingDate != null) {
                values.put("journey_ending_time", DateTimeUtils.sDateTimeFormat.format(endingDate));
            }
            values.put("sync_timestamp", System.currentTimeMillis());
            values.put("synced", 0);
            AsyncQueryHandler handler = new AsyncQueryHandler(mContext.getContentResolver()) {
                @Override
                protected void onUpdateComplete(int token, Object cookie, int result) {
                    super.onUpdateComplete(token, cookie, result);
                    SyncHelper.requestPushJourneysData(mContext);
                }
            };
            Uri uri = buildJourneyUriWithoutNotify(journey.client_id);
            handler.startUpdate(-1, null, uri, values, null, null);
        }
    }

    /**
     * Writes day_description from day.desc with the sync pair in a one-operation background batch,
     * then requests a push. The row is addressed by day.client_id, which must already be set.
     */
    public void updateDayDescription(Journey journey, JourneyDay day, String desc) {
        new AsyncTask<JourneyDay, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(JourneyDay... params) {
                ContentResolver resolver = mContext.getContentResolver();
                ArrayList<ContentProviderOperation> cpo = new ArrayList<>();

                for (JourneyDay day : params) {
                    ContentValues values = new ContentValues();
                    values.put("day_description", day.desc);
                    values.put("sync_timestamp", System.currentTimeMillis());
                    values.put("synced", 0);

                    Uri uri = JourneyContract.JourneyDays.buildJourneyDays(day.client_id);
                    ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri);
                    builder.withValues(values);
                    cpo.add(builder.build());
                }

                try {
                    mContext.getContentResolver().applyBatch("com.lantalix.provider", cpo);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                SyncHelper.requestPushJourneysData(mContext);
            }
        }.execute(day);
    }

    /**
     * Gets the journeys read by getOngoingJourneysAsync; the array is empty when nothing could be
     * read.
     */
    public interface JourneysCallback {
        void onCompleted(Journey[] journeys);
    }

    /**
     * Journey URI passed through DatabaseUtils.addNotifyParameter with false; the title,
     * permission, starting-time and point-list updates address the journey row through it.
     */
    private static Uri buildJourneyUriWithoutNotify(String id) {
        return DatabaseUtils.addNotifyParameter(JourneyContract.Journeys.buildJourneyUri(id), false);
    }

    /**
     * Photo URI built the same way; setPhotoHighlight sends its update through it.
     */
    private static Uri buildPhotoUriWithoutNotify(String id) {
        return DatabaseUtils.addNotifyParameter(JourneyContract.Photos.buildPhotoUri(id), false);
    }

    private static Uri buildJourneyDayUriWithoutNotify(String id) {
        return DatabaseUtils.addNotifyParameter(JourneyContract.JourneyDays.buildJourneyDays(id), false);
    }

    /**
     * Sets photo.highlight and writes the photo's full column set plus photo_highlight and the
     * sync pair to its row, then requests a push once the update completes. getPhotoClientIds runs
     * first on the calling thread so that photo.client_id is set, inserting a row if none matches.
     * A null context returns without doing anything.
     */
    public static void setPhotoHighlight(final Context context, Journey journey, Photo photo, boolean highlight) {
        if (context == null) return;

        getPhotoClientIds(context.getContentResolver(), journey, new Photo[]{photo});

        photo.highlight = highlight;
        // toValues is keyed by the remote journey id, the same key getPhotoClientIds uses when it
        // inserts.
        ContentValues values = photo.toValues(journey.id);
        values.put("photo_highlight", highlight);
        values.put("sync_timestamp", System.currentTimeMillis());
        values.put("synced", 0);

        AsyncQueryHandler handler = new AsyncQueryHandler(context.getContentResolver()) {
            @Override
            protected void onUpdateComplete(int token, Object cookie, int result) {
                super.onUpdateComplete(token, cookie, result);
                SyncHelper.requestPushJourneysData(context);
            }
        };
        handler.startUpdate(-1, null, buildPhotoUriWithoutNotify(photo.client_id), values, null, null);
    }

    /**
     * Soft-deletes a place by setting deleted=1 and the sync pair on the row with the given client
     * id; getPlaces skips rows marked this way. The push is requested once the async update
     * completes.
     */
    public void removeJourneyPlace(String placeId) {
        final ContentValues values = new ContentValues();
        values.put("deleted", 1);
        values.put("sync_timestamp", System.currentTimeMillis());
        values.put("synced", 0);
        AsyncQueryHandler handler = new AsyncQueryHandler(mContext.getContentResolver()) {
            @Override
            protected void onUpdateComplete(int token, Object cookie, int result) {
                super.onUpdateComplete(token, cookie, result);
                SyncHelper.requestPushJourneysData(mContext);
            }
        };
        handler.startUpdate(-1, null, JourneyContract.JourneyPlaces.buildJourneyPlaceUri(placeId), values, null, null);
    }

    /**
     * Soft-deletes the day in a background batch that also writes the journey's recomputed ending
     * time and its points JSON. The points are read on the calling thread before the task, while
     * calculateEndingDay runs on the background thread against the journey object as it is at that
     * moment. Here a batch failure is rethrown as RuntimeException from doInBackground, so
     * onPostExecute and its push request do not run.
     */
    public void removeDay(final Journey journey, JourneyDay day) {
        final GeoPoint[] points = getJourneyPoints(journey);

        new AsyncTask<JourneyDay, Void, Void>() {

            @Override
            protected Void doInBackground(JourneyDay... _days) {
                ArrayList<ContentProviderOperation> cpo = new ArrayList<>();

                for (JourneyDay day : _days) {
                    Uri uri = JourneyContract.JourneyDays.buildJourneyDays(day.client_id);
                    ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri);
                    builder.withValue("deleted", 1);
                    builder.withValue("sync_timestamp", System.currentTimeMillis());
                    builder.withValue("synced", 0);
                    cpo.add(builder.build());

                    // The journey update gets its own builder and is added only when an ending
                    // date comes back; otherwise it is dropped.
                    builder = ContentProviderOperation.newUpdate(JourneyContract.Journeys.buildJourneyUri(journey.client_id));
                    Date endingDate = PlanHelper.calculateEndingDay(journey);
                    if (endingDate != null) {
                        builder.withValue("journey_ending_time", DateTimeUtils.sDateTimeFormat.format(endingDate));
                        cpo.add(builder.build());
                    }

                    appendUpdatePointOperation(cpo, journey, points);
                }

                try {
                    final int batchSize = cpo.size();
                    LogUtils.LOGD(TAG, "Applying " + cpo.size() + " content provider operations.");
                    // An empty list skips applyBatch. With one day the list holds two or three
                    // operations: the soft delete, the optional ending time and the points.
                    if (batchSize > 0) {
                        mContext.getContentResolver().applyBatch("com.lantalix.provider", cpo);
                    }
                    LogUtils.LOGD(TAG, "Successfully applied " + batchSize + " content provider operations.");
                } catch (RemoteException e) {
                    LogUtils.LOGE(TAG, "RemoteException while applying content provider operations.");
                    throw new RuntimeException("Error executing content provider batch operation", e);
                } catch (OperationApplicationException e) {
                    LogUtils.LOGE(TAG, "OperationApplicationException while applying content provider operations.");
                    throw new RuntimeException("Error executing content provider batch operation", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                SyncHelper.requestPushJourneysData(mContext);
            }
        }.execute(day);
    }

    /**
     * Sets journey.deleted on the passed object and writes it through JourneysHandler in one
     * background batch, as saveJourney does. Batch errors are only printed, and no callback
     * follows.
     */
    public void removeJourney(final Journey journey) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ArrayList<ContentProviderOperation> operations = new ArrayList<>();

                JourneysHandler handler = new JourneysHandler(mContext);
                journey.deleted = true;
                handler.appendJourneys(new Journey[]{journey});

                try {
                    handler.makeContentProviderOperations(operations);
                    mContext.getContentResolver().applyBatch("com.lantalix.provider", operations);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }

                return null;
            }
        }.execute();
    }

    /**
     * Adds the remote ids of photos whose cloudType is CLOUD_TYPE_OFF to the excluded-photos set
     * in default SharedPreferences; other photos are ignored, and an id already present is stored
     * once because the value is a set. apply() writes to disk asynchronously.
     */
    public void excludePhotos(List<Photo> photos) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Copy the stored set; the instance returned by getStringSet must not be modified
        Set<String> excluded = new HashSet<>(sp.getStringSet(PREF_KEY_EXCLUDED_PHOTOS, new HashSet<String>()));
        for (Photo photo : photos) {
            if (photo.cloudType == Photo.CLOUD_TYPE_OFF) {
                excluded.add(photo.id);
            }
        }
        sp.edit().putStringSet(PREF_KEY_EXCLUDED_PHOTOS, excluded).apply();
    }

    /**
     * Gets the pending photos found by getPendingPhotos; the list is empty when none qualify or
     * the cursor was null.
     */
    public interface PhotoArrayListCallback {
        void onCompleted(ArrayList<Photo> photos);
    }

    /**
     * Queries the ongoing-journeys URI through an AsyncQueryHandler, builds one Journey per row in
     * onQueryComplete and passes them to the callback. A null cursor throws at moveToNext, which
     * is caught, so the callback gets an empty array; a failing row stops reading and returns the
     * journeys built so far.
     */
    public static void getOngoingJourneysAsync(final Context context, final JourneysCallback callback) {
        AsyncQueryHandler handler = new AsyncQueryHandler(context.getContentResolver()) {
            @Override
            public void onQueryComplete(int token, Object cookie, Cursor cursor) {
                ArrayList<Journey> journeys = new ArrayList<>();

                try {
                    while (cursor.moveToNext()) {
                        Journey journey = new Journey(context, cursor);
                        journeys.add(journey);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // The callback runs on the thread that created the handler, after the cursor is
                // closed.
                callback.onCompleted(journeys.toArray(new Journey[0]));
            }
        };

        handler.startQuery(-1, null, JourneyContract.Journeys.buildOngoingUri(), null, null, null, null);
    }

    /**
     * Lists the journey's unsynced photos that have no remote_url. Without a client_id, the
     * journey row is first looked up asynchronously by remote id and its _id stored in
     * journey.client_id before the photo query runs. If that lookup returns a null cursor, the
     * callback is never invoked.
     */
    public void getPendingPhotos(final Journey journey, final PhotoArrayListCallback callback) {
        if (TextUtils.isEmpty(journey.client_id)) {
            AsyncQueryHandler handler = new AsyncQueryHandler(mContext.getContentResolver()) {
                @Override
                protected void onQueryComplete(int token, Object cookie, Cursor result) {
                    if (result != null) {
                        String clientId = null;
                        try {
                            if (result.moveToFirst()) {
                                clientId = result.getString(result.getColumnIndex("_id"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            result.close();
                        }
                        // client_id is assigned even when no row matched and it is null, so a
                        // later call takes this lookup path again.
                        journey.client_id = clientId;

                        getPendingPhotos(clientId, callback);
                    }
                }
            };
            handler.startQuery(-1, null, JourneyContract.Journeys.CONTENT_URI, null, "journey_id=?", new String[]{journey.id}, null);
        } else {
            getPendingPhotos(journey.client_id, callback);
        }
    }

    /**
     * Queries the photos under the journey's local id with synced=0 and keeps only those whose
     * remote_url is empty. A null cursor gives an empty list, and an exception keeps the photos
     * read so far; the callback is invoked in every case.
     */
    private void getPendingPhotos(String journeyId, final PhotoArrayListCallback callback) {

        AsyncQueryHandler handler = new AsyncQueryHandler(mContext.getContentResolver()) {

            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                super.onQueryComplete(token, cookie, cursor);

                ArrayList<Photo> photos = new ArrayList<>();

                if (cursor != null) {
                    try {
                        while (cursor.moveToNext()) {
                            Photo photo = new Photo(cursor);
                            if (TextUtils.isEmpty(photo.remote_url))
                                photos.add(photo);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        cursor.close();
                    }
                }

                callback.onCompleted(photos);
            }
        };

        handler.startQuery(-1, null, JourneyContract.Journeys.buildPhotosUri(journeyId), null, "synced=0", null, null);
    }


    /**
     * Orders photos by comparing original_time strings, except that photos sharing the same part
     * before the first space but differing in timezone are ordered by timezone, lower first.
     * Example: same leading part, timezones 2 and 5 give -3, so the timezone-2 photo comes first
     * whatever the rest of the strings say. original_time must be non-null on both sides, and the
     * order is only as chronological as the string format sorts.
     */
    public static final Comparator<Photo> PHOTOS_COMPARATOR = new Comparator<Photo>() {

        @Override
        public int compare(Photo lhs, Photo rhs) {
            String a = lhs.original_time.split(" ")[0];
            String b = rhs.original_time.split(" ")[0];

            if ( a.equals( b ) ) {
                if ( lhs.timezone == rhs.timezone ) {
                    return lhs.original_time.compareTo( rhs.original_time );
                }
                return lhs.timezone - rhs.timezone;
            }
            return lhs.original_time.compareTo( rhs.original_time );
        }
    };
}
