/*
 * Distance as display text plus an int value.
 */
package com.lantalix.model;

public class DistanceMatrixDistance {
	public String text;
	public int value;
}
