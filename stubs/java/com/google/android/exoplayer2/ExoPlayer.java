/*
 * Stand-in for ExoPlayer r2.5's ExoPlayer (ExoPlayer of the r2.5 API is not served): the player
 * type and its r2.5 listener name, the same callbacks as Player.EventListener.
 */
package com.google.android.exoplayer2;

public interface ExoPlayer extends Player {

    /** r2.5 keeps this name for Player.EventListener. */
    interface EventListener extends Player.EventListener {
    }
}
