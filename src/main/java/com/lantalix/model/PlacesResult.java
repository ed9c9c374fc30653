package com.lantalix.model;

/**
 * Holds either lantalix places in data or Google place results with their search centre.
 */
public class PlacesResult extends LantalixDataResult {
    public Place[] data;

    //google_place:
    public GooglePlace[] results;
    public GeoPoint location;
    public int radius;
}
