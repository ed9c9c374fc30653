/*
 * Each intent handled by this IntentService reads the photos that have a local file but no remote
 * URI from the journey provider and uploads them one by one through Request.uploadPhoto with the
 * stored Session. Each remote URL that comes back is written to the photo's row. Progress appears
 * in a single notification that is built only when something is waiting, updated before each
 * upload and switched to a completion message at the end.
 */
package com.lantalix.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lantalix.R;
import com.lantalix.graph.Request;
import com.lantalix.graph.Session;
import com.lantalix.model.Photo;
import com.lantalix.provider.JourneyContract;
import com.lantalix.util.PhotoHelper;

import java.util.ArrayList;
import java.util.List;

import static com.lantalix.util.LogUtils.LOGD;
import static com.lantalix.util.LogUtils.makeLogTag;

public class UploadPhotoService extends IntentService {
	private static final String TAG = makeLogTag(UploadPhotoService.class);
	
	/**
	 * A single id is reused, so each progress update replaces the same notification instead of
	 * adding one.
	 */
	private static final int NOTIFY_ID = 1;
	private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;

	public UploadPhotoService() {
		super("UploadPhotoService");
	}

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize FCM.
        FirebaseInstanceId.getInstance(
                FirebaseApp.initializeApp(getApplicationContext()));
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		LOGD(TAG, "onHandleIntent");
		Context context = getBaseContext();
		Session session = Request.getSession(context);
		ContentResolver cr = getContentResolver();

		// NULL columns fail both = and != in SQL, so a row whose photo_remote_uri is NULL is not
		// selected; only rows holding exactly the argument value are.
		final String where = "photo_id !=? AND photo_remote_uri=? AND photo_local_uri !=?";
		final String[] args = {"", "", ""}; // First "" is photo_id, second "" is photo_remote_uri and the third is photo_local_uri

		Cursor cursor  = cr.query(JourneyContract.Photos.CONTENT_URI, null, where, args, null);
		if (null == cursor) return;
		// Show upload progress only when there are photos to upload
        if (cursor.getCount() > 0) {
            mNotifyManager = 
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mBuilder = new NotificationCompat.Builder(this);
            mBuilder.setContentTitle(getString(R.string.title_upload_photos))
            .setSmallIcon(R.drawable.ic_cloud_upload_white_24dp);
        }
		List<Photo> photos = new ArrayList<Photo>();
		try {
			// Rows become Photo objects and the cursor is closed before any upload starts; a row
			// that fails to convert ends the loop, and the photos read before it are still
			// uploaded.
			while (cursor.moveToNext()) {
				photos.add(new Photo(cursor));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
		for (int i = 0; i < photos.size(); i++) {
			// Progress is set before each upload, so three photos show 0/3, 1/3 and 2/3, and the
			// completion text replaces the last one.
			mBuilder.setProgress(photos.size(), i, false)
			.setContentText(String.format("%d/%d", i, photos.size()));
			mNotifyManager.notify(NOTIFY_ID, mBuilder.build());
			Photo photo = photos.get(i);
			Photo uploadedPhoto = Request.uploadPhoto(session, context, photo.id, photo);
			// A null result leaves the row unchanged, so that photo still matches the selection
			// and is tried again on the next intent.
			if (uploadedPhoto != null) {
				uploadedPhoto.client_id = photo.client_id;
				ContentValues cv = new ContentValues();
				cv.put("photo_remote_uri", uploadedPhoto.remote_url);
				// The row is found by client_id used as _id; filling photo_remote_uri takes it out
				// of the selection used above.
				cr.update(JourneyContract.Photos.CONTENT_URI, cv, "_id=?", new String[]{photo.client_id});
				PhotoHelper.cachePhoto(context, uploadedPhoto);
			}
		}
		if (mBuilder != null) {
		    mBuilder.setContentText(getString(R.string.desc_upload_complete))
		    .setProgress(0, 0, false);
		    mNotifyManager.notify(NOTIFY_ID, mBuilder.build());
		}
	}
}
