/*
 * Groups a place's description, photos and direction details under an id.
 */
package com.lantalix.model;

public class PlaceExtra {

    public String id;

    public String desc;

    public Photo[] photos;

    public DirectionDetail directions;
}
