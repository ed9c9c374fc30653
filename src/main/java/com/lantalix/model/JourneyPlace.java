/*
 * Models one stop within a journey day, pairing a Place's identity and location with per-trip
 * data: description, travel mode and route, arrival time and duration, photos and sort order.
 * Instances come from a database cursor, a Parcel, a Place or another JourneyPlace, and go back
 * out through toValues, toPlace or writeToParcel. The Parcel form holds only ids, names and the
 * description, so directions, location, time and photos are not carried through it. equals matches
 * on a non-empty server id or local client_id.
 */
package com.lantalix.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.lantalix.util.DatabaseUtils;

public class JourneyPlace implements Parcelable {

    public static final Creator<JourneyPlace> CREATOR = new Creator<JourneyPlace>() {
        @Override
        public JourneyPlace createFromParcel(Parcel in) {
            return new JourneyPlace(in);
        }

        @Override
        public JourneyPlace[] newArray(int size) {
            return new JourneyPlace[size];
        }
    };
    public String id;
    public String client_id;
    public String day_client_id;
    public String day_id; // server day id (JSON "day_id"); day_client_id is the local one
    public String place_id;
    public String place_name;
    public String custom_name;
    public String gmap_place_id;
    public String desc = ""; //place descriptions
    public GeoPoint loc;
    public DirectionDetail directions = new DirectionDetail(); //direction details, routes, modes, etc
    public double order; // sort order
    public Photo[] photos = new Photo[0];
    public boolean deleted;

    public TimeFrame time_frame = new TimeFrame();
    public long syncTimestamp;

    /**
     * Starts a new stop with driving as its travel mode; the Place and Parcel constructors do not
     * set a mode.
     */
    public JourneyPlace() {
        directions = new DirectionDetail();
        directions.mode = "driving";
        time_frame = new TimeFrame();
    }

    /**
     * Makes fresh DirectionDetail and TimeFrame objects, so editing the copy's mode or arrival
     * time leaves the source alone, while loc and route stay shared references. photos gets a new
     * array holding the same Photo objects; a null source array leaves the copy with the empty
     * default array. The source's directions and time_frame must be non-null.
     */
    public JourneyPlace(JourneyPlace place) {

        this.id = place.id;
        this.client_id = place.client_id;
        this.place_id = place.place_id;
        this.place_name = place.place_name;
        this.custom_name = place.custom_name;
        this.gmap_place_id = place.gmap_place_id;
        this.loc = place.loc;
        this.desc = place.desc;
        this.directions = new DirectionDetail();
        this.directions.mode = place.directions.mode;
        this.directions.route = place.directions.route;

        this.time_frame = new TimeFrame();
        this.time_frame.arrival_hour = place.time_frame.arrival_hour;
        this.time_frame.arrival_minute = place.time_frame.arrival_minute;
        this.time_frame.duration = place.time_frame.duration;

        this.order = place.order;

        this.day_client_id = place.day_client_id;

        if (place.photos != null) {
            photos = new Photo[place.photos.length];
            System.arraycopy(place.photos, 0, photos, 0, place.photos.length);
        }

    }

    /**
     * Reads the seven strings in writeToParcel's order; a change to one side needs the same change
     * to the other.
     */
    public JourneyPlace(Parcel in) {

        id = in.readString();
        client_id = in.readString();
        place_id = in.readString();

        gmap_place_id = in.readString();

        place_name = in.readString();

        custom_name = in.readString();

        desc = in.readString();
    }

