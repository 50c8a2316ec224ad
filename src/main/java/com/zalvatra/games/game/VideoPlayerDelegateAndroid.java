/*
 * Supplies video players by building a VideoPlayerAndroid sized to the requested width and height.
 */
package com.zalvatra.games.game;

import com.zalvatra.core.video.VideoPlayer;
import com.zalvatra.core.video.VideoPlayerDelegate;

public class VideoPlayerDelegateAndroid implements VideoPlayerDelegate {
    @Override
    public VideoPlayer createPlayer(float width, float height) {
        return new VideoPlayerAndroid(width,height);
    }
}
