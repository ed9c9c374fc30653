/*
 * Base for map service responses; status starts as an empty string rather than null.
 */
package com.lantalix.model;

public class GoogleDataResult {

	public static final String RESULT_OK = "OK";
	public static final String RESULT_INVALID_REQUEST = "INVALID_REQUEST";
	
	public String status = "";
	
}
