/*
 * Comment count paired with the most recent comment.
 */
package com.lantalix.model;

public class CommentResult {
	public int num_comments;
	public Comment last_comment;
}
