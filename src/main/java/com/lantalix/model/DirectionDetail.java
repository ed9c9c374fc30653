/*
 * A destination with the travel mode used to reach it and the computed route; the mode starts as
 * driving.
 */
package com.lantalix.model;

import android.os.Parcel;

public class DirectionDetail {

	public static final String TRAVEL_MODE_DRIVING = "driving";
	public static final String TRAVEL_MODE_WALKING = "walking";
	public static final String TRAVEL_MODE_BICYCLING = "bicycling";
	public static final String TRAVEL_MODE_TRANSIT = "transit";
	public static final String TRAVEL_MODE_BOAT = "boat";
	public static final String TRAVEL_MODE_FLIGHT = "flight";

	public JourneyPlace destination;
	
	public String mode = TRAVEL_MODE_DRIVING; 
	public DirectionsRoute route;
	
	public boolean isAbleToCalculate = false;
	
	public DirectionDetail() {
		
	}
	
	/**
	 * Rebuilds only destination and mode, in that order; route and isAbleToCalculate keep their
	 * defaults.
	 */
	public DirectionDetail(Parcel parcel) {
		destination = parcel.readParcelable(Place.class.getClassLoader());
		mode = parcel.readString();
	}

}
