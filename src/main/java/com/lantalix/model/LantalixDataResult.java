/*
 * Common response fields: status, message, and a paging flag with its cursor.
 */
package com.lantalix.model;

public class LantalixDataResult {

	public static final String RESULT_OK = "OK";
	
	public String status;
	public String message;
	public boolean more;
	public String cursor;
	
}
