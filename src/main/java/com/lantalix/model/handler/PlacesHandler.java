/*
 * Parses places from JSON and turns them into provider operations on the Places table. It also
 * offers static helpers, used by JourneysHandler, that map a place to column values and test
 * whether a place is stored. process fills mData, then makeContentProviderOperations queues one
 * insert or update per place into the caller's batch, choosing between them by a live existence
 * query.
 */
package com.lantalix.model.handler;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.Gson;
import com.lantalix.model.Place;
import com.lantalix.provider.JourneyContract;
import com.lantalix.util.DatabaseUtils;

import java.util.ArrayList;

public class PlacesHandler extends JSONHandler {
    /**
     * Added to by each process call and never cleared here.
     */
    private ArrayList<Place> mData = new ArrayList<>();

    public PlacesHandler(Context context) {
        super(context);
    }

    @Override
    public void makeContentProviderOperations(ArrayList<ContentProviderOperation> batch) {
        Uri places_uri = JourneyContract.addCallerIsSyncAdapterParameter(JourneyContract.Places.CONTENT_URI);
        ContentResolver resolver = mContext.getContentResolver();
        for (Place place : mData) {
            ContentProviderOperation.Builder builder;
            // New places are inserted with all columns and marked saved. Existing ones only get
            // place_saved from is_saved plus synced, so their other columns are not refreshed.
            // Existence is read from the store while the batch is built, so an id listed twice
            // becomes two inserts.
            if (!PlacesHandler.existsPlace(resolver, place.id)) {
                builder = ContentProviderOperation.newInsert(places_uri);
                builder.withValues(PlacesHandler.getContentValues(place));
                builder.withValue("synced", 1);
                builder.withValue("place_saved", 1);
            } else {
                builder = ContentProviderOperation.newUpdate(JourneyContract.addCallerIsSyncAdapterParameter(JourneyContract.Places.buildPlaceUri(place.id)));
                builder.withValue("place_saved", place.is_saved ? 1 : 0);
                builder.withValue("synced", 1);
            }

            batch.add(builder.build());
        }
    }

    @Override
    public void process(String json) {
        Place[] places = new Gson().fromJson(json, Place[].class);
        for (Place place : places) {
            mData.add(place);
        }
    }

    /**
     * place.loc must be non-null. Types are joined into one keys string and extras are serialized
     * as JSON, and callers add the synced and place_saved flags themselves.
     */
    public static ContentValues getContentValues(Place place) {
        ContentValues values = new ContentValues();
        values.put("place_id", place.id);
        values.put("place_gmap_place_id", place.gmap_place_id);
        values.put("place_name", place.name);
        values.put("place_types", DatabaseUtils.buildKeysString(place.types));
        values.put("place_rating", place.rating);
        values.put("place_loc_lat", place.loc.lat);
        values.put("place_loc_lng", place.loc.lng);
        values.put("place_country_code", place.country_code);
        values.put("place_formatted_address", place.formatted_address);
        values.put("place_phone", place.phone);
        values.put("place_url", place.url);
        values.put("place_postal_code", place.postal_code);
        values.put("place_extras", new Gson().toJson(place.extras));

        return values;
    }

    /**
     * Returns true only when the place URI yields at least one row; a null cursor or any query
     * failure counts as not existing.
     */
    public static boolean existsPlace(ContentResolver resolver, String place_id) {
        boolean exists = false;
        Cursor c = null;
        try {
            c = resolver.query(JourneyContract.Places.buildPlaceUri(place_id), null, null, null, null);
            if (c != null && c.getCount() > 0) exists = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) c.close();
        }
        return exists;
    }

    /**
     * Unlike makeContentProviderOperations, it uses URIs without the sync-adapter parameter,
     * writes all values on update too and sets no synced flag.
     */
    public static ContentProviderOperation convertToOperation(ContentResolver resolver, Place place) {
        ContentProviderOperation.Builder builder;
        if (PlacesHandler.existsPlace(resolver, place.id)) {
            builder = ContentProviderOperation.newUpdate(JourneyContract.Places.buildPlaceUri(place.id));
        } else {
            builder = ContentProviderOperation.newInsert(JourneyContract.Places.CONTENT_URI);
        }
        builder.withValues(PlacesHandler.getContentValues(place));

        return builder.build();
    }
}
