/*
 * Profile data for a user, filled from JSON fields, from a database cursor or from a Parcel. The
 * cursor constructor reads the three columns that FriendsHandler.fillOperation writes. The Parcel
 * carries the id, the name and both picture strings; status, counters and flags travel through
 * neither.
 */
package com.lantalix.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class User implements Parcelable {

    /**
     * Json attributes, this must mapped to json response result names
     */
    public String id;
    public String name;
    public String profile_picture;
    public String profile_picture_l;

    public String status;
    public int num_journeys;
    public int num_followers;
    public int num_following;
    public boolean email_verified;
    public boolean is_following = false;

    public User() {
    }

    /**
     * Expects a cursor already positioned on a row that has all three of these columns.
     */
    public User(Cursor data) {
        this.id = data.getString(data.getColumnIndex("user_id"));
        this.name = data.getString(data.getColumnIndex("user_name"));
        this.profile_picture = data.getString(data.getColumnIndex("user_profile_picture"));
    }

    /**
     * Must read the four strings in the order writeToParcel writes them.
     */
    public User(Parcel parcel) {
        this.id = parcel.readString();
        this.name = parcel.readString();
        this.profile_picture = parcel.readString();
        this.profile_picture_l = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.id);
        parcel.writeString(this.name);
        parcel.writeString(this.profile_picture);
        parcel.writeString(this.profile_picture_l);
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {

        @Override
        public User createFromParcel(Parcel parcel) {
            return new User(parcel);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
