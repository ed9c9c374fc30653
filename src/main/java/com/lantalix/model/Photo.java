/*
 * Models one photo that may have a local file, a remote URL or both, and converts it between
 * database rows, ContentValues and a Parcel. toValues writes the columns the Cursor constructor
 * reads back, and the Parcel constructor reads exactly what writeToParcel writes, in the same
 * order. On both read paths a location exists only when latitude and longitude each differ from
 * JourneyContract.INVALID_LOCATION.
 */
package com.lantalix.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lantalix.provider.JourneyContract;
import com.lantalix.util.DatabaseUtils;

public class Photo implements Parcelable {

    public static final Creator<Photo> CREATOR = new Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel in) {
            return new Photo(in);
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };
    /**
     * Upload-state values held in cloudType, which starts at CLOUD_TYPE_NONE.
     */
    public static final int CLOUD_TYPE_NONE = 0;    // LOCAL only
    public static final int CLOUD_TYPE_OFF = 1;     // Have remote url
    public static final int CLOUD_TYPE_QUEUE = 2;   // Created local, uploading queued
    public static final int CLOUD_TYPE_DONE = 3;   // Have remote url
    public int cloudType = CLOUD_TYPE_NONE;
    public boolean selected = false;

    public String client_id; // for local photos

    public String parent_id;    // for local photos, key of the journey

    public boolean removed = false;

    public String id;
    public String description;
    public GeoPoint location;
    public Place place;
    public int width;
    public int height;
    public long taken_time;
    public int timezone;
    public boolean highlight;
    public String remote_url;
    public String local_url;
    public String original_time;
    public String utc;          // iso format date
    public String place_key;

    public boolean deleted;
    public long syncTimestamp;

    public Photo() {
    }

    /**
     * Reads ids, size, description, URLs, time, timezone, highlight, coordinates and original_time
     * in writeToParcel's order. parent_id, place_key, cloudType and deleted are not carried and
     * keep their defaults.
     */
    public Photo(Parcel in) {

        id = in.readString();
        client_id = in.readString();

        width = in.readInt();
        height = in.readInt();

        description = in.readString();

        remote_url = in.readString();
        local_url = in.readString();

        taken_time = in.readLong();
        timezone = in.readInt();
        // highlight travels as a byte: 1 for true, 0 for false.
        highlight = in.readByte() == 1;

        double lat, lon;
        lat = in.readDouble();
        lon = in.readDouble();
        // -10000.0 marks an unknown coordinate, as in the database
        if (lat != JourneyContract.INVALID_LOCATION && lon != JourneyContract.INVALID_LOCATION)
            location = new GeoPoint(lat, lon);

        original_time = in.readString();
    }

    /**
     * width, height and cloudType are not read from the row and stay at 0, 0 and CLOUD_TYPE_NONE.
     */
    public Photo(Cursor cursor) {

        client_id = cursor.getString(cursor.getColumnIndex("_id"));
        parent_id = cursor.getString(cursor.getColumnIndex("parent_id"));

        id = cursor.getString(cursor.getColumnIndex("photo_id"));
        description = cursor.getString(cursor.getColumnIndex("photo_description"));
        remote_url = cursor.getString(cursor.getColumnIndex("photo_remote_uri"));
        local_url = cursor.getString(cursor.getColumnIndex("photo_local_uri"));

        taken_time = cursor.getLong(cursor.getColumnIndex("photo_taken_time"));
        // Example: a latitude of 48.8 with the longitude equal to the marker leaves location null,
        // because both values must be valid.
        double lat, lon;
        lat = cursor.getDouble(cursor.getColumnIndex("photo_loc_lat"));
        lon = cursor.getDouble(cursor.getColumnIndex("photo_loc_lng"));

        // -10000.0 marks an unknown coordinate
        if (lat != JourneyContract.INVALID_LOCATION && lon != JourneyContract.INVALID_LOCATION)
            location = new GeoPoint(lat, lon);

        // photo_place_id goes into place_key; the place field is not filled from the row.
        place_key = cursor.getString(cursor.getColumnIndex("photo_place_id"));
        timezone = cursor.getInt(cursor.getColumnIndex("photo_timezone"));

        // Stored as an integer; only 1 means highlighted, matching the 1 or 0 that toValues
        // writes.
        highlight = cursor.getInt(cursor.getColumnIndex("photo_highlight")) == 1;

        original_time = cursor.getString(cursor.getColumnIndex("photo_original_time"));

        deleted = cursor.getInt(cursor.getColumnIndex("deleted")) == 1;
    }

    /**
     * Builds a row for the photo under journeyId, storing an empty id as an empty string rather
     * than null. parent_id, coordinates and both URIs are added only when present, so updating a
     * row with these values keeps stored URIs and coordinates that this object lacks.
     */
    public ContentValues toValues(String journeyId) {
        ContentValues photoValues = new ContentValues();

        photoValues.put("photo_id", TextUtils.isEmpty(id) ? "" : id);
        photoValues.put("photo_description", DatabaseUtils.unescape(description));

        if (!TextUtils.isEmpty(journeyId))
            photoValues.put("parent_id", journeyId);
        photoValues.put("photo_taken_time", taken_time);

        if (location != null) {
            photoValues.put("photo_loc_lat", location.lat);
            photoValues.put("photo_loc_lng", location.lng);
        }

        photoValues.put("photo_place_id", place_key);
        if (!TextUtils.isEmpty(remote_url))
            photoValues.put("photo_remote_uri", remote_url);
        if (!TextUtils.isEmpty(local_url))
            photoValues.put("photo_local_uri", local_url);

        photoValues.put("photo_timezone", timezone);
        photoValues.put("photo_highlight", highlight ? 1 : 0);

        photoValues.put("photo_original_time", original_time);

        return photoValues;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in the exact order the Parcel constructor reads them; a new field must go
     * at the same position on both sides.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(id);
        dest.writeString(client_id);

        dest.writeInt(width);
        dest.writeInt(height);

        dest.writeString(description);

        dest.writeString(remote_url);
        dest.writeString(local_url);

        dest.writeLong(taken_time);

        dest.writeInt(timezone);

        dest.writeByte((byte) (highlight ? 1 : 0));

        // A null location is written as the -10000.0 unknown marker, because a Parcel needs a
        // fixed number of values.
        if (location == null) {
            dest.writeDouble(JourneyContract.INVALID_LOCATION);
            dest.writeDouble(JourneyContract.INVALID_LOCATION);
        } else {
            dest.writeDouble(location.lat);
            dest.writeDouble(location.lng);
        }

        dest.writeString(original_time);

    }
}
