/*
 * Fetches a photo's latest record from the server on a background thread and writes it into the
 * local photos table. It then saves a downloaded copy of the image to app-specific external
 * storage and records that file's URI on the photo row. retrievePhotoData drives this flow and
 * hands the caller's own Photo object back on the main thread through OnRetrievedPhotoListener.
 * cachePhoto can also be called on its own, but it waits while the image is loaded and written, so
 * it belongs off the main thread.
 */
package com.lantalix.util;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.lantalix.graph.Request;
import com.lantalix.model.Photo;
import com.lantalix.provider.JourneyContract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoHelper {

    public interface OnRetrievedPhotoListener {
        void onRetrievedPhoto(Photo photo);
    }

    public static void retrievePhotoData(final Context context, final Photo photo,
            final OnRetrievedPhotoListener callback) {
        // The caller's photo is the only task parameter, so params[0] and the captured photo are
        // the same object. The callback receives it whether or not the server returned anything.
        new AsyncTask<Photo,Void,Photo>() {
            @Override
            protected Photo doInBackground(Photo... params) {
                String photoId = params[0].id;
                Photo photoRetrieved = Request.getPhoto(Request.getSession(context), photoId);
                if (photoRetrieved != null) {
                    // update DB
                    context.getContentResolver().update(JourneyContract.Photos.CONTENT_URI,
                            photoRetrieved.toValues(null),
                            "photo_id=?",
                            new String[]{photoRetrieved.id});
                    // Only these two fields are copied onto the caller's object. Its other fields
                    // keep their local values even though the database row was overwritten with
                    // the full server record.
                    photo.remote_url = photoRetrieved.remote_url;
                    photo.highlight = photoRetrieved.highlight;
                    cachePhoto(context, photo);
                }

                return photo;
            }

            @Override
            protected void onPostExecute(Photo photo) {
                super.onPostExecute(photo);

                // onPostExecute runs on the main thread, so the listener can touch views directly.
                callback.onRetrievedPhoto(photo);
            }
        }.execute(photo);
    }

    /**
     * save photo to external storage
     */
    public static void cachePhoto(Context context, Photo photo) {
        // Both fields are required: client_id keys the row to update and forms part of the file
        // name, and remote_url is the download source.
        if (TextUtils.isEmpty(photo.client_id))
            return;

        if (TextUtils.isEmpty(photo.remote_url))
            return;

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            return;

        // The first entry is the primary external pictures directory for this app. An empty array
        // means none is available, so nothing is cached.
        File[] files = ContextCompat.getExternalFilesDirs(context,Environment.DIRECTORY_PICTURES);
        File folder;
        if (files.length > 0)
            folder = files[0];
        else
            return;

        Bitmap bitmap = ImageLoader.loadRemoteImage(Uri.parse(photo.remote_url + "1024"));
        FileOutputStream out = null;
        File file = null;
        try {
            folder.mkdirs();
            // The millisecond timestamp prefix makes the name differ on each call, so every run
            // writes a new file rather than reusing one for the same client_id.
            file = new File(folder, System.currentTimeMillis() + "_" + photo.client_id);
            if (!file.exists()) {
                out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

                ContentValues values = new ContentValues();
                values.put("photo_local_uri", Uri.fromFile(file).toString());
                context.getContentResolver().update(JourneyContract.Photos.buildPhotoUri(photo.client_id),
                        values, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including one thrown while loading or compressing, removes the partly
            // written file and writes an empty string to photo_local_uri, so the row does not
            // point at an incomplete file.
            if (file != null && file.exists()) {
                file.delete();

                ContentValues values = new ContentValues();
                values.put("photo_local_uri", "");
                context.getContentResolver().update(JourneyContract.Photos.buildPhotoUri(photo.client_id),
                        values, null, null);
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
