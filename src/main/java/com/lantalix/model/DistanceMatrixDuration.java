/*
 * Duration as display text plus an int value.
 */
package com.lantalix.model;

public class DistanceMatrixDuration {
	public String text;
	public int value;
}
