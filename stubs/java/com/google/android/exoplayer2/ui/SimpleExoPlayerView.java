/*
 * Stand-in for ExoPlayer r2.5's SimpleExoPlayerView (ExoPlayer of the r2.5 API is not served): a
 * FrameLayout holding the video surface (a SurfaceView it creates) and the player it shows. The
 * stand-in player draws nothing onto the surface.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

public final class SimpleExoPlayerView extends FrameLayout {

    private final SurfaceView surfaceView;
    private SimpleExoPlayer player;

    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    /** The player shown in this view; null detaches it. */
    public void setPlayer(SimpleExoPlayer player) {
        this.player = player;
    }

    /** The view the video is drawn onto. */
    public View getVideoSurfaceView() {
        return surfaceView;
    }
}
