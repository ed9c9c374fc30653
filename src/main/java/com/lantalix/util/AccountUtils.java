package com.lantalix.util;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.lantalix.graph.Request;
import com.lantalix.model.User;

/**
 * The signed-in account, kept in the default SharedPreferences (no AccountManager, so no
 * authenticator is needed). The Account is named by the user's id, the value journey_owner
 * holds. One token is stored per account and serves every token type the callers ask for.
 */
public class AccountUtils {
    /**
     * Every Account needs a type, and all accounts here share this one.
     */
    private static final String ACCOUNT_TYPE = "com.lantalix";

    private static final String PREF_ACTIVE_ACCOUNT = "pref_active_account";
    private static final String PREF_AUTH_TOKEN = "pref_auth_token";
    // The same key the profile screen shows and edits.
    private static final String PREF_USER_NAME = "user_name";
    private static final String PREF_USER_PROFILE_PICTURE = "pref_user_profile_picture";
    private static final String PREF_REGISTRATION_ID = "pref_registration_id";

    private static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The signed-in account, or null.
     */
    public static Account getActiveAccount(Context context) {
        String name = getPrefs(context).getString(PREF_ACTIVE_ACCOUNT, null);
        // An empty stored name counts as signed out, just like a missing one.
        return TextUtils.isEmpty(name) ? null : new Account(name, ACCOUNT_TYPE);
    }

    public static void setActiveAccount(Context context, String accountName) {
        // apply updates the in-memory value at once and writes to disk in the background.
        getPrefs(context).edit().putString(PREF_ACTIVE_ACCOUNT, accountName).apply();
    }

    /**
     * The account's token whatever the token type ("auth" or ""), or null without an account.
     */
    public static String getAuthToken(Context context, Account account, String tokenType) {
        // tokenType is ignored, and a null account gives null even when a token is stored.
        if (account == null) return null;
        return getPrefs(context).getString(PREF_AUTH_TOKEN, null);
    }

    /**
     * Stores the user and token and makes the user's account, named by the user's id, active.
     */
    public static void createSyncAccount(Context context, User user, String token) {
        // commit blocks until all four values are written together. The user's id becomes the
        // account name.
        getPrefs(context).edit()
                .putString(PREF_ACTIVE_ACCOUNT, user.id)
                .putString(PREF_AUTH_TOKEN, token)
                .putString(PREF_USER_NAME, user.name)
                .putString(PREF_USER_PROFILE_PICTURE, user.profile_picture)
                .commit();
    }

    /**
     * Keeps the push registration id and sends it to the server (gcm/register) for the active
     * account, so pushed messages reach this device; a null or empty id is only kept.
     */
    public static void storeRegistrationId(Context context, String regId) {
        // The id is stored even when it is null or empty, which replaces any earlier id.
        getPrefs(context).edit().putString(PREF_REGISTRATION_ID, regId).apply();
        if (!TextUtils.isEmpty(regId)) {
            // Sent with the session of the currently active account.
            Request.registerGcm(Request.getSession(context), regId, null);
        }
    }

    /**
     * The signed-in user (id, name and picture); the id is null when nobody is signed in.
     */
    public static User getCurrentUser(Context context) {
        SharedPreferences prefs = getPrefs(context);
        User user = new User();
        // The account name and the user id are the same stored value.
        user.id = prefs.getString(PREF_ACTIVE_ACCOUNT, null);
        user.name = prefs.getString(PREF_USER_NAME, null);
        user.profile_picture = prefs.getString(PREF_USER_PROFILE_PICTURE, null);
        return user;
    }

    /**
     * Milliseconds stored under the key; 0 when never set.
     */
    public static long getLastUpdateTime(Context context, String key) {
        // Keys share the default preferences with the keys above, so a caller's key must not match
        // any of them.
        return getPrefs(context).getLong(key, 0);
    }

    public static void setLastUpdateTime(Context context, String key, long millis) {
        getPrefs(context).edit().putLong(key, millis).apply();
    }
}
