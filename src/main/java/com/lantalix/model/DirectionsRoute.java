/*
 * A route with legs, bounds, a polyline, and total distance and duration, plus getText, which
 * turns these into a single display line.
 */
package com.lantalix.model;

import android.content.Context;
import android.text.TextUtils;

import com.lantalix.R;

public class DirectionsRoute {

	public DistanceMatrixElement[] legs;
	public GooglePlace.Viewport bounds;
	public String copyrights;
	public OverviewPolyline overview_polyline;
	public String dest_place_id;
	public DistanceMatrixDuration duration;
	public DistanceMatrixDistance distance;
	public boolean not_found = false;
	
	/**
	 * Returns the no-route hint, or "distance, duration". The text is built only when
	 * distance.text is empty, and it is then stored on both objects so later calls reuse it. A
	 * distance of 2500 gives 2.5 through pattern_km; values below 1000 go through pattern_m
	 * unchanged.
	 */
	public String getText(Context context) {
		if (not_found) {
			return context.getString(R.string.hint_no_route_found);
		} else {
			// Generate text based on distance and duration
			if (TextUtils.isEmpty(this.distance.text)) {
				if (this.distance.value >= 1000) {
					this.distance.text = String.format(context.getString(R.string.pattern_km), this.distance.value / 1000f);
				} else {
					this.distance.text = String.format(context.getString(R.string.pattern_m), this.distance.value);
				}
				// Duration is treated as seconds. Up to 65 shows 1 minute, and under 3600 shows
				// whole minutes (600 gives 10). 5400 gives 1 hour plus (5400 − 3600) / 60 = 30
				// minutes; a zero minute remainder is left off.
				if (this.duration.value <= 65) {
					this.duration.text = String.format(context.getString(R.string.format_duration_minute), 1);
				} else if (this.duration.value < 3600) {
					this.duration.text = String.format(context.getString(R.string.format_duration_minute), this.duration.value / 60);
				} else {
					int hours = (this.duration.value / 60 / 60);
					this.duration.text = String.format(context.getString(R.string.format_duration_hour), hours);
					int minutes = (this.duration.value - hours * 60 * 60) / 60;
					if (minutes > 0) {
						this.duration.text = this.duration.text + " " + String.format(
								context.getString(R.string.format_duration_minute), minutes);
					}
				}
			}
			return this.distance.text + ", " + this.duration.text;
		}
	}
	
	public static class OverviewPolyline {
		public String points;		
	}
}
