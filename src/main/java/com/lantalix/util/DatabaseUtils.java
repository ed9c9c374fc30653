package com.lantalix.util;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;

import com.lantalix.model.Photo;
import com.lantalix.model.User;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for values kept in the local database: key lists stored in one column, the notify
 * parameter of provider URIs, and checks of user input.
 */
public class DatabaseUtils {
    // Ids, Google place type names and URLs never contain a comma.
    private static final String KEY_SEPARATOR = ",";

    /**
     * Only decimal entities are matched; hex forms are left as they are.
     */
    private static final Pattern NUMERIC_ENTITY = Pattern.compile("&#(\\d+);");

    /**
     * Splits a stored key list back into its keys. Null, an empty string and empty segments give
     * no keys, so a place without photos has an empty array.
     */
    public static String[] splitKeys(String keys) {
        ArrayList<String> result = new ArrayList<>();
        if (keys != null) {
            // For example, ",a,,b," gives [a, b]: split drops trailing empties and the check drops
            // the rest.
            for (String key : keys.split(KEY_SEPARATOR)) {
                if (!TextUtils.isEmpty(key)) result.add(key);
            }
        }
        return result.toArray(new String[0]);
    }

    public static String buildKeysString(String[] keys) {
        ArrayList<String> result = new ArrayList<>();
        if (keys != null) {
            for (String key : keys) {
                if (!TextUtils.isEmpty(key)) result.add(key);
            }
        }
        // Empty and null keys are dropped, so the text splits back to the same keys. No keys give
        // "".
        return TextUtils.join(KEY_SEPARATOR, result);
    }

    /**
     * Joins the local ids (client_id, the photos table's _id) of the photos.
     */
    public static String buildKeysString(Photo[] photos) {
        ArrayList<String> ids = new ArrayList<>();
        if (photos != null) {
            for (Photo photo : photos) {
                // A null photo is skipped, and a null client_id is dropped by buildKeysString.
                if (photo != null) ids.add(photo.client_id);
            }
        }
        return buildKeysString(ids.toArray(new String[0]));
    }

    /**
     * Joins the server ids of the users.
     */
    public static String buildKeysString(User[] users) {
        ArrayList<String> ids = new ArrayList<>();
        if (users != null) {
            for (User user : users) {
                if (user != null) ids.add(user.id);
            }
        }
        return buildKeysString(ids.toArray(new String[0]));
    }

    /**
     * Undoes the server's HTML escaping of user text; null stays null.
     */
    public static String unescape(String s) {
        if (s == null) return null;
        // &amp; is replaced last, so "&amp;lt;" becomes "&lt;" rather than "<".
        String result = s.replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'");
        Matcher m = NUMERIC_ENTITY.matcher(result);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // quoteReplacement stops a "$" or "\" in the character from being read as a group
            // reference. toChars gives a surrogate pair above U+FFFF.
            m.appendReplacement(sb, Matcher.quoteReplacement(new String(Character.toChars(Integer.parseInt(m.group(1))))));
        }
        m.appendTail(sb);
        return sb.toString().replace("&amp;", "&");
    }

    public static Uri addNotifyParameter(Uri uri, boolean notify) {
        return uri.buildUpon().appendQueryParameter("notify", String.valueOf(notify)).build();
    }

    public static boolean isValidName(String name) {
        // Names made only of whitespace are invalid.
        return name != null && !TextUtils.isEmpty(name.trim());
    }

    public static boolean isValidEmail(CharSequence email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isNumeric(String s) {
        // isDigitsOnly is true for "", hence the emptiness check.
        return !TextUtils.isEmpty(s) && TextUtils.isDigitsOnly(s);
    }

    public static boolean containsUser(User[] users, User user) {
        // A user without an id never matches.
        if (users == null || user == null || user.id == null) return false;
        for (User u : users) {
            if (u != null && user.id.equals(u.id)) return true;
        }
        return false;
    }
}
