/*
 * Holds journey-plan storage helpers. They insert new photos for a journey in one batch, compute a
 * journey's end day from its start and length, and load photos by id in the requested order. Each
 * helper works synchronously against the content provider on the caller's thread. The nested
 * interfaces declare single-method callbacks for journeys, cursors, update counts and URIs.
 */
package com.lantalix.util;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.lantalix.model.Journey;
import com.lantalix.model.Photo;
import com.lantalix.provider.JourneyContract;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class PlanHelper {

    public interface PlanCallback {
        void onCompleted(Journey journey);
    }

    public interface OnDataQueryCompleteCallback {
        void onQueryComplete(int token, Object cookie, Cursor cursor);
    }

    public interface OnDataUpdatedCallback {
        void onUpdateComplete(int token, Object cookie, int nUpdated);
    }

    public interface UriCallback {
        void onCompleted(Uri uri);
    }

    /**
     * Inserts every photo in one batch, tagged with the journey id and the synced flag, then
     * writes each new row id back into client_id. applyBatch returns results in operation order,
     * so results[i] matches newPhotos[i]. On a provider error nothing is written back.
     */
    public static void saveNewPhotos(ContentResolver resolver, Journey journey,
                                     Photo[] newPhotos, boolean synced) {
        if (newPhotos.length == 0)
            return;

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        for (Photo photo : newPhotos) {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(JourneyContract.Photos.CONTENT_URI);
            builder.withValues(photo.toValues(journey.id));
            builder.withValue("synced", synced ? 1 : 0);
            ops.add(builder.build());
        }

        try {
            ContentProviderResult[] results = resolver.applyBatch("com.lantalix.provider", ops);
            for (int i = 0; i < results.length; i++) {
                newPhotos[i].client_id = JourneyContract.Photos.getPhotoId(results[i].uri);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the start of the day num_days after the start, at 00:00:00; a start at 14:30 with
     * num_days 3 gives 00:00 three days later. startingTime takes priority over the starting_time
     * string. If that string fails to parse, the calendar keeps the current time, so the result is
     * counted from now.
     */
    public static Date calculateEndingDay(Journey journey) {
        if (journey.startingTime == null && TextUtils.isEmpty(journey.starting_time))
            return null;

        Calendar c = Calendar.getInstance();
        if (journey.startingTime != null)
            c.setTime(journey.startingTime);
        else {
            try {
                c.setTime(DateTimeUtils.sDateTimeFormat.parse(journey.starting_time));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        c.add(Calendar.DAY_OF_MONTH, journey.num_days);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);

        return c.getTime();
    }

    /**
     * Returns an array with the same length and order as photosClientIds. Rows are keyed by each
     * Photo's client_id and looked up by the requested id, so an id with no row leaves null in its
     * slot and a repeated id repeats the same object. A null input gives an empty array.
     */
    public static Photo[] getPhotos(ContentResolver resolver, String[] photosClientIds) {
        HashMap<String, Photo> photos = new HashMap<>();
        ArrayList<Photo> sortedList = new ArrayList<>();

        if (photosClientIds != null && photosClientIds.length > 0) {
            Cursor cursor = resolver.query(JourneyContract.Photos.CONTENT_URI, null,
                    "_id IN (" + makePlaceholders(photosClientIds.length) + ")",
                    photosClientIds, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        Photo photo = new Photo(cursor);
                        photos.put(photo.client_id, photo);
                    }
                } catch (Exception e) {
                } finally {
                    cursor.close();
                }
            }
        }

        if (photosClientIds != null) {
            for (String photoId : photosClientIds) {
                Photo photo = photos.get(photoId);
                sortedList.add(photo);
            }
        }

        return sortedList.toArray(new Photo[0]);
    }

    /**
     * Produces count comma-separated ? markers for the IN clause; 2 gives ?,?.
     */
    private static String makePlaceholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0)
                sb.append(',');
            sb.append('?');
        }
        return sb.toString();
    }
}
