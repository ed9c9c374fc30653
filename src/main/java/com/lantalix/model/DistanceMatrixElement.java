package com.lantalix.model;

/**
 * One matrix cell; toString joins its distance and duration text with a comma.
 */
public class DistanceMatrixElement {
	public DistanceMatrixDistance distance;
	public DistanceMatrixDuration duration;
	public String status;
	
	public String toString() {
		return String.format("%s, %s", distance.text, duration.text);
	}
}
