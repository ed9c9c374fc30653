/*
 * One data file entry: its type and its data string.
 */
package com.lantalix.model;

public class DataRepository {
	public String type;
	public String data;
}
