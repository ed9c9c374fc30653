/*
 * Autocomplete response: matching users together with the query they answer.
 */
package com.lantalix.model;

public class UsersAutocompleteResult {
    public User[] results;
    public String query;
}
