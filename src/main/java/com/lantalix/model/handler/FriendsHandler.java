/*
 * Turns a JSON array of users into database insert or update operations. process parses the text
 * with Gson and adds each user to mData, so it must run before makeContentProviderOperations, and
 * repeated calls add to the same list. For each collected user, the handler looks up the user_id
 * through the content resolver. It builds an update for an existing row, or an insert otherwise.
 * The operations go into the caller's list and are not applied here.
 */
package com.lantalix.model.handler;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.Gson;
import com.lantalix.model.User;
import com.lantalix.provider.JourneyContract;

import java.util.ArrayList;

public class FriendsHandler extends JSONHandler {
    /**
     * Filled by process and never cleared, so a reused handler emits operations for earlier
     * batches too.
     */
    private ArrayList<User> mData = new ArrayList<>();

    public FriendsHandler(Context ctx) {
        super(ctx);
    }

    @Override
    public void process(String json) {
        User[] users = new Gson().fromJson(json, User[].class);
        for (User user : users)
            this.mData.add(user);
    }

    @Override
    public void makeContentProviderOperations(ArrayList<ContentProviderOperation> operationList) {
        final ContentResolver resolver = mContext.getContentResolver();
        for (User user : mData) {
            // Convert the object to a ContentProviderOperation.
            // If the user exists in the data base, an update will be done.
            // Otherwise a new entry will be added.
            output(resolver, user, operationList);
        }
    }

    private void output(ContentResolver resolver, User user,
                        ArrayList<ContentProviderOperation> results) {
        ContentProviderOperation.Builder builder = null;
        Cursor c = null;
        final Uri contentUri = JourneyContract
                .addCallerIsSyncAdapterParameter(JourneyContract.Users.CONTENT_URI);

        try {
            // The lookup needs only the user_id column to learn whether a row exists.
            c = resolver.query(
                    contentUri,
                    new String[]{"user_id"},
                    "user_id=?",
                    new String[]{user.id}, null);
            // Only the first matching row is read; its id equals user.id, so the update selects
            // every row with that id.
            if (c.moveToNext()) {
                String id = c.getString(c.getColumnIndex("user_id"));
                builder = ContentProviderOperation.newUpdate(contentUri);
                builder.withSelection("user_id=?",
                        new String[]{id});
            }
        } catch (final Exception e) {
            // If the query or cursor read throws, builder is still null and an insert is built
            // below.
            e.printStackTrace();
        } finally {
            if (null != c) {
                c.close();
            }
        }

        // Create a new object since this object was not found in the database.
        if (null == builder) {
            builder = ContentProviderOperation.newInsert(contentUri);
        }

        fillOperation(builder, user);

        results.add(builder.build());
    }

    /**
     * Sets the three columns that User(Cursor) reads back; other User fields are not stored.
     */
    public static void fillOperation(ContentProviderOperation.Builder builder, User user) {
        builder.withValue("user_id", user.id);
        builder.withValue("user_name", user.name);
        builder.withValue("user_profile_picture", user.profile_picture);
    }
}
