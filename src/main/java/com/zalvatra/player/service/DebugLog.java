/*
 * Throwable subclass carrying only a message, for passing text where a Throwable is expected.
 */
package com.zalvatra.player.service;

public class DebugLog extends Throwable {

    public DebugLog(String message) {
        super(message);
    }

}
