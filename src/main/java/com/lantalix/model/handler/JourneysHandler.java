/*
 * Writes journeys parsed from JSON into the local content provider, along with their days, places,
 * photos and the users they reference. process and appendJourneys fill mData, and
 * makeContentProviderOperations then passes each journey through makeOperations. That step queues
 * the journey row change, or a delete of the journey with its days, places and photos, into the
 * caller's batch. User inserts are applied in their own batch, and days, places and photos are
 * written through the resolver right away. dayIdsTable maps server day ids to local row ids for
 * the whole handler, so journey-level places can find days written earlier. fetchPlacesData runs
 * separately: it downloads places that journey places reference but that are not yet stored, and
 * copies their details onto the matching journey place rows.
 */
package com.lantalix.model.handler;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.lantalix.graph.Request;
import com.lantalix.graph.Session;
import com.lantalix.model.Journey;
import com.lantalix.model.JourneyDay;
import com.lantalix.model.JourneyPlace;
import com.lantalix.model.Photo;
import com.lantalix.model.Place;
import com.lantalix.model.User;
import com.lantalix.provider.JourneyContract;
import com.lantalix.util.DatabaseUtils;
import com.lantalix.util.DateTimeUtils;
import com.lantalix.util.LogUtils;
import com.lantalix.util.PlanHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

public class JourneysHandler extends JSONHandler {
    private static final String TAG = LogUtils.makeLogTag(JourneysHandler.class);

    /**
     * Journeys added by process and appendJourneys, then read in order by
     * makeContentProviderOperations and fetchPlacesData; nothing here clears the list, so repeated
     * parses add to it.
     */
    private ArrayList<Journey> mData = new ArrayList<>();
    /**
     * Maps a server day id to its local JourneyDays _id. It is filled whenever a day is looked up
     * or written, and getDayClientId reads it so places outside a day can still be linked to a
     * local day row.
     */
    private HashMap<String, String> dayIdsTable = new HashMap<>();

    public JourneysHandler(Context context) {
        super(context);
    }

    @Override
    public void makeContentProviderOperations(ArrayList<ContentProviderOperation> batch)
            throws RemoteException, OperationApplicationException {
        final ContentResolver resolver = mContext.getContentResolver();
        // Only the journey row changes go into batch; user, day, place and photo writes happen
        // during this loop, before the caller applies batch.
        for (Journey journey : mData) {
            makeOperations(mContext, resolver, journey, batch);
        }
    }

    /**
     * Needs network access through Request and applies one provider batch per place list that has
     * missing places; saveAllPlaces skips deleted journeys.
     */
    public void fetchPlacesData() throws RemoteException, OperationApplicationException {
        final ContentResolver resolver = mContext.getContentResolver();
        for (Journey journey : mData) {
            saveAllPlaces(mContext, resolver, journey);
        }
    }

    public void appendJourneys(Journey[] journeys) {
        mData.addAll(Arrays.asList(journeys));
    }

    @Override
    public void process(String json) {
        // The JSON must be a top-level array of journeys; each parsed entry is appended in order.
        for (Journey j : new Gson().fromJson(json, Journey[].class)) {
            mData.add(j);
        }
    }

    /**
     * Order matters: days are written before journey-level places so that dayIdsTable already
     * holds the local ids those places refer to through day_id. A null journey is ignored.
     */
    public void makeOperations(Context context, ContentResolver resolver, Journey journey,
                               ArrayList<ContentProviderOperation> operations) throws RemoteException, OperationApplicationException {
        if (journey == null) return;

        // Also runs for deleted journeys, where it queues the cascade delete instead of an insert
        // or update.
        insertOrUpdateJourneys(resolver, journey, operations);
        if (journey.days != null) insertOrUpdateJourneyDays(context, resolver, journey);
        // Journey-level places are skipped for deleted journeys because the queued delete already
        // removes every journey place of that journey.
        if (journey.places != null && !journey.deleted) {
            for (JourneyPlace place : journey.places) {
                insertOrUpdatePlace(resolver, journey, null, place);
            }
        }
    }

    /**
     * Day lists are handled before the journey's own list, and each list is fetched and applied on
     * its own, so a place fetched for a day is already stored when the journey list is checked.
     */
    private static void saveAllPlaces(Context context, ContentResolver resolver, Journey journey)
            throws RemoteException, OperationApplicationException {
        if (journey.deleted) return;

        if (journey.days != null) {
            for (JourneyDay day : journey.days) {
                if (!day.deleted && day.places != null) {
                    savePlacesIfNotExists(context, resolver, day.places);
                }
            }
        }

        if (journey.places != null) {
            savePlacesIfNotExists(context, resolver, journey.places);
        }
    }

