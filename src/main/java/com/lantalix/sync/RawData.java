/*
 * Holds a data string and its type as public fields.
 */
package com.lantalix.sync;

public class RawData {
    public String data;
    public String type;
}
