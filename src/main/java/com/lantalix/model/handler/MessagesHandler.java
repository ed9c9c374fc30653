/*
 * Declares an empty MessagesHandler class with no members.
 */
package com.lantalix.model.handler;

public class MessagesHandler {
}
