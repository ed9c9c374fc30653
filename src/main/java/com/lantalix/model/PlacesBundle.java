/*
 * Page of places with a cursor string and a more flag that starts false.
 */
package com.lantalix.model;

public class PlacesBundle {
    public Place[] results;
    public String cursor;
    public boolean more = false;
}
