/*
 * Creates a VideoPlayer from the two float size values rWidth and rHeight.
 */
package com.zalvatra.core.video;

public interface VideoPlayerDelegate {

    VideoPlayer createPlayer(float rWidth, float rHeight);
}
