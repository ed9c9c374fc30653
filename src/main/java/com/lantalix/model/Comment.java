/*
 * One comment: its author, its content, and its creation time as text and as a Date.
 */
package com.lantalix.model;

import java.util.Date;

public class Comment {
	public String id;
	public User owner;
	public String created_time;
	public String content;	
	public Date createdUTCTime;
}
