/*
 * A journey with its owner, days, places, photos, counts and flags. It can be built from a Parcel,
 * from a database Cursor plus a Context for user lookups, or through fromCursor for a lighter list
 * copy. Only some fields cross a Parcel, and the rest come back with their defaults. Cursor reads
 * find columns by name, so the names used here must match the query's columns.
 */
package com.lantalix.model;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lantalix.util.DatabaseUtils;
import com.lantalix.util.DateTimeUtils;
import com.lantalix.util.UserHelper;

import java.text.ParseException;
import java.util.Date;

public class Journey implements Parcelable {

	/**
	 * Values stored in permission.
	 */
	public static final int PERMISSION_PRIVATE = 1000001;
	public static final int PERMISSION_PUBLIC = 1000002;
	
	public String id;
	public String client_id;
	public User owner;
	public String title;
	// Time when this journey created
	public String created_time;
	/**
	 * Both timestamps start at 0 until they are set.
	 */
	public double created_timestamp = 0;
	public double last_updated_timestamp = 0;
	public String description;
	public String description_short;
	public JourneyPlace departurePlace;
	public JourneyDay[] days;
	public JourneyPlace[] places;
	public String map_preview_url;
	public String starting_time; // starting date
	public int num_days;
	public Photo[] photos;
	public GeoPoint location;
	
	// Last comment in this journey
	public Comment last_comment;
	public int num_comments;
	
	public int num_views;
	public int num_copy;
	public int num_likes;
	public boolean is_like;
	
	public int permission;
	
	public boolean more;
	public String cursor;
	
	public User[] participants;
	
	public boolean deleted;
	
	public GeoPoint[] points;
	public GeoPoint center;
	
	public CharSequence departureTimeString;
	public long syncTimestamp; // time of the last sync
	public String preview_url;
	
	public Date createdUTCTime;
	public Date startingTime;
	public Date endTime;
	
	public boolean is_owner = false;
	public boolean is_participant = false;
	public boolean on_going;

	public Journey() {
		is_owner = false;
		is_participant = false;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; a new field has to be added at
	 * the same position in both methods.
	 */
	public Journey(Parcel parcel) {
		id = parcel.readString();
		client_id = parcel.readString();
		title = parcel.readString();
		permission = parcel.readInt();
		description = parcel.readString();
		description_short = parcel.readString();
		days = parcel.createTypedArray(JourneyDay.CREATOR);
		photos = parcel.createTypedArray(Photo.CREATOR);
		num_days = parcel.readInt();
		owner = parcel.readParcelable(User.class.getClassLoader());
		participants = parcel.createTypedArray(User.CREATOR);
		// The boolean travels as a byte, with 1 meaning true.
		more = parcel.readByte() != 0;
		cursor = parcel.readString();
	}

	/**
	 * Fills the larger set of fields from a row and resolves the owner and participant ids to User
	 * objects through UserHelper.
	 */
	public Journey(Context context, Cursor cursor) {
		id = cursor.getString(cursor.getColumnIndex("journey_id"));
		client_id = cursor.getString(cursor.getColumnIndex("_id"));
		title = cursor.getString(cursor.getColumnIndex("journey_title"));
		// A parse failure is printed and leaves createdUTCTime null; the rest of the row is still
		// read.
		try {
			createdUTCTime = DateTimeUtils.sDateTimeFormatGmt.parse(cursor.getString(cursor.getColumnIndex("created_time")));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		num_days = cursor.getInt(cursor.getColumnIndex("journey_num_days"));
		permission = cursor.getInt(cursor.getColumnIndex("journey_permission"));
		created_time = cursor.getString(cursor.getColumnIndex("created_time"));
		starting_time = cursor.getString(cursor.getColumnIndex("journey_starting_time"));
		last_updated_timestamp = cursor.getDouble(cursor.getColumnIndex("last_updated_time"));
		owner = UserHelper.getUser(context, cursor.getString(cursor.getColumnIndex("journey_owner")));
		participants = UserHelper.getUsers(context, 
				DatabaseUtils.splitKeys(cursor.getString(cursor.getColumnIndex("journey_participants"))))
				.toArray(new User[0]);
		// on going or not
		on_going = cursor.getInt(cursor.getColumnIndex("journey_tracking")) == 1;
		
		// Highlight keys become placeholder Photo objects that carry only remote_url; an empty or
		// null column leaves photos null.
		String highlights = cursor.getString(cursor.getColumnIndex("journey_highlights"));
		if (!TextUtils.isEmpty(highlights)) {
			String[] highs = DatabaseUtils.splitKeys(highlights);
			photos = new Photo[highs.length];
			for (int i = 0; i < highs.length; i++) {
				Photo p = new Photo();
				p.remote_url = highs[i];
				photos[i] = p;
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(client_id);
		dest.writeString(title);
		dest.writeInt(permission);
		dest.writeString(description);
		dest.writeString(description_short);
		dest.writeTypedArray(days, 0);
		dest.writeTypedArray(photos, 0);
		dest.writeInt(num_days);
		dest.writeParcelable(owner, 0);
		dest.writeTypedArray(participants, 0);
		dest.writeByte((byte) (more ? 1 : 0));
		dest.writeString(cursor);
	}

	public static final Creator<Journey> CREATOR = new Creator<Journey>() {

		@Override
		public Journey createFromParcel(Parcel source) {
			return new Journey(source);
		}

		@Override
		public Journey[] newArray(int size) {
			return new Journey[size];
		}

	};

	/**
	 * Lighter copy for lists: ids, title, permission, day count, starting time and created time,
	 * without users or photos.
	 */
	public static Journey fromCursor(Cursor cursor) {
		Journey j = new Journey();
		j.id = cursor.getString(cursor.getColumnIndex("journey_id"));
		j.client_id = cursor.getString(cursor.getColumnIndex("_id"));
		j.title = cursor.getString(cursor.getColumnIndex("journey_title"));
		j.permission = cursor.getInt(cursor.getColumnIndex("journey_permission"));
		j.num_days = cursor.getInt(cursor.getColumnIndex("journey_num_days"));
		j.starting_time = cursor.getString(cursor.getColumnIndex("journey_starting_time"));
		// The starting time is parsed only when present. Both parses share one try, so a failure
		// on the starting time also skips the created-time parse.
		try {
			if (!TextUtils.isEmpty(j.starting_time))
				j.startingTime = DateTimeUtils.sDateTimeFormat.parse(j.starting_time);
			j.createdUTCTime = DateTimeUtils.sDateTimeFormatGmt.parse(cursor.getString(cursor.getColumnIndex("created_time")));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return j;
	}

}
