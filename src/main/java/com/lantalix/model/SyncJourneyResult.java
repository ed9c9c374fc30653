/*
 * Pairs one journey with its last_updated_time, stored as a double.
 */
package com.lantalix.model;

public class SyncJourneyResult {

    public Journey journey;
    public double last_updated_time;

    public SyncJourneyResult() {
    }
}