    /**
     * A GeoPoint is built only when place_id is non-empty, so a row without a place leaves loc
     * null, and toValues then writes no lat or lng. The day_id column here holds the day's local
     * client id, the same value toValues writes back from day_client_id.
     */
    public JourneyPlace(Cursor cursor) {

        id = cursor.getString(cursor.getColumnIndex("journey_place_id"));

        client_id = cursor.getString(cursor.getColumnIndex("_id"));

        place_id = cursor.getString(cursor.getColumnIndex("place_id"));

        if (!TextUtils.isEmpty(place_id)) {
            loc = new GeoPoint();
            loc.lat = cursor.getDouble(cursor.getColumnIndex("lat"));
            loc.lng = cursor.getDouble(cursor.getColumnIndex("lng"));

        }

        place_name = cursor.getString(cursor.getColumnIndex("place_name"));

        custom_name = cursor.getString(cursor.getColumnIndex("custom_name"));

        gmap_place_id = cursor.getString(cursor.getColumnIndex("gmap_place_id"));

        desc = cursor.getString(cursor.getColumnIndex("place_description"));

        order = cursor.getDouble(cursor.getColumnIndex("place_order"));

        day_client_id = cursor.getString(cursor.getColumnIndex("day_id"));

        deleted = cursor.getInt(cursor.getColumnIndex("deleted")) == 1;
        syncTimestamp = cursor.getLong(cursor.getColumnIndex("sync_timestamp"));
    }

    /**
     * Takes only the place's id, name, Google place id and location; everything else keeps its
     * field defaults.
     */
    public JourneyPlace(Place place) {
        this.place_id = place.id;
        this.place_name = place.name;
        this.gmap_place_id = place.gmap_place_id;
        this.loc = place.loc;
    }

    /**
     * Reverses the Place constructor; the GeoPoint is shared, not copied.
     */
    public Place toPlace() {

        Place place = new Place();
        place.id = place_id;
        place.name = place_name;
        place.gmap_place_id = gmap_place_id;
        place.loc = loc;
        return place;
    }

    /**
     * Builds the row for the given journey, writing journey.id as journey_id and stamping
     * sync_timestamp with the current time on each call.
     */
    public ContentValues toValues(Journey journey) {

        ContentValues placeValues = new ContentValues();

        placeValues.put("journey_id", journey.id);

        placeValues.put("place_id", place_id);
        placeValues.put("place_name", place_name);
        placeValues.put("custom_name", custom_name);

        if (loc != null) {
            placeValues.put("lat", loc.lat);
            placeValues.put("lng", loc.lng);
        }
        placeValues.put("gmap_place_id", gmap_place_id);

        // Photos go into one column as the key string DatabaseUtils.buildKeysString builds from
        // the array.
        placeValues.put("place_photos", DatabaseUtils.buildKeysString(photos));

        placeValues.put("place_description", TextUtils.isEmpty(desc) ? "" : desc);

        placeValues.put("place_order", order);

        // Left out when there is no day, so an update through these values keeps whatever day_id
        // the row already has.
        if (!TextUtils.isEmpty(day_client_id))
            placeValues.put("day_id", day_client_id);

        // Replaces a null directions on this object itself, so calling toValues can change the
        // instance.
        if (directions == null) directions = new DirectionDetail();

        placeValues.put("travel_mode", directions.mode);
        if (directions.route == null) {
            placeValues.put("route", "");
        } else {
            // The route is stored as Gson JSON; a null route becomes an empty string, not SQL
            // NULL.
            String json = new Gson().toJson(directions.route);
            placeValues.put("route", json);

        }

        if (time_frame != null) {
            // 0:00 counts as no arrival time and is stored as -1 and -1; an arrival of 9:30 is
            // stored as 9 and 30.
            if (time_frame.arrival_hour == 0 && time_frame.arrival_minute == 0) {
                placeValues.put("arrival_time_hour", -1);
                placeValues.put("arrival_time_min", -1);
            } else {
                placeValues.put("arrival_time_hour", time_frame.arrival_hour);
                placeValues.put("arrival_time_min", time_frame.arrival_minute);
            }
            placeValues.put("duration", time_frame.duration);

        }
        placeValues.put("sync_timestamp", System.currentTimeMillis());
        return placeValues;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(client_id);
        dest.writeString(place_id);
        dest.writeString(gmap_place_id);
        dest.writeString(place_name);
        dest.writeString(custom_name);
        dest.writeString(desc);
    }

    @Override
    public boolean equals(Object o) {

        if (o instanceof JourneyPlace) {
            JourneyPlace that = (JourneyPlace) o;
            return (!TextUtils.isEmpty(id) && id.equals(that.id)) ||
                    (!TextUtils.isEmpty(client_id) && client_id.equals(that.client_id));
        }
        return false;
    }
}
