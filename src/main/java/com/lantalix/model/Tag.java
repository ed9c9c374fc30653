package com.lantalix.model;

/**
 * Single tag; name must match the json key.
 */
public class Tag {

    /**
     * Json attributes, this must mapped to json response result names
     */
    public String name;

}
