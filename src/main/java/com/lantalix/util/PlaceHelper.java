/*
 * Reads and writes place rows through the app's content provider and bridges Google Places lookups
 * into that store. getGooglePlaceDetailAsync resolves a Google place id, wraps the first result in
 * the app's own Place model and passes it to addPlaceAsync. addPlaceAsync registers the place with
 * the server, writes the server's answer into the provider as one batch operation and then calls
 * back. When the device is offline, addPlaceAsync first looks for a matching local row so it can
 * finish without the server. The remaining methods query or flag rows by client id, some on the
 * calling thread and some through AsyncQueryHandler.
 */
package com.lantalix.util;

import android.content.AsyncQueryHandler;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.lantalix.graph.Request;
import com.lantalix.graph.Response;
import com.lantalix.model.LantalixDataResult;
import com.lantalix.model.handler.PlacesHandler;
import com.lantalix.provider.JourneyContract;

import java.util.ArrayList;

public class PlaceHelper {

    /**
     * Receives the app's Place model, not the Google Places type that shares its simple name.
     */
    public interface PlaceCallback {
        void onCompleted(com.lantalix.model.Place place);
    }

    private static final String TAG = LogUtils.makeLogTag(PlaceHelper.class);

    private final Context mContext;

    public PlaceHelper(Context context) {
        mContext = context;
    }

    /**
     * Sets place_saved to 1 or 0 without waiting for the result. The anonymous AsyncQueryHandler
     * overrides nothing, so completion is not reported, and the creating thread needs a Looper
     * because the handler is bound to it.
     */
    public void savePlace(String clientId, boolean save) {
        AsyncQueryHandler asyncQueryHandler = new AsyncQueryHandler(mContext.getContentResolver()) {
        };

        ContentValues values = new ContentValues();
        values.put("place_saved", save ? 1 : 0);
        asyncQueryHandler.startUpdate(-1, null,
                JourneyContract.Places.buildPlaceUri(clientId), values, null, null);
    }

    /**
     * Returns true only when the row for clientId exists and has place_saved equal to 1. An empty
     * id or a null cursor gives false, and the query runs on the calling thread.
     */
    public boolean isSaved(String clientId) {
        if (TextUtils.isEmpty(clientId))
            return false;

        Cursor cursor = mContext.getContentResolver().query(JourneyContract.Places.buildPlaceUri(clientId), null,
                "place_saved=1",
                null, null);
        boolean saved = cursor != null && cursor.getCount() > 0;
        if (cursor != null)
            cursor.close();

        return saved;
    }

    public void getGooglePlaceDetailAsync(GoogleApiClient client, final String placeId,
                                          final PlaceCallback callback) {
        Places.GeoDataApi.getPlaceById(client, placeId).setResultCallback(new ResultCallback<PlaceBuffer>() {
            @Override
            public void onResult(PlaceBuffer places) {
                // On a failed status or an empty buffer the error is logged and the buffer
                // released, and the flow ends here without calling back.
                if (!places.getStatus().isSuccess() || places.getCount() == 0) {
                    LogUtils.LOGE(TAG,
                            "Place query did not complete. Error: " + places.getStatus().toString()
                            + " placeId=" + placeId);
                    places.release();
                } else {
                    LogUtils.LOGD(TAG, "Place details count=" + places.getCount() + " placeId=" + placeId);
                    // Get the Place object from the buffer.
                    Place place = places.get(0);
                    LogUtils.LOGD(TAG, "Place details received: " + place.getName() + " address="
                               + place.getAddress() + " locale=" + place.getLocale().getDisplayName());
                    // Log bounds.
                    LogUtils.LOGD(TAG, "bounds=" + place.getViewport());
                    // The first Google result is converted into the app model before anything is
                    // stored, so the provider and the server only ever see the app's own type.
                    final com.lantalix.model.Place p = new com.lantalix.model.Place(place);
                    addPlaceAsync(p, new PlaceCallback() {
                        @Override
                        public void onCompleted(com.lantalix.model.Place place) {
                            callback.onCompleted(place);
                        }
                    });

                    // PlaceBuffer data must be freed with release(), and each branch does so once
                    // it has finished reading from it.
                    places.release();
                }
            }
        });

        // The request is only queued at this point. The result arrives later in onResult, so this
        // message is normally logged before any place details.
        Log.i(TAG, "Called getPlaceById to get Place details for " + placeId);
    }

