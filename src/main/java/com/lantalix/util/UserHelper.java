/*
 * Loads User objects from the provider's users table by user_id, either one at a time or as a
 * batch with an IN clause, on the caller's thread.
 */
package com.lantalix.util;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.lantalix.model.User;
import com.lantalix.provider.JourneyContract;

import java.util.ArrayList;

public class UserHelper {

    /**
     * Returns the first matching row, or null when there is no cursor, no match, or building the
     * User throws.
     */
    public static User getUser(Context context, String userId) {
        Cursor cursor = context.getContentResolver()
                .query(JourneyContract.Users.CONTENT_URI,
                        null,
                        "user_id=?",
                        new String[]{userId},
                        null);
        if (cursor == null)
            return null;

        User user = null;
        try {
            if (cursor.moveToNext()) {
                user = new User(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }

        return user;
    }

    /**
     * Results follow cursor order rather than the order of userIds. A null cursor returns null
     * while no matches give an empty list, so callers must handle both.
     */
    public static ArrayList<User> getUsers(Context context, String[] userIds) {
        Cursor cursor = context.getContentResolver()
                .query(JourneyContract.Users.CONTENT_URI,
                        null,
                        String.format("user_id IN (%s)",
                                makePlaceholders(userIds.length)),
                        userIds,
                        null);
        if (cursor == null)
            return null;

        ArrayList<User> users = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                users.add(new User(cursor));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }

        return users;
    }

    /**
     * Builds one ? per id, so 2 gives ?,? and the ids are passed as bound arguments.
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
