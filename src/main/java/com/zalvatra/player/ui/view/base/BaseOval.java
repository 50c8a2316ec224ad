/*
 * Draws the ellipse inscribed in the shape's rect, filled or outlined according to the paint's
 * style.
 */
package com.zalvatra.player.ui.view.base;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class BaseOval extends BaseShape {

    public BaseOval(Paint paint) {
        super(paint);
    }

    public BaseOval(RectF rect, Paint paint) {
        super(rect, paint);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawOval(getRect(), getPaint());
    }

}
