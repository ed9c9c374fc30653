/*
 * Holds whether an item is liked and its like count.
 */
package com.lantalix.model;

public class LikeResult {

    public boolean is_like;
    public int num_likes;
}
