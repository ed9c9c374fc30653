/*
 * Status strings for the connection between two users.
 */
package com.lantalix.model;

public class Connections {
	public static final String STATUS_NONE = "none";

	public static final String STATUS_SENT = "sent";
	public static final String STATUS_WAIT = "wait";

	public static final String STATUS_FRIEND = "friend";
	
}
