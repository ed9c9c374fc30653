/*
 * One review: author, text, integer rating, referenced journey and timestamps.
 */
package com.lantalix.model;

public class PlaceReview {

    public User user;
    public String desc;
    public int rating;
    public Journey reference;
    public String created_time;
    public String updated_time;

}
