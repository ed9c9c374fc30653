/*
 * Result holding an array of journeys; the constructor does nothing.
 */
package com.lantalix.model;

public class SyncJourneysResult extends LantalixDataResult {

    public Journey[] results;

    public SyncJourneysResult() {
    }
}
