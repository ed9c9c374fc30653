/*
 * A photo's size and reference, which can be written to and read from a Parcel.
 */
package com.lantalix.model;

import android.os.Parcel;
import android.os.Parcelable;

public class GooglePlacePhoto implements Parcelable {
	public int width;
	public int height;
	public String photo_reference;

	/**
	 * Reads width, height and then the reference, the same order writeToParcel writes them; the
	 * two methods must change together.
	 */
	public GooglePlacePhoto(Parcel parcel) {
		width = parcel.readInt();
		height = parcel.readInt();
		photo_reference = parcel.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(width);
		dest.writeInt(height);
		dest.writeString(photo_reference);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

		@Override
		public GooglePlacePhoto createFromParcel(Parcel source) {
			return new GooglePlacePhoto(source);
		}

		@Override
		public GooglePlacePhoto[] newArray(int size) {
			return new GooglePlacePhoto[size];
		}

	};
}
