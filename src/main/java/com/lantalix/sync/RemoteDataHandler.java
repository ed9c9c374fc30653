/*
 * Loads downloaded JSON bodies for places and friends into the app's content provider and records
 * when that data was last synced. applyData routes each body to the JSON handler registered for
 * its type, then asks each handler in a fixed key order for content provider operations and
 * applies them as one batch per key. After all batches succeed it notifies observers on every
 * top-level path and stores the timestamp. The remaining methods read, write and clear sync
 * timestamps in the default shared preferences, either one global value or one value per
 * caller-supplied key.
 */
package com.lantalix.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.lantalix.model.handler.FriendsHandler;
import com.lantalix.model.handler.JSONHandler;
import com.lantalix.model.handler.PlacesHandler;
import com.lantalix.provider.JourneyContract;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import static com.lantalix.util.LogUtils.LOGD;
import static com.lantalix.util.LogUtils.LOGE;
import static com.lantalix.util.LogUtils.makeLogTag;

/**
 * A helper class for processing remote journey data. It knows how to parse that data into
 * data provider storage.
 */
public class RemoteDataHandler {

    private static final String TAG = makeLogTag(RemoteDataHandler.class);

    /**
     * Values matched against RawData.type to pick a handler and used as keys in mHandlerForKey.
     */
    private static final String DATA_KEY_PLACES = "places";
    private static final String DATA_KEY_FRIENDS = "friends";

    // Shared preference key for the data timestamp
    private static final String SP_KEY_DATA_TIMESTAMP = "data_timestamp";
    /**
     * Prepended to a caller's key, so key "x" is stored under "data_timestamp_x" and never
     * collides with the global entry.
     */
    private static final String SP_KEY_DATA_TIMESTAMP_PREFIX = "data_timestamp_";

    // Default timestamp we'll use when we clear the data timestamp
    private static final String DEFAULT_TIMESTAMP = "Sat, 1 Jan 2000 00:00:00 UTC";

    private Context mContext = null;
    /**
     * Rebuilt at the start of every applyData call, so each run starts with fresh handlers and no
     * data left over from the previous run.
     */
    HashMap<String, JSONHandler> mHandlerForKey = new HashMap<String, JSONHandler>();

    /**
     * Places are written before friends; each key gets its own batch, so a failure on friends
     * leaves the places batch already committed.
     */
    private static final String[] DATA_KEYS_IN_ORDER = new String[] {
            DATA_KEY_PLACES,
            DATA_KEY_FRIENDS,
    };

    public RemoteDataHandler(Context context) {
        mContext = context;
    }

    /**
     * Handlers must be registered before the bodies are processed, because processDataBody skips
     * any body whose type has no handler.
     */
    public void applyData(RawData[] dataBodies, String timestamp, boolean logAnalytics) throws
            IOException {
        mHandlerForKey.put(DATA_KEY_PLACES, new PlacesHandler(mContext));
        mHandlerForKey.put(DATA_KEY_FRIENDS, new FriendsHandler(mContext));

        LOGD(TAG, "Processing " + dataBodies.length + " JSON objects.");
        for (int i = 0; i < dataBodies.length; i++) {
            LOGD(TAG, "Processing json object #" + (i + 1) + " of " + dataBodies.length);
            processDataBody(dataBodies[i]);
        }

        // let each handler build its operations, then apply them as one batch per key.
        for (String key : DATA_KEYS_IN_ORDER) {
            try {
                ArrayList<ContentProviderOperation> allOps =
                        new ArrayList<ContentProviderOperation>();
                LOGD(TAG, "Building content provider operations for: " + key);
                mHandlerForKey.get(key).makeContentProviderOperations(allOps);
                LOGD(TAG, "Content provider operations so far: " + allOps.size());

                LOGD(TAG, "Total content provider operations: " + allOps.size());
                LOGD(TAG, "Applying " + allOps.size() + " content provider operations.");
                int opCount = allOps.size();
                // An empty list skips the provider call entirely.
                if (opCount > 0) {
                    mContext.getContentResolver().applyBatch("com.lantalix.provider",
                            allOps);
                }
                LOGD(TAG, "Successfully applied " + opCount + " content provider operations.");
            } catch (RemoteException ex) {
                LOGE(TAG, "RemoteException while applying content provider operations.");
                throw new RuntimeException("Error executing content provider batch operation", ex);
            } catch (OperationApplicationException ex) {
                LOGE(TAG, "OperationApplicationException while applying content provider " +
                        "operations.");
                throw new RuntimeException("Error executing content provider batch operation", ex);
            }
        }

        // Observers are told only after every batch has been applied, so they reload once rather
        // than between the places and friends batches.
        LOGD(TAG, "Notifying changes on all top-level paths on Content Resolver.");
        ContentResolver resolver = mContext.getContentResolver();
        for (String path : JourneyContract.TOP_LEVEL_PATHS) {
            Uri uri = JourneyContract.BASE_CONTENT_URI.buildUpon().appendPath(path).build();
            resolver.notifyChange(uri, null);
        }

        // Stored last, so the timestamp only advances when the whole run completed without
        // throwing.
        setDataTimestamp(timestamp);
        LOGD(TAG, "Done applying conference data.");
    }


    /**
     * Bodies with an unknown type are silently ignored; several bodies of the same type are all
     * fed into the same handler before any operations are built.
     */
    private void processDataBody(RawData data)
            throws IOException {
        if (mHandlerForKey.containsKey(data.type)) {
            JSONHandler handler = mHandlerForKey.get(data.type);
            handler.process(data.data);
        }
    }

    /**
     * Returns DEFAULT_TIMESTAMP when nothing has been stored or after a reset.
     */
    public String getDataTimestamp() {
        return PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString(SP_KEY_DATA_TIMESTAMP, DEFAULT_TIMESTAMP);
    }

    public void setDataTimestamp(String timestamp) {
        LOGD(TAG, "Setting data timestamp to: " + timestamp);
        PreferenceManager.getDefaultSharedPreferences(mContext)
                .edit().putString(SP_KEY_DATA_TIMESTAMP, timestamp).commit();
    }

    /**
     * Resets the data timestamp to the default, invalidating the synced data.
     */
    public static void resetDataTimestamp(Context context) {
        LOGD(TAG, "Resetting data timestamp to default (to invalidate our synced data)");
        // Removing the entry, rather than writing a value, makes getDataTimestamp fall back to
        // DEFAULT_TIMESTAMP.
        PreferenceManager.getDefaultSharedPreferences(context)
                         .edit().remove(SP_KEY_DATA_TIMESTAMP).commit();
    }

    public static String getDataTimestamp(Context context, String data_timestamp_key) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(SP_KEY_DATA_TIMESTAMP_PREFIX + data_timestamp_key, DEFAULT_TIMESTAMP);
    }

    public static void setDataTimestamp(Context context, String data_timestamp_key,
                                        String timestamp) {
        LOGD(TAG, "Setting data timestamp to: " + timestamp);
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putString(SP_KEY_DATA_TIMESTAMP_PREFIX + data_timestamp_key, timestamp)
                .commit();
    }

    /**
     * Resets the data timestamp for the given key to the default, invalidating the synced data.
     */
    public static void resetDataTimestamp(Context context, String data_timestamp_key) {
        LOGD(TAG, "Resetting data timestamp to default (to invalidate our synced data)");
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().remove(SP_KEY_DATA_TIMESTAMP_PREFIX + data_timestamp_key).commit();
    }
}