    /**
     * Only ids that are non-empty, belong to non-deleted journey places and have no Places row are
     * requested. The HashSet drops repeats, so ids [a, a, b] with b already stored give one
     * request for [a]. No request is made when no id remains.
     */
    private static void savePlacesIfNotExists(Context context, ContentResolver resolver,
                                              JourneyPlace[] journeyPlaces) throws RemoteException, OperationApplicationException {
        Session session = Request.getSession(context);

        HashSet<String> placeIdSet = new HashSet<>();
        for (JourneyPlace jp : journeyPlaces) {
            if (!jp.deleted && !TextUtils.isEmpty(jp.place_id)
                    && !PlacesHandler.existsPlace(resolver, jp.place_id)) {
                placeIdSet.add(jp.place_id);
            }
        }
        if (placeIdSet.size() > 0) {
            Place[] places = Request.getPlaces(session, placeIdSet.toArray(new String[0]));

            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            for (Place pl : places) {
                // Each fetched place is inserted already marked synced, then the journey place
                // rows carrying its id get its name, map id and coordinates.
                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(JourneyContract.Places.CONTENT_URI);
                ContentValues cv = PlacesHandler.getContentValues(pl);
                cv.put("synced", 1);
                builder.withValues(cv);
                operations.add(builder.build());

                builder = ContentProviderOperation.newUpdate(JourneyContract.JourneyPlaces.CONTENT_URI);
                builder.withValue("place_name", pl.name);
                builder.withValue("gmap_place_id", pl.gmap_place_id);
                builder.withValue("lat", pl.loc.lat);
                builder.withValue("lng", pl.loc.lng);

                // Selection is by place_id, so one fetched place updates every journey place that
                // references it, whatever journey it belongs to.
                builder.withSelection("place_id=?", new String[]{pl.id});
                operations.add(builder.build());
            }

            // Applied at once rather than returned, so later existsPlace checks in the same pass
            // see these rows.
            resolver.applyBatch("com.lantalix.provider", operations);
        }
    }

