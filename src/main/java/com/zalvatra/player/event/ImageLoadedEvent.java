/*
 * Immutable event carrying the integer id of a loaded image.
 */
package com.zalvatra.player.event;

public class ImageLoadedEvent {
    private final int id;

    public ImageLoadedEvent(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
