/*
 * Holds one post: ids, owner, tagged people, place, an attached journey, like, comment and view
 * counters, and two timestamps stored as doubles. The type field takes one of the constants below.
 * The constructor sets strings to empty and numbers to zero, so a fresh post is a private
 * check-in.
 */
package com.lantalix.model;

public class Post {

    public static final int TYPE_CHECK_IN = 1;
    public static final int TYPE_JOURNEY = 2;
    public static final int TYPE_PLAN = 3;
    public static final int TYPE_QUESTION = 4;
    public static final int TYPE_AD = 100;

    public String id;
    public String client_id;
    public String[] previews;
    public User owner;
    public User[] tagged_people;
    public Place place;
    public int type;
    public String description;
    public int permission;
    public Journey attachment;
    public boolean is_suggestion;
    public String secondary_text;
    public String url;
    public int num_likes;
    public int num_comments;
    public int num_views;
    public boolean is_like;
    public Comment last_comment;
    public double event_timestamp;
    public double created_timestamp;
    public boolean deleted;

    /**
     * Arrays and object fields such as owner, place and attachment are left null here.
     */
    public Post() {
        this.id = "";
        this.client_id = "";
        this.description = "";
        this.type = Post.TYPE_CHECK_IN;
        this.permission = Journey.PERMISSION_PRIVATE;
        this.is_suggestion = false;
        this.num_likes = 0;
        this.num_comments = 0;
        this.num_views = 0;
        this.is_like = false;
        this.event_timestamp = 0;
        this.created_timestamp = 0;
        this.deleted = false;
    }
}
