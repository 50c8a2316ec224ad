package com.zalvatra.games.tween;

import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;

import com.badlogic.gdx.graphics.g2d.Sprite;

public class ScratchLetterAnimationHolder
{
    /**
     * Rows are y offset, x offset and rotation, scaled by yScale, xScale and angleScale; the last
     * row ends at the start point with rotation 0.
     */
    private float[][] controlPoints = new float[][]{
        new float[]{0.62f, -0.5f, -0.005f}
        , new float[]{0.7f, -1.5f, -0.001f}
        , new float[]{0.51f, -2.7f, -0.015f}
        , new float[]{0.0f, -3.2f, -0.02f}
        , new float[]{0.75f, -2.5f, -0.01f}
        , new float[]{0.81f, -1.0f, -0.001f}
        , new float[]{0.71f, 1.0f, 0.007f}
        , new float[]{0.0f, 1.7f, -0.02f}
        , new float[]{0.58f, 0.0f, 0.0f}
        , new float[]{0.76f, -0.5f, 0.011f}
        , new float[]{0.58f, -1.0f, 0.002f}
        , new float[]{0.0f, -1.1f, 0.0f}
        , new float[]{0.15f, -0.5f, 0.0f}
        , new float[]{0.0f, 0.0f, 0.0f}
    };


    public Timeline createSequence(Sprite sprite, float yScale, float xScale, float angleScale)
    {
        // Offsets are taken from the position read here, at call time.
        float x = sprite.getX();
        float y = sprite.getY();
        Timeline timeline = Timeline.createSequence();
        timeline.beginSequence();
        timeline.pushPause(0.15f);

        for(float[] point : controlPoints)
        {
            // POSITION_XY_ROTATION sets x, y and rotation together; the 0.15 s pause plus 14 steps
            // of 0.07 s totals 1.13 s.
            timeline.push(Tween.to(sprite, SpriteAccessor.POSITION_XY_ROTATION, 0.07f).target(x + point[1]*xScale, y + point[0]*yScale, 0.0f + point[2]*angleScale));
        }

        timeline.end();
        return timeline;
    }
}
