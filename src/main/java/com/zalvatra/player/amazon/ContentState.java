package com.zalvatra.player.amazon;

/**
 * Stored state of a downloadable file, the same three states StateHolder codes as 0, 1 and 2.
 */
public enum ContentState {
    NOT_DOWNLOADED,
    DOWNLOADING,
    DOWNLOADED
}
