/*
 * One place review: author, language, text, time and rating.
 */
package com.lantalix.model;

public class GooglePlaceReview {
	public String author_name;
	public String author_url;
	public String language;
	public String text;
	public long time;
	public int rating;
}
