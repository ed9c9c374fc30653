/*
 * Reads image rows from MediaStore and turns them into Photo objects, optionally deriving a time
 * zone offset from each file's EXIF date fields. getAllPhotos holds the main query, and three
 * short overloads fill in its defaults. With getTimeZone set, each row passes through
 * parseExifDateTime and getTimeZone before it is kept. Read and parse failures collect in the
 * static sBugreport buffer, which getAllPhotos clears at its start and posts through Request after
 * the cursor closes. getAllBuckets and getFile are separate lookups by bucket and by content Uri.
 */
package com.lantalix.util;

import static com.lantalix.util.LogUtils.LOGD;

import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.lantalix.graph.Request;
import com.lantalix.model.GeoPoint;
import com.lantalix.model.Photo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class MediaUtils {

    // Path of the camera's DCIM folder
    public static final String CAMERA_IMAGE_BUCKET_NAME =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                    .getAbsolutePath();
    /**
     * Computed at class initialization from the DCIM path, as the string form of the lower-cased
     * path's hashCode.
     */
    public static final String CAMERA_IMAGE_BUCKET_ID = getBucketId(CAMERA_IMAGE_BUCKET_NAME);

    private static final String TAG = LogUtils.makeLogTag(MediaUtils.class);

    // Logs every image bucket with its latest taken image
    public static void getAllBuckets(Context context) {
        String[] projection = new String[] {
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.DATA};

        // The provider wraps the selection in parentheses, so "1) GROUP BY 1,(2" makes the clause
        // read (1) GROUP BY 1,(2), giving one row per bucket id and name. Ordering by
        // MAX(date_taken) puts the bucket with the newest photo first.
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, "1) GROUP BY 1,(2", null, "MAX(" + MediaStore.Images.Media.DATE_TAKEN + ") DESC");

        LOGD(TAG, " query count=" + cursor.getCount());

        while (cursor.moveToNext()) {
            int BUCKET_ID_INDEX = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
            int BUCKET_NAME_INDEX = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            int DATE_TAKEN_INDEX = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
            int DATA = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

            String bucket_id = cursor.getString(BUCKET_ID_INDEX);
            String bucket = cursor.getString(BUCKET_NAME_INDEX);
            String date_taken = cursor.getString(DATE_TAKEN_INDEX);
            String _data = cursor.getString(DATA);

            LOGD(TAG, "bucketId=" + bucket_id + " bucket=" + bucket + "  date_taken="
                    + date_taken + "  _data=" + _data);
        }

        cursor.close();
    }

    /**
     * Reads the DATA column of the first row the Uri returns and wraps that path in a File.
     */
    public static File getFile(Context context, Uri uri) {
        String[] projection = {MediaStore.Images.ImageColumns.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        cursor.moveToFirst();

        int columnIndex = cursor.getColumnIndex(projection[0]);
        String picturePath = cursor.getString(columnIndex);
        if (cursor != null) {
            cursor.close();
        }

        return new File(picturePath);
    }

    /**
     * Lower-cases the path before hashing, so paths that differ only in case give the same id.
     */
    private static String getBucketId(String bucketName) {
        return String.valueOf(bucketName.toLowerCase().hashCode());
    }

    /**
     * Oldest first, with no EXIF reading.
     */
    public static List<Photo> getAllPhotos(Context context, long takenAfter) {
        return getAllPhotos(context, takenAfter, false, null, false);
    }

    /**
     * Passing true for desc lists the newest photos first.
     */
    public static List<Photo> getAllPhotos(Context context, long takenAfter, boolean desc) {
        return getAllPhotos(context, takenAfter, desc, null, false);
    }

    public static List<Photo> getAllPhotos(Context context, long takenAfter, Set<String> bucketIds) {
        return getAllPhotos(context, takenAfter, false, bucketIds, false);
    }

    /**
     * Shared report buffer: getAllPhotos clears it at its start, the EXIF branch and
     * parseExifDateTime append one line per failure, and a non-empty buffer is posted at the end
     * of getAllPhotos.
     */
    private static StringBuilder sBugreport = new StringBuilder();

    public static List<Photo> getAllPhotos(Context context, long takenAfter, boolean desc, Set<String> bucketIds, boolean getTimeZone) {
        sBugreport.setLength(0);
        String[] projection = new String[] {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.LATITUDE,
                MediaStore.Images.Media.LONGITUDE,
                MediaStore.Images.Media.ORIENTATION,
                MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.HEIGHT,
                MediaStore.Images.Media.MIME_TYPE
        };

        // The comparison is strict, so a photo taken exactly at takenAfter is excluded.
        String selection = MediaStore.Images.Media.DATE_TAKEN + " > " + takenAfter;
        String sortOrder = MediaStore.Images.Media.DATE_TAKEN + (desc ? " DESC":" ASC");

        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, selection, null, sortOrder);

        // A null cursor gives an empty list and skips the report post.
        if (cursor == null) return new ArrayList<Photo>();

        // The capacity is the row count; rows skipped in the EXIF branch leave the list shorter.
        ArrayList<Photo> list = new ArrayList<Photo>(cursor.getCount());

        int ID = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
        int BUCKET_NAME_INDEX = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
        int DATA = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        int DATE_TAKEN_INDEX = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);
        int LATITUDE = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.LATITUDE);
        int LONGITUDE = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.LONGITUDE);
        int WIDTH = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH);
        int HEIGHT = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT);

        // An unexpected error stops reading further photos
        try {
            while (cursor.moveToNext()) {
                Photo photo = new Photo();

                File file = new File(cursor.getString(DATA));
                photo.local_url = Uri.fromFile(file).toString();

                // With getTimeZone set, a photo is kept only when its EXIF DATETIME exists and
                // parses; every rejected photo is skipped with continue.
                if (getTimeZone) {
                    String dateStr = "";
                    String dtStr = "";
                    try {
                        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                        dateStr = exif.getAttribute(ExifInterface.TAG_DATETIME);
                        dtStr = exif.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED);
                        // A missing DATETIME skips the photo without adding a report line.
                        if (TextUtils.isEmpty(dateStr)) {
                            LOGD("devlog", "bucket " + cursor.getString(BUCKET_NAME_INDEX)
                                    + " " + dateStr);
                            continue;
                        }

                        // timezone is a whole number of hours from getTimeZone, and 0 when the GPS
                        // stamps are missing.
                        photo.timezone = getTimeZone(exif);
                        Date date = parseExifDateTime(dateStr);
                        if (date != null) {
                            photo.original_time = DateTimeUtils.sDateTimeFormat.format(date);
                            LOGD("devlog", "bucket " + cursor.getString(BUCKET_NAME_INDEX) + " " + dateStr + " " + photo.timezone);
                        } else {
                            // NORG marks a date that parseExifDateTime could not read; an NFE line
                            // from that method may come just before it.
                            sBugreport.append("NORG " + dateStr + " " + dtStr + "\n");
                            continue;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        sBugreport.append("IOE " + dateStr + " " + dtStr + "\n");
                        continue;
                    } catch (Exception e) {
                        // Any other exception during EXIF handling is recorded as "E", and the
                        // photo is skipped.
                        sBugreport.append("E " + dateStr + " " + dtStr + "\n");
                        continue;
                    }
                }


                // taken_time comes from MediaStore, not from EXIF.
                photo.taken_time = cursor.getLong(DATE_TAKEN_INDEX);
                photo.width = cursor.getInt(WIDTH);
                photo.height = cursor.getInt(HEIGHT);

                GeoPoint geoPoint = new GeoPoint();
                geoPoint.lat = cursor.getDouble(LATITUDE);
                geoPoint.lng = cursor.getDouble(LONGITUDE);
                photo.location = geoPoint;

                list.add(photo);
            }
        } catch (Exception e) {
            // An exception here ends the loop, and the photos already added are still returned.
            e.printStackTrace();
        } finally {
            cursor.close();
        }

        // The report is posted at most once per call, after the cursor closes, under a
        // "====timezone====" header.
        if (!TextUtils.isEmpty(sBugreport.toString())) {
            Request.postBugreportAsync(Request.getSession(context), "====timezone====\n" + sBugreport.toString());
        }

        return list;
    }

    /**
     * Subtracts the EXIF GPS date and time stamps from the local DATETIME and returns the
     * difference in whole hours; returns 0 when either GPS field is empty or a date fails to
     * parse.
     */
    public static int getTimeZone(ExifInterface exif) {
        LOGD(TAG, "[exif] TAG_DATETIME " + exif.getAttribute(ExifInterface.TAG_DATETIME));
        LOGD(TAG, "[exif] TAG_GPS_ALTITUDE " + exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE));
        LOGD(TAG, "[exif] TAG_GPS_LATITUDE " + exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
        LOGD(TAG, "[exif] TAG_GPS_LONGITUDE " + exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
        LOGD(TAG, "[exif] TAG_GPS_LATITUDE_REF " + exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
        LOGD(TAG, "[exif] TAG_GPS_LONGITUDE_REF " + exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
        LOGD(TAG, "[exif] TAG_GPS_DATESTAMP " + exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP));
        LOGD(TAG, "[exif] TAG_GPS_TIMESTAMP " + exif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP));

        String gps_date = exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP);
        String gps_time = exif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP);
        String date_time = exif.getAttribute(ExifInterface.TAG_DATETIME);
        if (!TextUtils.isEmpty(gps_date) && !TextUtils.isEmpty(gps_time)) {
            // The GPS date and time are joined with a space into the same shape that
            // parseExifDateTime reads for DATETIME.
            Date gpsDate = parseExifDateTime(gps_date + " " + gps_time);
            if (gpsDate != null) {
                Date localDate = parseExifDateTime(date_time);
                if (localDate != null) {
                    // 360000 ms is six minutes, added to the magnitude before the hours are
                    // truncated toward zero. For example, a difference of 8 h 57 min becomes
                    // 9 h 03 min and yields 9, and one of -5 h becomes -5 h 06 min and yields -5.
                    long offset = localDate.getTime() - gpsDate.getTime();
                    offset += Long.signum(offset) * 360000;
                    return ((int)TimeUnit.MILLISECONDS.toHours(offset));
                }
            }
        }

        return 0;
    }

    /**
     * Expects "<date> <time>", with the date in year, month, day order separated by ":", "/" or
     * "-", and the time fields separated by ":"; returns null when the date has no known separator
     * or either part has fewer than three fields.
     */
    private static Date parseExifDateTime(String dateTime) {
        String [] chunks = dateTime.split(" ");
        String [] date, time;

        String ds = chunks[0];
        // ":" is tried first, so a date containing both ":" and "-" is split on ":".
        if (ds.contains(":")) {
            date = ds.split(":");
        } else if (ds.contains("/")) {
            date = ds.split("/");
        } else if (ds.contains("-")) {
            date = ds.split("-");
        } else {
            date = null;
        }

        if (date == null) return null;

        time = chunks[1].split(":");

        // Only the first three fields of each part are read, and any extra fields are ignored.
        if (date.length >= 3 && time.length >= 3) {
            int dd =0, MM = 0, yyyy = 0, h = 0, min = 0, ss = 0;
            try {
                yyyy = Integer.parseInt(date[0]);
                MM = Integer.parseInt(date[1]);
                dd = Integer.parseInt(date[2]);

                h = Integer.parseInt(time[0]);
                min = Integer.parseInt(time[1]);
                ss = Integer.parseInt(time[2]);

                return DateTimeUtils.getDate(yyyy, MM, dd, h, min, ss);

            } catch (NumberFormatException e) {
                // A non-numeric field adds an NFE line to the shared report and returns null;
                // getAllPhotos then skips the photo.
                sBugreport.append("NFE " + dateTime + " \n");
                return null;
            }
        }

        return null;
    }
}
