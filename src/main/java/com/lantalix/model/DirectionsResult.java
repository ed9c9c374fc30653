/*
 * Directions response that holds the candidate routes alongside the inherited status.
 */
package com.lantalix.model;

public class DirectionsResult extends GoogleDataResult {

	public DirectionsRoute[] routes;
	
}