    /**
     * Always queries the store; a row found there refreshes the cache and wins. The cached value
     * is returned only when no row matches or the query fails, and the result is null when the id
     * is neither cached nor stored.
     */
    private String getDayClientId(ContentResolver resolver, String day_id) {
        String day_client_id = dayIdsTable.get(day_id);

        Cursor cursor = resolver.query(JourneyContract.JourneyDays.CONTENT_URI, new String[] {"_id"},
                "day_id=?", new String[] {day_id}, null);
        try {
            if (cursor.moveToFirst()) {
                day_client_id = cursor.getString(cursor.getColumnIndex("_id"));
                dayIdsTable.put(day_id, day_client_id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }

        return day_client_id;
    }

    /**
     * For each day it looks up the local _id by day_id. A deleted day with a local row is removed;
     * any other day is inserted, with day_id and the new local id recorded, or updated, and then
     * its places are written with that local id. Deleted journeys are skipped because the queued
     * cascade delete removes their days.
     */
    private void insertOrUpdateJourneyDays(Context context, ContentResolver resolver, Journey journey) {
        if (journey.deleted) return;

        Uri day_uri = JourneyContract.addCallerIsSyncAdapterParameter(JourneyContract.JourneyDays.CONTENT_URI);
        for (JourneyDay day : journey.days) {
            Cursor cursor = null;
            try {
                cursor = resolver.query(day_uri, new String[] {"_id", "synced"},
                        "day_id=?", new String[] {day.id}, null);

                if (cursor.moveToNext()) {
                    day.client_id = cursor.getString(cursor.getColumnIndex("_id"));
                    // Cached so that places carrying only a server day_id can be mapped later by
                    // getDayClientId.
                    dayIdsTable.put(day.id, day.client_id);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) cursor.close();
            }

            if (day.deleted) {
                // A deleted day without a local row needs no action.
                if (!TextUtils.isEmpty(day.client_id)) {
                    resolver.delete(JourneyContract.JourneyDays.buildJourneyDays(day.client_id), null, null);
                }
            } else {
                if (TextUtils.isEmpty(day.client_id)) {
                    ContentValues values = day.toValues(journey);
                    values.put("day_id", day.id);
                    values.put("synced", 1);
                    Uri uri = resolver.insert(day_uri, values);
                    // The new local id is needed by the loop below, which writes it into each
                    // place's day_id column.
                    day.client_id = JourneyContract.JourneyDays.getJourneyDayId(uri);
                } else {
                    ContentValues values = day.toValues(journey);
                    values.put("synced", 1);
                    resolver.update(JourneyContract.JourneyDays.buildJourneyDays(day.client_id), values, null, null);
                }

                // Places of a deleted day are not visited here.
                if (day.places != null) {
                    for (JourneyPlace place : day.places) {
                        insertOrUpdatePlace(resolver, journey, day, place);
                    }
                }
            }
        }
    }

    /**
     * Looks up the local row by journey_place_id, then deletes, inserts or updates it. day is null
     * for journey-level places; those map place.day_id to a local day id instead, and the day_id
     * column is left out when that lookup finds nothing.
     */
    private void insertOrUpdatePlace(ContentResolver resolver, Journey journey, JourneyDay day,
                                     JourneyPlace place) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(JourneyContract.JourneyPlaces.CONTENT_URI, new String[] {"_id"},
                    "journey_place_id=?", new String[] {place.id}, null);
            if (cursor.moveToNext()) {
                place.client_id = cursor.getString(cursor.getColumnIndex("_id"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }

        if (place.deleted) {
            if (!TextUtils.isEmpty(place.client_id)) {
                Uri uri = JourneyContract.JourneyPlaces.buildJourneyPlaceUri(place.client_id);
                resolver.delete(uri, null, null);
            }
        } else {
            // Photos are stored or refreshed before the place row; place.photos must not be null
            // because fillPhotoClientIds iterates over it.
            fillPhotoClientIds(resolver, journey, place.photos);
            ContentValues values = place.toValues(journey);
            values.put("journey_place_id", place.id);
            if (day != null) {
                // The day_id column holds the local day _id, not the server id.
                values.put("day_id", day.client_id);
            } else if (!TextUtils.isEmpty(place.day_id)) {
                String client_day_id = getDayClientId(resolver, place.day_id);
                if (!TextUtils.isEmpty(client_day_id))
                    values.put("day_id", client_day_id);
            }

            values.put("synced", 1);

            if (TextUtils.isEmpty(place.client_id)) {
                Uri uri = resolver.insert(JourneyContract.JourneyPlaces.CONTENT_URI, values);
                place.client_id = JourneyContract.JourneyPlaces.getJourneyPlaceId(uri);
            } else {
                // The update matches on journey_place_id, not on the local _id found above.
                resolver.update(JourneyContract.JourneyPlaces.CONTENT_URI, values,
                        "journey_place_id=?", new String[] {place.id});
            }
        }
    }

    /**
     * A photo with a stored row matching photo_id gets its client_id set and its values rewritten
     * under journey.id. All other photos are passed together to PlanHelper.saveNewPhotos, which is
     * called even when that list is empty. When the query returns a null cursor, that photo is
     * neither updated nor saved.
     */
    private static void fillPhotoClientIds(ContentResolver resolver, Journey journey, Photo[] photos) {
        ArrayList<Photo> newPhotos = new ArrayList<>();
        for (Photo photo : photos) {
            Cursor cursor = resolver.query(JourneyContract.Photos.CONTENT_URI, null, "photo_id=?",
                    new String[] {photo.id}, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToNext()) {
                        photo.client_id = cursor.getString(cursor.getColumnIndex("_id"));
                        resolver.update(JourneyContract.Photos.buildPhotoUri(photo.client_id),
                                photo.toValues(journey.id), null, null);
                    } else {
                        newPhotos.add(photo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    cursor.close();
                }
            }
        }
        PlanHelper.saveNewPhotos(resolver, journey, newPhotos.toArray(new Photo[0]), true);
    }

    /**
     * Finds the local journey row by journey_id, then queues into operations either a cascade
     * delete or an insert or update carrying title, permission, owner, participants, day count,
     * start time and computed end time. User rows for the owner and participants are applied here
     * in a separate batch. The return value reports only whether that batch succeeded, and deleted
     * journeys return true at once.
     */
    private static boolean insertOrUpdateJourneys(ContentResolver resolver, Journey journey,
                                                  ArrayList<ContentProviderOperation> operations) {
        ArrayList<ContentProviderOperation> userOperations = new ArrayList<>();

        // get client_id of journey
        Uri journey_uri = JourneyContract.addCallerIsSyncAdapterParameter(JourneyContract.Journeys.CONTENT_URI);
        Cursor cursor = null;
        try {
            cursor = resolver.query(journey_uri, new String[] {"_id"},
                    "journey_id=?", new String[] {journey.id}, null);

            if (cursor.moveToNext()) {
                journey.client_id = cursor.getString(cursor.getColumnIndex("_id"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }

        if (journey.deleted) {
            if (!TextUtils.isEmpty(journey.client_id)) {
                journey_uri = JourneyContract.Journeys.buildJourneyUri(journey.client_id);
                // Built first but added after the child deletes, so days, journey places and
                // photos are removed before the journey row within the batch.
                ContentProviderOperation.Builder journeyBuilder =
                        ContentProviderOperation.newDelete(
                                JourneyContract.addCallerIsSyncAdapterParameter(journey_uri));

                ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(JourneyContract.addCallerIsSyncAdapterParameter(JourneyContract.JourneyDays.CONTENT_URI));
                builder.withSelection("journey_id=?", new String[] {journey.id});
                operations.add(builder.build());

                builder = ContentProviderOperation.newDelete(JourneyContract.addCallerIsSyncAdapterParameter(JourneyContract.JourneyPlaces.CONTENT_URI));
                builder.withSelection("journey_id=?", new String[] {journey.id});
                operations.add(builder.build());

                builder = ContentProviderOperation.newDelete(JourneyContract.addCallerIsSyncAdapterParameter(JourneyContract.Photos.CONTENT_URI));
                // Photos are matched by parent_id against the server journey id.
                builder.withSelection("parent_id=?", new String[] {journey.id});
                operations.add(builder.build());

                operations.add(journeyBuilder.build());
            }

            return true;
        }

        // insert or update journey
        ContentProviderOperation.Builder builder;
        if (TextUtils.isEmpty(journey.client_id)) {
            builder =
                    ContentProviderOperation.newInsert(JourneyContract.addCallerIsSyncAdapterParameter(JourneyContract.Journeys.CONTENT_URI));
            // journey_id is set only on insert; an update keeps the stored value.
            builder.withValue("journey_id", journey.id);
        } else {
            journey_uri = JourneyContract.Journeys.buildJourneyUri(journey.client_id);
            builder =
                    ContentProviderOperation.newUpdate(JourneyContract.addCallerIsSyncAdapterParameter(journey_uri));
        }

        builder.withValue("journey_title", DatabaseUtils.unescape(journey.title));
        builder.withValue("journey_permission", journey.permission);
        // owner and participants must be non-null; each one is also checked for a stored user row.
        builder.withValue("journey_owner", journey.owner.id);
        if (journey.points != null) builder.withValue("journey_points", new Gson().toJson(journey.points));

        addUserIfNotExists(resolver, journey.owner, userOperations);
        String [] participantIds = new String[journey.participants.length];
        for (int k = 0 ; k < participantIds.length ; k++) {
            User user = journey.participants[k];
            participantIds[k] = user.id;

            addUserIfNotExists(resolver, user, userOperations);
        }
        // Participants are stored as one keys string built from their ids in array order.
        builder.withValue("journey_participants", DatabaseUtils.buildKeysString(participantIds));
        builder.withValue("journey_num_days", journey.num_days);
        if (!TextUtils.isEmpty(journey.starting_time)) {
            builder.withValue("journey_starting_time", journey.starting_time);
        }

        // The end time is left out when PlanHelper cannot compute it, so an update keeps the
        // stored value.
        Date ending_date = PlanHelper.calculateEndingDay(journey);
        if (ending_date != null) builder.withValue("journey_ending_time",
                DateTimeUtils.sDateTimeFormat.format(ending_date));

        builder.withValue("sync_timestamp", System.currentTimeMillis());
        builder.withValue("synced", 1);

        // Queued, not applied: the journey row changes only when the caller applies the batch,
        // while the day and place writes in makeOperations happen before that.
        operations.add(builder.build());

        boolean success = false;
        try {
            // User inserts are applied now, separately from operations. A failure is printed and
            // reported through the return value, and it does not stop the queued journey write.
            resolver.applyBatch("com.lantalix.provider", userOperations);
            success = true;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Queues an insert when the user's URI returns no rows; the check sees stored rows only, not
     * inserts already queued in operations.
     */
    private static void addUserIfNotExists(ContentResolver resolver, User user,
                                           ArrayList<ContentProviderOperation> operations) {
        Cursor userCursor = resolver.query(JourneyContract.Users.buildUserUri(user.id), null, null, null, null);
        try {
            if (userCursor.getCount() == 0) {
                ContentProviderOperation.Builder builder =
                        ContentProviderOperation.newInsert(JourneyContract.Users.CONTENT_URI);

                FriendsHandler.fillOperation(builder, user);

                operations.add(builder.build());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            userCursor.close();
        }
    }
}
