/*
 * Place details with nested geometry, opening hours and viewport types; place_id and name start as
 * empty strings.
 */
package com.lantalix.model;

public class GooglePlace {
	
	public String place_id = "";
	public String name = "";
	public String formatted_address;
	public Geometry geometry;
	public float rating;
	public int user_ratings_total;
	public GooglePlacePhoto[] photos;
	public GooglePlaceReview[] reviews;
	public OpeningHours opening_hours;
	public String[] types;
	public boolean permanently_closed = false;
	
	public static class Geometry {
		public GeoPoint location;
		public Viewport viewport;
	}

	public static class OpeningHours {
		/**
		 * A boxed Boolean, so it can hold null as well as true or false.
		 */
		public Boolean open_now;
		public String[] weekday_text;
		public OpeningHoursPeriod[] periods;
	}
	
	public static class OpeningHoursPeriod {
		public OpeningHoursPeriodDay open;
		public OpeningHoursPeriodDay close;
	}
	
	/**
	 * day starts at 0 and time starts as an empty string.
	 */
	public static class OpeningHoursPeriodDay {
		public int day = 0;
		public String time = "";
	}
	
	public static class Viewport {
		public GeoPoint northeast;
		public GeoPoint southwest;
	}
}
