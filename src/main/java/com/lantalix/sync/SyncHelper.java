/*
 * Turns UI requests into service starts. The three journey requests go through startSync, which
 * builds an explicit intent for SyncJourneysService. That intent carries an action, the active
 * account and, for a single journey, its id. Photo uploads start UploadPhotoService directly, with
 * no account check and no extras.
 */
package com.lantalix.sync;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

import com.lantalix.service.UploadPhotoService;
import com.lantalix.util.AccountUtils;

/**
 * Starts the sync services. Pull and push requests carry the active account, which
 * SyncJourneysService checks before doing the work; without a signed-in account nothing starts.
 */
public class SyncHelper {

    public static void requestPushJourneysData(Context context) {
        startSync(context, SyncJourneysService.ACTION_PUSH_JOURNEYS_DATA, null);
    }

    public static void requestPullJourneysData(Context context) {
        startSync(context, SyncJourneysService.ACTION_PULL_JOURNEYS_DATA, null);
    }

    public static void requestPullJourneyData(Context context, String journeyId) {
        startSync(context, SyncJourneysService.ACTION_PULL_JOURNEY_DATA, journeyId);
    }

    public static void requestUploadPhotos(Context context) {
        context.startService(new Intent(context, UploadPhotoService.class));
    }

    private static void startSync(Context context, String action, String journeyId) {
        // A null context or no active account makes the request a silent no-op, and the caller is
        // not told.
        if (context == null) return;
        Account account = AccountUtils.getActiveAccount(context);
        if (account == null) return;
        Intent intent = new Intent(context, SyncJourneysService.class);
        intent.setAction(action);
        intent.putExtra(SyncJourneysService.EXTRA_ACCOUNT, account);
        // Only the single-journey pull passes an id, so the other actions carry no
        // EXTRA_JOURNEY_ID at all.
        if (journeyId != null) {
            intent.putExtra(SyncJourneysService.EXTRA_JOURNEY_ID, journeyId);
        }
        context.startService(intent);
    }
}
