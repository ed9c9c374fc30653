/*
 * Names a data format and lists the data files that go with it.
 */
package com.lantalix.model;

public class DataManifest {
	public String format;
	public DataRepository[] data_files;
}
