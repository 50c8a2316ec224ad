/*
 * Draws a rectangle with rounded corners as a closed Path built from quadratic curves and straight
 * edges.
 */
package com.zalvatra.player.ui.view.base;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class BaseRoundShape extends BaseShape {

    private float mRoundX;
    private float mRoundY;
    /**
     * One Path reused across draws; it is reset and rebuilt on each draw.
     */
    private Path path = new Path();

    public BaseRoundShape(Paint paint) {
        super(paint);
    }

    public BaseRoundShape(RectF rect, Paint paint) {
        super(rect, paint);
    }

    public void setRoundX(float roundX) {
        mRoundX = roundX;
    }

    public void setRoundY(float roundY) {
        mRoundY = roundY;
    }

    @Override
    public void draw(Canvas canvas) {
        drawRoundRect(getRect().left, getRect().top, getRect().right, getRect().bottom, getPaint(), mRoundX, mRoundY, canvas);
    }

    private void drawRoundRect(float left, float top, float right, float bottom, Paint paint, float x, float y, Canvas canvas) {
        path.reset();

        // Radii are clamped to 0 and to half a side: a 100x40 rect with radii 45 keeps x at 45 but
        // cuts y to 20, leaving straight edges of 10 and 0.
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        float width = right - left;
        float height = bottom - top;
        if (x > width / 2) x = width / 2;
        if (y > height / 2) y = height / 2;
        float widthMinusCorners = (width - (2 * x));
        float heightMinusCorners = (height - (2 * y));

        // Starts on the right edge just below the top and goes counter-clockwise in relative
        // moves; each corner is a quadratic curve whose control point is the rect's corner.
        path.moveTo(right, top + y);
        path.rQuadTo(0, -y, -x, -y);//top-right corner
        path.rLineTo(-widthMinusCorners, 0);
        path.rQuadTo(-x, 0, -x, y); //top-left corner
        path.rLineTo(0, heightMinusCorners);

        path.rQuadTo(0, y, x, y);//bottom-left corner
        path.rLineTo(widthMinusCorners, 0);
        path.rQuadTo(x, 0, x, -y); //bottom-right corner
        path.rLineTo(0, -heightMinusCorners);

        path.close();

        canvas.drawPath(path, paint);
    }

}
