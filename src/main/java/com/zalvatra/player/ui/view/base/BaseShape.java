/*
 * Base for drawable shapes, holding a bounding RectF and a Paint by reference that subclasses use
 * in draw. The one-argument constructor starts with an empty rect.
 */
package com.zalvatra.player.ui.view.base;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public abstract class BaseShape {

    private RectF mRect;
    private Paint mPaint;

    public BaseShape(Paint paint) {
        this(new RectF(), paint);
    }

    public BaseShape(RectF rect, Paint paint) {
        mRect = rect;
        mPaint = paint;
    }

    /**
     * The returned rect is the one drawn, so changing it in place, as VideoItemView does, moves
     * the shape.
     */
    public RectF getRect() {
        return mRect;
    }

    public void setRect(RectF rect) {
        mRect = rect;
    }

    public Paint getPaint() {
        return mPaint;
    }

    public void setPaint(Paint paint) {
        mPaint = paint;
    }

    public abstract void draw(Canvas canvas);
}
