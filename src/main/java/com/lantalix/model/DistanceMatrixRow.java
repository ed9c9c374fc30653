/*
 * One row of matrix elements.
 */
package com.lantalix.model;

public class DistanceMatrixRow {
	public DistanceMatrixElement[] elements;
}
