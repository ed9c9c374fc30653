/*
 * Holds a single auth token string.
 */
package com.lantalix.model;

public class AuthToken {
	public String token;
}
