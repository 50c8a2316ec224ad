/*
 * Immutable event pairing a moving or not-moving flag with a file name, both fixed at
 * construction.
 */
package com.zalvatra.player.event;

public class MovingEvent {
    private final boolean isMoving;
    private final String fileName;

    public MovingEvent(boolean isMoving, String fileName) {
        this.isMoving = isMoving;
        this.fileName = fileName;
    }

    public boolean isMoving() {
        return isMoving;
    }

    public String getFileName() {
        return fileName;
    }
}
