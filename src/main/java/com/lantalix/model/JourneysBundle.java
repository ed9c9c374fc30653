package com.lantalix.model;

/**
 * One page of journeys; cursor is passed back to fetch the page that follows.
 */
public class JourneysBundle {

    public Journey[] journeys;
    public String cursor; // cursor for the next page
    public boolean more; // more pages to fetch
}
