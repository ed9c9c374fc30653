/*
 * One page of comments, with a flag and a cursor for fetching the next page.
 */
package com.lantalix.model;

public class CommentsBundle {
	public boolean more;
	public String next_curs;
	public Comment[] comments;
}