    /**
     * With a network connection the server is always asked. Offline, a local row with the same
     * gmap_place_id is reused only when its extras is set and its name matches; otherwise the
     * server call is still attempted.
     */
    public void addPlaceAsync(final com.lantalix.model.Place place, final PlaceCallback callback) {
        final ContentResolver resolver = mContext.getContentResolver();

        if (!ContextUtils.INSTANCE.isNetworkAvailable(mContext)) {
            // find if already have it locally.
            Cursor cursor = resolver.query(JourneyContract.Places.CONTENT_URI,
                    null, "place_gmap_place_id=?",
                    new String[]{place.gmap_place_id}, null);
            com.lantalix.model.Place existed = null;
            if (cursor != null) {
                try {
                    if (cursor.moveToNext()) {
                        existed = com.lantalix.model.Place.fromCursor(cursor);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    cursor.close();
                }

                // A differing name is treated as a locale mismatch. The row is logged and skipped
                // so the server can supply the matching version.
                if (existed != null) {
                    if (existed.extras != null && existed.name.equals(place.name)) {
                        // job done here
                        existed.name = place.name;
                        existed.formatted_address = place.formatted_address;
                        if (callback != null)
                            callback.onCompleted(existed);
                        return;
                    }
                    LogUtils.LOGD(TAG, "locale doesn't match, name1=" + existed.name + " name2=" + place.name);
                }
            }
        }
        
        // The server's returned place, not the input place, is what gets stored and passed to the
        // callback.
        Request.addGooglePlaceAsync(Request.getSession(mContext), place,
                new Request.LantalixCallback<com.lantalix.model.Place>() {
            @Override
            public void onCompleted(final com.lantalix.model.Place place, Response response) {
                LogUtils.LOGD(TAG, "update place info name=" + place.name);
                ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                // The single operation from PlacesHandler is applied as a batch. The callback
                // fires only when applyBatch succeeds, and a provider exception is printed and
                // goes no further.
                ContentProviderOperation operation = PlacesHandler.convertToOperation(resolver, place);
                ops.add(operation);
                try {
                    resolver.applyBatch("com.lantalix.provider", ops);
                    if (callback != null)
                        callback.onCompleted(place);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(LantalixDataResult error) {

            }
        });
    }

    /**
     * Synchronous lookup by client id on the caller's thread. It returns null when the provider
     * gives no cursor, when no row matches, or when building the model throws.
     */
    public static com.lantalix.model.Place getPlace(ContentResolver resolver, String clientId) {
        com.lantalix.model.Place place = null;
        Cursor cursor = resolver.query(JourneyContract.Places.buildPlaceUri(clientId), null, null, null, null);
        if (cursor == null)
            return null;
        try {
            if (cursor.moveToNext())
                place = com.lantalix.model.Place.fromCursor(cursor);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }

        return place;
    }

    /**
     * Same lookup as getPlace, but queried on a worker thread. onQueryComplete runs on the thread
     * that created the handler, which must have a Looper, and passes null when nothing matched.
     */
    public void getPlaceAsync(String clientId, final PlaceCallback callback) {
        new AsyncQueryHandler(mContext.getContentResolver()) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                super.onQueryComplete(token, cookie, cursor);
                com.lantalix.model.Place place = null;
                if (cursor != null) {
                    if (cursor.moveToNext())
                        place = com.lantalix.model.Place.fromCursor(cursor);

                    cursor.close();
                }

                callback.onCompleted(place);
            }
        }.startQuery(-1, null, JourneyContract.Places.buildPlaceUri(clientId), null, null, null, null);
    }

    /**
     * Results come in cursor order, not in the order of clientIds, and ids with no row are simply
     * absent. An empty input returns an empty array without querying.
     */
    public static com.lantalix.model.Place[] getPlaces(Context context, String[] clientIds) {
        if (clientIds.length == 0)
            return new com.lantalix.model.Place[0];

        ArrayList<com.lantalix.model.Place> places = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(JourneyContract.Places.CONTENT_URI, null,
                "place_id in (" + makePlaceholders(clientIds.length) + ")",
                clientIds, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    places.add(com.lantalix.model.Place.fromCursor(cursor));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }

        return places.toArray(new com.lantalix.model.Place[0]);
    }

    /**
     * Builds one bind marker per id, so count 3 gives ?,?,? and the ids are bound as selection
     * arguments instead of being pasted into the SQL.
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
