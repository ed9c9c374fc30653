/*
 * Response status plus the rows of the matrix.
 */
package com.lantalix.model;

public class DistanceMatrixResult {
	public String status;
	public DistanceMatrixRow[] rows;
}
