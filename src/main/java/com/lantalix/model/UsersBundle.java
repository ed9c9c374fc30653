/*
 * Users page with two separate arrays, a more flag and a cursor.
 */
package com.lantalix.model;

public class UsersBundle {
    public User[] results;
    public User[] users;
    public boolean more;
    public String cursor;
}
