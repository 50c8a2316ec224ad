/*
 * Draws an open arc inside the shape's rect with its paint, using either the stored start and
 * sweep angles or angles passed per call. The radius is read back as half the rect width, and the
 * stroke width is written into the held Paint object.
 */
package com.zalvatra.player.ui.view.base;

import android.graphics.Canvas;
import android.graphics.Paint;

public class BaseArc extends BaseShape {

    private float mStartAngle;
    private float mSweepAngle;
    private float mRadius;
    private float mStrokeWidth;

    public BaseArc(Paint paint) {
        super(paint);
    }

    public BaseArc(Paint paint, float startAngle, float sweepAngle) {
        super(paint);
        mStartAngle = startAngle;
        mSweepAngle = sweepAngle;
    }

    public float getStartAngle() {
        return mStartAngle;
    }

    public void setStartAngle(float startAngle) {
        mStartAngle = startAngle;
    }

    public float getSweepAngle() {
        return mSweepAngle;
    }

    public void setSweepAngle(float sweepAngle) {
        mSweepAngle = sweepAngle;
    }

    /**
     * Example: a rect spanning 10 to 110 horizontally gives a radius of 50.
     */
    public float getRadius() {
        // calculate from rect
        return (getRect().right - getRect().left) / 2;
    }

    public void setRadius(float radius) {
        mRadius = radius;
    }

    public float getStrokeWidth() {
        return mStrokeWidth;
    }

    public void setStrokeWidth(float width) {
        mStrokeWidth = width;
        getPaint().setStrokeWidth(mStrokeWidth);
    }

    @Override
    public void draw(Canvas canvas) {
        // Canvas.drawArc treats its third argument as a sweep, so mSweepAngle is measured from the
        // start angle. useCenter false draws an open arc.
        canvas.drawArc(getRect(), getStartAngle(), getSweepAngle(), false, getPaint());
    }

    /**
     * Angles are in degrees as Canvas.drawArc takes them; the stored angles stay unchanged.
     */
    public void draw(Canvas canvas, float startAngle, float sweepAngle) {
        canvas.drawArc(getRect(), startAngle, sweepAngle, false, getPaint());
    }

}
