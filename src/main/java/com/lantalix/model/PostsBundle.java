/*
 * Posts page with a separate suggestion_cursor string next to the results.
 */
package com.lantalix.model;

public class PostsBundle extends LantalixDataResult {
    public Post[] results;
    public String suggestion_cursor;
}
