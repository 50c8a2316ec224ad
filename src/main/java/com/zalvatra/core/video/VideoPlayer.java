package com.zalvatra.core.video;

import com.badlogic.gdx.files.FileHandle;

import java.io.FileNotFoundException;

/**
 * A video player that draws into the game's frame. Built by VideoPlayerDelegate.createPlayer.
 */
public interface VideoPlayer {

    /**
     * Starts playing file. Throws FileNotFoundException when the file does not exist.
     */
    void play(FileHandle file) throws FileNotFoundException;

    /**
     * Draws the current frame; called from the game's render loop.
     */
    void render();

    boolean isPlaying();

    /**
     * True once enough of the video is decoded to draw frames.
     */
    boolean isBuffered();

    void stop();

    void dispose();

    /**
     * The listener is told when the video reaches its end.
     */
    void setOnCompletionListener(CompletionListener listener);

    interface CompletionListener {
        void onCompletionListener(FileHandle file);
    }
}
