/*
 * A box given by its northeast and southwest corners; it can travel in a Parcel and convert to a
 * map LatLngBounds.
 */
package com.lantalix.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class GeoViewport implements Parcelable {
	public GeoPoint northeast;
	public GeoPoint southwest;
	
	public GeoViewport() {
	}
	
	public GeoViewport(Parcel parcel) {
		northeast = parcel.readParcelable(GeoPoint.class.getClassLoader());
		southwest = parcel.readParcelable(GeoPoint.class.getClassLoader());
	}
	
	/**
	 * LatLngBounds takes the southwest corner first, so the corners go in the opposite order to
	 * the fields; both corners must be set.
	 */
	public LatLngBounds toLatLngBounds() {
		LatLng ne = new LatLng(northeast.lat, northeast.lng);
		LatLng sw = new LatLng(southwest.lat, southwest.lng);
		return new LatLngBounds(sw, ne);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The corner order here must match the reading constructor: northeast, then southwest.
		dest.writeParcelable(northeast, 0);
		dest.writeParcelable(southwest, 0);
	}
	
	public static final Creator<GeoViewport> CREATOR = new Creator<GeoViewport>() {

		@Override
		public GeoViewport createFromParcel(Parcel source) {
			return new GeoViewport(source);
		}

		@Override
		public GeoViewport[] newArray(int size) {
			return new GeoViewport[size];
		}
		
	};
}
