/*
 * Immutable event carrying only a name, delivered through VideoEventListener.onPlay.
 */
package com.zalvatra.core.event;

public class VideoEvent {

    private String name;

    public VideoEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
