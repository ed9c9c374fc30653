/*
 * Pushes locally changed journey data to the server and records the results in the local content
 * provider. sync() handles the tables in a fixed order: journeys, then days, then photos, then
 * places. For each table it first uploads every row with synced=0 and collects the server replies
 * in a map keyed by local _id, then writes the server ids back and sets synced=1. Days are written
 * before places are read, because each place is sent with its day's server id, which is looked up
 * through the dayIdsTable cache. A row whose request fails is left out of its map, so it stays
 * unsynced and is sent again on a later run.
 */
package com.lantalix.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.lantalix.graph.Request;
import com.lantalix.graph.Session;
import com.lantalix.model.Journey;
import com.lantalix.model.JourneyDay;
import com.lantalix.model.JourneyPlace;
import com.lantalix.model.Photo;
import com.lantalix.provider.JourneyContract;
import com.lantalix.util.DatabaseUtils;
import com.lantalix.util.DateTimeUtils;
import com.lantalix.util.LogUtils;
import com.lantalix.util.PlanHelper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JourneySyncHelper {

    private static final String TAG = LogUtils.makeLogTag(JourneySyncHelper.class);
    private Context mContext;
    /**
     * Fetched once when the helper is built and used for the day, place and photo requests;
     * uploadToServer asks Request for a session again instead.
     */
    private Session mSession;
    /**
     * Its name is compared with each journey's owner to decide whether that journey's fields are
     * sent to the server.
     */
    private Account mAccount;

    /**
     * Caches day server ids by local day _id for the life of this helper; getDayServerId fills it
     * and nothing removes entries.
     */
    private HashMap<String, String> dayIdsTable = new HashMap<String, String>();

    /**
     * Package-private, so the helper can only be built from within com.lantalix.sync.
     */
    JourneySyncHelper(Context context, Account account) {
        mContext = context;
        mSession = Request.getSession(mContext);
        mAccount = account;
    }
    
    /**
     * Runs one full push and returns true when the journeys map or photoDataList has entries; rows
     * of the other tables do not change the result.
     */
    public boolean sync() {
        ContentResolver resolver = mContext.getContentResolver();
        // get unsynced data
        Cursor cursor = resolver.query(JourneyContract.Journeys.CONTENT_URI, null, "synced=0", null, null);
        
        LogUtils.LOGD(TAG, "Number of unsynced data: " + cursor.getCount());
        
        // maps from client id to the synced item
        Map<String, Journey> journeys = new HashMap<String, Journey>();
        Map<String, JourneyDay> days = new HashMap<String, JourneyDay>();
        Map<String, JourneyPlace> places = new HashMap <String, JourneyPlace>();
        Map<String, Photo> photos = new HashMap <String, Photo>();
        List<RawData> photoDataList = new ArrayList<RawData>();
        
        // Deleted journeys are skipped here, so they never enter the map and keep synced=0.
        while (cursor.moveToNext()) {
            // 1. retrieve local data, and send to server
            // 2. make sure that server and local have the map between local id and server id
            // 3. update local's journey id, and set sync to 1
            long sync_timestamp = cursor.getLong(cursor.getColumnIndex("sync_timestamp"));

            String journeyLocalId = cursor.getString(cursor.getColumnIndex("_id"));

            String journey_owner = cursor.getString(cursor.getColumnIndex("journey_owner"));
            boolean deleted = cursor.getInt(cursor.getColumnIndex("deleted")) != 0;
            
            if (!deleted) {
                Journey journey = null;
                // Only journeys owned by the account are uploaded. For other rows no request is
                // made and the stored server id is carried through, so the row is still marked
                // synced.
                if (journey_owner!= null && mAccount.name.equals(journey_owner)) { 
                    journey = uploadToServer(cursor);
                } else {
                    journey = new Journey();
                    String journey_id = cursor.getString(cursor.getColumnIndex("journey_id"));
                    journey.id = journey_id;
                }
                // A null from uploadToServer means the update failed; the row is logged and stays
                // unsynced.
                if (journey != null) {
                    journey.client_id = journeyLocalId;
                    journey.syncTimestamp = sync_timestamp;
                    LogUtils.LOGI(TAG, "Successfully updated id " + journeyLocalId);
                    journeys.put(journeyLocalId, journey);
                } else {
                    LogUtils.LOGE(TAG, "Couldn't update id " + journeyLocalId);
                }
            }
        }
        cursor.close();
        
        updateJourneysToDatabase(resolver, journeys);

        days.putAll(uploadDaysToServer(resolver));

        // Day server ids must be in the database before places are pushed, since getDayServerId
        // reads them from the day rows on a cache miss.
        updateDaysToDatabase(resolver, days);

        photos.putAll(uploadPhotosToServer(resolver));

        // Photos are written back before places are pushed; each place body lists the ids of its
        // photos, which PlanHelper.getPhotos looks up through the resolver.
        updatePhotosToDatabase(resolver, photos);
        
        places.putAll(uploadPlacesToServer(resolver));
        
        updatePlacesToDatabase(resolver, places);

        // Called only after every table has been written back.
        SyncHelper.requestUploadPhotos(mContext);

        return (journeys.size() > 0 || photoDataList.size() > 0);
    }

    /**
     * Sends the owner's journey fields as a JSON body to the stored server id and returns the
     * server's Journey; sync() treats a null return as a failed update.
     */
    private Journey uploadToServer(Cursor cursor) {
        String journeyServerId = cursor.getString(cursor.getColumnIndex("journey_id"));
        
        String title = cursor.getString(cursor.getColumnIndex("journey_title"));
        String participantsString = cursor.getString(cursor.getColumnIndex("journey_participants"));
        int permission = cursor.getInt(cursor.getColumnIndex("journey_permission"));
        // The participants column holds keys joined in one string; splitKeys turns it into the
        // array sent as the participants JSON list.
        String[] participants = DatabaseUtils.splitKeys(participantsString);
        
        // Any value other than exactly 1, such as 0 or 2, sends on_going as false.
        boolean on_going = cursor.getInt(cursor.getColumnIndex("journey_tracking"))==1;
        
        String starting_time = cursor.getString(cursor.getColumnIndex("journey_starting_time"));

        JSONObject body = new JSONObject();
        try {
            body.put("title", title);
            body.put("on_going", on_going);
            body.put("permission", permission);
            // Left out when null or empty, so the server then gets no starting_time key at all.
            if (!TextUtils.isEmpty(starting_time))
                body.put("starting_time", starting_time);
            JSONArray participantsArray = new JSONArray();
            for (String participant : participants) {
                participantsArray.put(participant);
            }
            body.put("participants", participantsArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        // Asks Request for a session again rather than using mSession.
        return Request.updateJourney(Request.getSession(mContext), journeyServerId, body);
    }
    
    /**
     * Pushes every unsynced day and keys the result by the JourneyDay's client_id, which
     * updateDaysToDatabase uses to build the row URI.
     */
    private Map<String, JourneyDay> uploadDaysToServer(ContentResolver resolver) {
        // update all unsynced days
        Map<String, JourneyDay> days = new HashMap<String, JourneyDay>();

        Cursor cursor = resolver.query(JourneyContract.JourneyDays.CONTENT_URI, null, 
                "synced=0", null, null);

        while (cursor.moveToNext()) {
            // 1. retrieve data, and upload to server
            // 2. make sure that server and local have the map between local id and server id
            long sync_timestamp = cursor.getLong(cursor.getColumnIndex("sync_timestamp"));
            
            // The journey id comes from the day row itself and is passed as the journey in each
            // day request.
            String journey_id = cursor.getString(cursor.getColumnIndex("journey_id"));

            JourneyDay day = new JourneyDay(cursor);

            String date = cursor.getString(cursor.getColumnIndex("day_date"));
            try {
                DateTimeUtils.sDateFormat.format(DateTimeUtils.sDateTimeFormat.parse(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            String description = cursor.getString(cursor.getColumnIndex("day_description"));

            cursor.getInt(cursor.getColumnIndex("day_timezone"));

            if (!day.deleted) {
                JSONObject body = new JSONObject();
                try {
                    body.put("desc", description);
                    body.put("order", day.order);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Only desc and order are sent; the reply's id and order replace the local ones,
                // so an order assigned by the server ends up in day_order.
                JourneyDay outDay = Request.addOrUpdateJourneyDay(mSession, journey_id, day.id, body);
                // A failed request gives no day, or one without an id: the row stays unsynced
                // and is retried on the next run, and the rest of the push goes on.
                if (outDay == null || TextUtils.isEmpty(outDay.id)) continue;
                day.id = outDay.id;
                day.order = outDay.order;
            } else {
                // deleted
                // delete from server
                if (!TextUtils.isEmpty(day.id))
                Request.deleteJourneyDay(mSession, journey_id, day.id);
            }
            
            if (day != null) {
                // Deleted days reach this point whatever the server delete returned, and without
                // any call when they have no id, so they are marked synced after a single attempt.
                day.syncTimestamp = sync_timestamp;
                days.put(day.client_id, day);
            }
        }
        cursor.close();

        return days;
    }
    
    /**
     * Pushes every unsynced place, deleted ones included, keyed by local _id. A place enters the
     * map only when its create, update or delete succeeded, or when it never reached the server.
     */
    private Map<String, JourneyPlace> uploadPlacesToServer(ContentResolver resolver) {
        // update all unsynced places
        Map<String, JourneyPlace> places = new HashMap <String, JourneyPlace>();

        // we need all the places, even the deleted ones; server needs that info
        Cursor cursor = resolver.query(JourneyContract.JourneyPlaces.CONTENT_URI, null, 
                "synced=0", null, null);

        while (cursor.moveToNext()) {
            JourneyPlace place = null;
            
            long sync_timestamp = cursor.getLong(cursor.getColumnIndex("sync_timestamp"));
            String clientId = cursor.getString(cursor.getColumnIndex("_id"));
            
            String journey_id = cursor.getString(cursor.getColumnIndex("journey_id"));

            // journey_place_id is the place's server id used in the request, while the separate
            // place_id column is sent inside the body.
            String place_id = cursor.getString(cursor.getColumnIndex("journey_place_id"));
            
            String dayClientId = cursor.getString(cursor.getColumnIndex("day_id"));
            // Looked up for every row, deleted ones too, although only the create or update
            // request uses it.
            String dayServerId = getDayServerId(resolver, dayClientId);
            // Here only a value of exactly 1 counts as deleted.
            boolean deleted = cursor.getInt(cursor.getColumnIndex("deleted")) == 1;
            
            String description = cursor.getString(cursor.getColumnIndex("place_description"));
            
            String travel_mode = cursor.getString(cursor.getColumnIndex("travel_mode"));
            
            String route = cursor.getString(cursor.getColumnIndex("route"));
            
            int arrival_time_hour = cursor.getInt(cursor.getColumnIndex("arrival_time_hour"));
            int arrival_time_minute = cursor.getInt(cursor.getColumnIndex("arrival_time_min"));
            int duration = cursor.getInt(cursor.getColumnIndex("duration"));
            double order = cursor.getDouble(cursor.getColumnIndex("place_order"));

            if (!deleted) {
                String photosString = cursor.getString(cursor.getColumnIndex("place_photos"));
                String[] photoIds = DatabaseUtils.splitKeys(photosString);
                Photo[] photos = PlanHelper.getPhotos(resolver, photoIds);
                
                JSONObject body = new JSONObject();
                try {
                    body.put("desc", description);
                    String place_id_str = cursor.getString(cursor.getColumnIndex("place_id"));
                    body.put("place_id", place_id_str);
                    JSONArray photosJson = new JSONArray();
                    for (Photo photo : photos) {
                        // A photo id with no local row gives a null entry; it is left out.
                        if (photo == null) continue;
                        JSONObject photoBody = new JSONObject();
                        photoBody.put("id", photo.id);
                        photosJson.put(photoBody);
                    }
                    body.put("photos", photosJson);
                    
                    // Mode and route go together under directions, and arrival hour, minute and
                    // duration go under time_frame, all copied from the row as read.
                    JSONObject directionsJson = new JSONObject();
                    directionsJson.put("mode", travel_mode);
                    directionsJson.put("route", route);
                    body.put("directions", directionsJson);
                    
                    JSONObject time_frameJson = new JSONObject();
                    time_frameJson.put("arrival_hour", arrival_time_hour);
                    time_frameJson.put("arrival_minute", arrival_time_minute);
                    time_frameJson.put("duration", duration);
                    body.put("time_frame", time_frameJson);
                    
                    body.put("order", order);
                    
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A null result keeps place null, so the row stays out of the map and unsynced.
                place = Request.createOrUpdateJourneyPlace(mSession, journey_id, dayServerId, place_id, body);
            } else {
                // deleted
                // delete from server
                if (!TextUtils.isEmpty(place_id)) {
                    // A false result leaves place null, so the delete is tried again on the next
                    // run.
                    boolean deletedOnServer = Request.deleteJourneyPlace(mSession, journey_id, place_id);
                    if (deletedOnServer) {
                        // A new, empty JourneyPlace marks the row as handled;
                        // updatePlacesToDatabase writes this object's id and order, not the row's,
                        // together with deleted=true.
                        place = new JourneyPlace();
                        place.deleted = true;
                    }
                } else {
                    // newly added but deleted while not synced to server yet
                    place = new JourneyPlace();
                    // No server call is needed when the place never got a server id.
                    place.deleted = true;
                }
            }

            if (place != null) {
                // Kept for the guarded synced=1 update in updatePlacesToDatabase.
                place.syncTimestamp = sync_timestamp;
                places.put(clientId, place);
            }
        }
        cursor.close();

        return places;
    }

    /**
     * Returns the day's server id for a local day _id, first from dayIdsTable and otherwise from
     * that day row's day_id column, caching what it reads; returns null when no row matches. An
     * empty cached value counts as a miss: a day cached with "" is read from the database again.
     */
    private String getDayServerId(ContentResolver resolver, String dayClientId) {
        String res = dayIdsTable.get(dayClientId);
        
        if (TextUtils.isEmpty(res)) {
            // find from database
            Cursor dayIdCursor = resolver.query(JourneyContract.JourneyDays.CONTENT_URI, 
                    new String[]{"day_id"}, "_id=?", 
                    new String[] {dayClientId}, null);
            try {
                if (dayIdCursor.moveToFirst()) {              
                    res = dayIdCursor.getString(dayIdCursor.getColumnIndex("day_id"));
                    dayIdsTable.put(dayClientId, res);
                }
            }catch (Exception e) {
                e.printStackTrace();
            }finally{
                // Closed in finally so the cursor is released even if reading the column throws.
                dayIdCursor.close();
            }
        }
        
        return res;
    }

    /**
     * A photo whose request fails is left out, so its row stays unsynced and is retried. Deleted
     * photos with a server id are deleted there first, then go into the map and are marked synced.
     */
    private Map<String, Photo> uploadPhotosToServer(ContentResolver resolver) {
        // update all unsynced photos
        Map<String, Photo> photos = new HashMap <String, Photo>();
        ArrayList<Photo> deletedPhotos = new ArrayList<Photo>();
        
        Cursor cursor = resolver.query(JourneyContract.Photos.CONTENT_URI, null, 
                "synced=0", null, null);

        while (cursor.moveToNext()) {           
            long sync_timestamp = cursor.getLong(cursor.getColumnIndex("sync_timestamp"));
           
            // parent_id from the row is passed as the owning id in each photo request.
            Photo photo = new Photo(cursor);
            photo.syncTimestamp = sync_timestamp;
            
            if (!photo.deleted) {
                Photo photoReturn = Request.createOrUpdatePhoto(mSession, photo.parent_id, photo);
                if (photoReturn == null)
                    continue;
                // The server's Photo replaces the local one, so client_id and the timestamp are
                // copied onto it to keep the map key and the synced guard.
                photoReturn.client_id = photo.client_id;
                photoReturn.syncTimestamp = sync_timestamp;
                photo = photoReturn;
            } else {
                // A deleted photo with no server id skips the request and goes straight into the
                // map, to be marked synced.
                if (!TextUtils.isEmpty(photo.id)) {
                    // A failed delete request leaves the row unsynced, to be sent again.
                    if (!Request.deletePhotos(mSession, photo.parent_id, new Photo[] { photo }))
                        continue;
                    deletedPhotos.add(photo);
                }
            }
            
            if (photo != null) {
                photos.put(photo.client_id, photo);
            }
        }
        cursor.close();
        
        for (Photo photo:deletedPhotos) {
            photos.put(photo.client_id, photo);
        }

        return photos;
    }
    
    /**
     * Writes each journey's server id, then sets synced=1 only where sync_timestamp still equals
     * the value read before upload. For example, a row read with timestamp 1000 that now holds
     * 1005 matches nothing in the second update, keeps synced=0 and is pushed again, although its
     * journey_id was already written.
     */
    private void updateJourneysToDatabase(ContentResolver resolver, 
            Map<String, Journey> journeys) {
        for (Map.Entry<String, Journey> journeyEntry:journeys.entrySet()) {
            Journey journey = journeyEntry.getValue();
            if (journey == null)
                continue;
            Uri uri = DatabaseUtils.addNotifyParameter(JourneyContract.Journeys.buildJourneyUri(journeyEntry.getKey()), false);

            ContentValues val = new ContentValues();
            val.put("journey_id", journey.id);
            resolver.update(uri, val, null, null);
            // Cleared so the second update sets only synced and does not write journey_id again.
            val.clear();

            val.put("synced", 1);
            resolver.update(uri, val, "sync_timestamp=?", 
                    new String[]{Long.toString(journeyEntry.getValue().syncTimestamp)});
        }
    }
    
    /**
     * Works in two passes: every day's id and order are written first, and only then are the
     * synced flags set, each guarded by its sync_timestamp as for journeys.
     */
    private void updateDaysToDatabase(ContentResolver resolver, 
            Map<String, JourneyDay> days) {       
        // assign the new id to day 
        for (Map.Entry<String, JourneyDay> dayEntry:days.entrySet()) {
            JourneyDay day = dayEntry.getValue();
            ContentValues val = new ContentValues();
            if (day != null) {
                // For deleted days no reply replaced these, so the values read from the row are
                // written back unchanged.
                val.put("day_id", day.id);
                val.put("day_order", day.order);
                Uri uri = DatabaseUtils.addNotifyParameter(JourneyContract.JourneyDays.buildJourneyDays(dayEntry.getKey()), false);
                resolver.update(uri, val, null, null);
            }
        }
        
        for (Map.Entry<String, JourneyDay> dayEntry:days.entrySet()) {           
            ContentValues val = new ContentValues();
            if (dayEntry.getValue() == null)
                continue;
            val.put("synced", 1);
            Uri uri = DatabaseUtils.addNotifyParameter(JourneyContract.JourneyDays.buildJourneyDays(dayEntry.getKey()), false);
            resolver.update(uri, val, "sync_timestamp=?", 
                    new String[] {Long.toString(dayEntry.getValue().syncTimestamp)});
        }
    }
    
    /**
     * Writes the server id, order and deleted flag for each place, then sets synced=1 guarded by
     * sync_timestamp; deleted rows are kept, not removed.
     */
    private void updatePlacesToDatabase(ContentResolver resolver, Map<String, JourneyPlace> places) {   
        for (Map.Entry<String, JourneyPlace> placeEntry:places.entrySet()) {
            JourneyPlace place = placeEntry.getValue();
            if (place == null)
                continue;
            ContentValues val = new ContentValues();
            val.put("journey_place_id", place.id);          
            val.put("place_order", place.order);
            // Every place whose entry came from a deleted row gets deleted stored as true here.
            val.put("deleted", place.deleted);
            
            Uri uri = DatabaseUtils.addNotifyParameter(JourneyContract.JourneyPlaces.buildJourneyPlaceUri(placeEntry.getKey()), false);
            resolver.update(uri, val, null, null);
            val.clear();
            
            val.put("synced", 1);
            resolver.update(uri, val, "sync_timestamp=?", 
                    new String[] {Long.toString(placeEntry.getValue().syncTimestamp)});
        }
    }

    /**
     * Writes each photo's server id, then sets synced=1 where sync_timestamp still matches the
     * value read before upload.
     */
    private void updatePhotosToDatabase(ContentResolver resolver, Map<String, Photo> photos) {
        for (Map.Entry<String, Photo> photoEntry:photos.entrySet()) {
            ContentValues val = new ContentValues();         
            // The map holds no nulls; failed requests never reach it.
            if (photoEntry.getValue() != null) {
                val.put("photo_id", photoEntry.getValue().id);
            }
            
            Uri uri = DatabaseUtils.addNotifyParameter(JourneyContract.Photos.buildPhotoUri(photoEntry.getKey()), false);
            resolver.update(uri, val, null, null);
            val.clear();
            
            val.put("synced", 1);
            resolver.update(uri, val, "sync_timestamp=?",
                    new String[]{Long.toString(photoEntry.getValue().syncTimestamp)});
        }
    }
}
