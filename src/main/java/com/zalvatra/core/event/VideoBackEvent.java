package com.zalvatra.core.event;

/**
 * Sent by a game scene when it goes back; name is the screen it leaves, whose picture the host
 * shows.
 */
public class VideoBackEvent {

    private String name;

    /**
     * The name is stored as given, and null is not rejected.
     */
    public VideoBackEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
