/*
 * Runs journey sync work on an IntentService worker thread, picking one of three jobs from the
 * intent action. Before any job it drops the intent if the account in EXTRA_ACCOUNT is no longer
 * the active account. Pulls call the remote Request API, feed the result to a JourneysHandler, and
 * apply the resulting operations as content provider batches. The full pull walks the server's
 * result pages through a cursor and only then advances the stored last-update time; pushes are
 * delegated to JourneySyncHelper. Failures in each job are logged and swallowed, so the service
 * never rethrows them.
 */
package com.lantalix.sync;

import android.accounts.Account;
import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.lantalix.graph.Request;
import com.lantalix.model.Journey;
import com.lantalix.model.SyncJourneyResult;
import com.lantalix.model.SyncJourneysResult;
import com.lantalix.model.handler.JourneysHandler;
import com.lantalix.provider.JourneyContract;
import com.lantalix.util.AccountUtils;
import com.lantalix.util.LogUtils;

import java.util.ArrayList;

import static com.lantalix.util.LogUtils.LOGD;
import static com.lantalix.util.LogUtils.LOGE;

/**
 * A helper service for sync journey.
 */
public class SyncJourneysService extends IntentService {
    private static final String TAG = LogUtils.makeLogTag(SyncJourneysService.class);

    public static final String ACTION_PULL_JOURNEYS_DATA = "com.lantalix.action.ACTION_PULL_JOURNEYS";
    public static final String ACTION_PULL_JOURNEY_DATA = "com.lantalix.action.ACTION_PULL_JOURNEY";
    public static final String ACTION_PUSH_JOURNEYS_DATA = "com.lantalix.action.ACTION_PUSH_JOURNEYS";
    public static final String EXTRA_ACCOUNT = "extra_account";
    public static final String EXTRA_JOURNEY_ID = "extra_journey_id";

    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public SyncJourneysService() {
        super(SyncJourneysService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        String action = intent.getAction();
        LOGD(TAG, "onHandleIntent action=" + action);

        Account account = intent.getParcelableExtra(EXTRA_ACCOUNT);
        Account activeAccount = AccountUtils.getActiveAccount(context);
        // Stale requests queued for a previous account end here, as do requests arriving while no
        // account is active; unknown actions fall through with no work.
        if (activeAccount == null || !activeAccount.name.equals(account.name)) {
            LOGD(TAG, "account changed");
            return;
        }
        if (ACTION_PULL_JOURNEYS_DATA.equals(action)) {
            pullJourneys();
        } else if (ACTION_PUSH_JOURNEYS_DATA.equals(action)) {
            pushJourneyData(account);
        } else if(ACTION_PULL_JOURNEY_DATA.equals(action)) {
            String journey_id = intent.getStringExtra(EXTRA_JOURNEY_ID);
            pullJourney(journey_id);
        }
    }

    private void pullJourney(String journey_id) {
        ContentResolver cr = getApplicationContext().getContentResolver();
        // Looks up the local row for this server journey id to learn how far it was already
        // synced.
        Cursor query = cr.query(JourneyContract.Journeys.CONTENT_URI, null, "journey_id=?", new String[]{journey_id}, null );
        if(query == null) return;
        try {
            // Stays 0 when the journey is not yet stored locally, so the request asks for changes
            // since 0.
            double last_updated_time = 0;
            if(query.moveToNext()) {
                last_updated_time = query.getDouble(query.getColumnIndex("last_updated_time"));
            }
            LOGD(TAG, "Sync timestamp since " + last_updated_time);
            SyncJourneyResult result = Request.syncJourney(Request.getSession(getApplicationContext()), journey_id, last_updated_time);
            JourneysHandler handler = new JourneysHandler(getApplicationContext());
            Journey[] journeys = { result.journey };
            handler.appendJourneys(journeys);
            ArrayList<ContentProviderOperation> allOps = new ArrayList<ContentProviderOperation>();
            handler.makeContentProviderOperations(allOps);
            cr.applyBatch("com.lantalix.provider", allOps);
            // For a journey that came back without client_id, the local _id is read back after the
            // batch has inserted the row, because buildJourneyUri needs that id to address the
            // row.
            if(TextUtils.isEmpty(result.journey.client_id)) {
                Cursor cjQuery = cr.query(JourneyContract.Journeys.CONTENT_URI, null, "journey_id=?", new String[] { result.journey.id }, null);
                if(cjQuery.moveToFirst()) {
                    result.journey.client_id = cjQuery.getString(cjQuery.getColumnIndex("_id"));
                }
                cjQuery.close();
            }
            ContentValues cv = new ContentValues();
            cv.put("last_updated_time", result.last_updated_time);
            // Saves the server's last_updated_time on the local row so the next pullJourney for
            // this journey starts from it.
            cr.update(JourneyContract.Journeys.buildJourneyUri(result.journey.client_id), cv, null, null);
            // Runs only after the journey row and its timestamp are written.
            handler.fetchPlacesData();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            query.close();
        }
    }

    private void pullJourneys() {
        Context context = getApplicationContext();
        // The window runs from the stored last pull time to now; "to" is captured once so every
        // page uses the same window.
        long since = AccountUtils.getLastUpdateTime(context, "pref_journeys_last_update_time");
        long to = System.currentTimeMillis();
        LOGD(TAG, "pullJourneys since=" + since + " to=" + to);

        try {
            syncJourneys(context, since, to, null);
            // Only reached when every page was applied, so a failed pull leaves the old start time
            // and the same window is fetched again next time.
            AccountUtils.setLastUpdateTime(context, "pref_journeys_last_update_time", to);
            // Now we will notify the Content Resolver that there are changes
            ContentResolver contentResolver = context.getContentResolver();
            LOGD(TAG, "Notifying changes on top-level paths on Content Resolver.");
            contentResolver.notifyChange(JourneyContract.Journeys.CONTENT_URI, null);
        } catch (Throwable e) {
            e.printStackTrace();
            LOGE(TAG, "Error pull data.");
        }
    }

    /**
     * Fetches one page, applies it as its own batch, then recurses with the returned cursor until
     * the server returns an empty one. For example, a first call with null cursor returning "c1"
     * leads to a second call with "c1"; if that returns an empty cursor, recursion stops. Pages
     * already applied stay committed if a later page throws.
     */
    private void syncJourneys(Context context, long since, long to, String cursor) throws Throwable {
        SyncJourneysResult result = Request.syncJourneys(Request.getSession(context), since, to, cursor);
        JourneysHandler handler = new JourneysHandler(context);
        handler.appendJourneys(result.results);
        ArrayList<ContentProviderOperation> allOps = new ArrayList<ContentProviderOperation>();
        handler.makeContentProviderOperations(allOps);
        LOGD(TAG, "Applying " + allOps.size() + " content provider operations.");
        int opCount = allOps.size();
        if (opCount > 0) {
            context.getContentResolver().applyBatch("com.lantalix.provider",
                    allOps);
        }
        LOGD(TAG, "Successfully applied " + opCount + " content provider operations.");
        if(TextUtils.isEmpty(result.cursor)) return;
        syncJourneys(context, since, to, result.cursor);
    }

    /**
     * Notifies observers on the journeys URI only after JourneySyncHelper.sync returns without
     * throwing.
     */
    private void pushJourneyData(Account account) {
        Context context = getApplicationContext();
        try {
            JourneySyncHelper journeySyncHelper = new JourneySyncHelper(context, account);
            journeySyncHelper.sync();
            // Now we will notify the Content Resolver that there are changes
            ContentResolver contentResolver = context.getContentResolver();
            LOGD(TAG, "Notifying changes on top-level paths on Content Resolver.");
            contentResolver.notifyChange(JourneyContract.Journeys.CONTENT_URI, null);
        } catch (Throwable e) {
            e.printStackTrace();
            LOGE(TAG, "Error push data.");
        }
    }
}
