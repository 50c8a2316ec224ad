/*
 * An `ImageView` that measures itself to keep the drawable's aspect ratio when exactly one
 * measure-spec size is zero. Only the spec sizes are read, not their modes, so a zero from
 * `UNSPECIFIED` and a zero from `EXACTLY` are treated alike. With no drawable it measures as 0×0,
 * and when both sizes are non-zero they are used as given.
 */
package com.zalvatra.player.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class ScaleImageView extends AppCompatImageView {


    public ScaleImageView(Context context) {
        super(context);
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            Drawable d = getDrawable();

            if (d == null) {
                setMeasuredDimension(0, 0);
            } else {
                int measuredHeight, measuredWidth;
                int widthSize = MeasureSpec.getSize(widthMeasureSpec);
                int heightSize = MeasureSpec.getSize(heightMeasureSpec);
                if (heightSize == 0 && widthSize == 0) {
                    measuredHeight = heightSize;
                    measuredWidth = widthSize;
                } else if (heightSize == 0) {
                    measuredWidth = widthSize;
                    // Example: width 300 with a 200×100 drawable gives height 300·100/200 = 150.
                    // Multiplication happens before the integer division, which keeps precision.
                    measuredHeight = widthSize * d.getIntrinsicHeight() / d.getIntrinsicWidth();
                } else if (widthSize == 0) {
                    measuredWidth = heightSize * d.getIntrinsicWidth() / d.getIntrinsicHeight();
                    measuredHeight = heightSize;
                } else {
                    measuredHeight = heightSize;
                    measuredWidth = widthSize;
                }
                setMeasuredDimension(measuredWidth, measuredHeight);
            }
        } catch (Exception e) {
            // An intrinsic dimension of 0 makes the integer division throw `ArithmeticException`,
            // and measuring then falls back to the standard `ImageView` rules.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        requestLayout();
    }
}
