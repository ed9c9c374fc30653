/*
 * Models one day of a journey and converts it between a database cursor, ContentValues for
 * writing, and an Android Parcel. Rows are read by the Cursor constructor and written by toValues,
 * which stamps the current time on each call. The Parcel constructor must read fields in exactly
 * the order writeToParcel writes them. equals treats two days as the same when they share a
 * non-empty server id or a non-empty local client_id.
 */
package com.lantalix.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class JourneyDay implements Parcelable {

    public static final Creator<JourneyDay> CREATOR = new Creator<JourneyDay>() {
        @Override
        public JourneyDay createFromParcel(Parcel in) {
            return new JourneyDay(in);
        }

        @Override
        public JourneyDay[] newArray(int size) {
            return new JourneyDay[size];
        }
    };

    public String id;
    public String client_id;
    public double order; // sort order
    public String desc;
    public JourneyPlace[] places;
    public Photo[] photos;
    public int day_num;     // day 1,2,3,...
    public String date;
    public int timezone;        // timezone offset
    public int start_hour = -1;
    public int start_min = -1;

    public String dateString;

    public boolean deleted;

    public long syncTimestamp;

    public JourneyDay() {
    }

    /**
     * Copies identity, text and order, and gives the copy its own places array, so reordering the
     * copy's places leaves the source untouched while the JourneyPlace objects themselves stay
     * shared. day.places must be non-null.
     */
    public JourneyDay(JourneyDay day) {
        this.id = day.id;
        this.client_id = day.client_id;
        this.desc = day.desc;
        this.places = new JourneyPlace[day.places.length];
        this.order = day.order;


        // copy places
        System.arraycopy(day.places, 0, places, 0, day.places.length);
    }

    /**
     * Reads the same seven values writeToParcel writes, in the same order. order, deleted and the
     * start time are not in the Parcel, so they come back as their defaults, with start_hour and
     * start_min at -1.
     */
    public JourneyDay(Parcel in) {

        id = in.readString();
        client_id = in.readString();

        desc = in.readString();

        date = in.readString();
        day_num = in.readInt();
        timezone = in.readInt();
        photos = in.createTypedArray(Photo.CREATOR);
        places = in.createTypedArray(JourneyPlace.CREATOR);
    }

    /**
     * The _id column is the local row key and becomes client_id; day_id holds the server id.
     */
    public JourneyDay(Cursor cursor) {

        client_id = cursor.getString(cursor.getColumnIndex("_id"));
        id = cursor.getString(cursor.getColumnIndex("day_id"));
        desc = cursor.getString(cursor.getColumnIndex("day_description"));
        order = cursor.getDouble(cursor.getColumnIndex("day_order"));
        deleted = cursor.getInt(cursor.getColumnIndex("deleted")) == 1;

    }

    public ContentValues toValues(Journey journey) {

        ContentValues dayValues = new ContentValues();

        dayValues.put("journey_id", journey.id);
        dayValues.put("day_description", desc);
        dayValues.put("day_order", order);
        dayValues.put("sync_timestamp", System.currentTimeMillis());
        return dayValues;
    }

    @Override
    public boolean equals(Object o) {

        if (o instanceof JourneyDay) {
            JourneyDay that = (JourneyDay) o;
            return (!TextUtils.isEmpty(id) && id.equals(that.id)) ||
                    (!TextUtils.isEmpty(client_id) && client_id.equals(that.client_id));

        }

        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(client_id);

        dest.writeString(desc);

        dest.writeString(date);
        dest.writeInt(day_num);
        dest.writeInt(timezone);
        dest.writeTypedArray(photos, 0);
        dest.writeTypedArray(places, 0);
    }

}
