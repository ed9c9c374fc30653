/*
 * Result wrapper carrying list items alongside LantalixDataResult's own fields.
 */
package com.lantalix.model;

public class ListItemResult extends LantalixDataResult {

    public ListItem[] results;
}
