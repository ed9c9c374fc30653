/*
 * Result wrapper whose results field carries an array of messages.
 */
package com.lantalix.model;

public class MessagesBundle extends LantalixDataResult {

    public Message results[];
}
