/*
 * An `ImageView` that draws, in order, a progress arc behind its image, the image itself, and a
 * second drawable on top. The top drawable rotates while the view is in progress. A
 * `CountDownTimer` drives the rotation: every 16 ms it adds 4 degrees and invalidates, and when
 * its 2 s run finishes it starts itself again. `setInProgress`, `onAttachedToWindow` and
 * `onDetachedFromWindow` start and cancel that timer, while `drawState` reads the same flag to
 * decide whether to rotate. The spinning drawable, from the `spinningDrawable` attribute or
 * `setDrawable`, must be present before the first size change or draw, since both dereference it.
 */
package com.zalvatra.player.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.zalvatra.player.R;
import com.zalvatra.player.ui.view.base.BaseArc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SpinningStateView extends AppCompatImageView {
    private static final String TAG = SpinningStateView.class.getSimpleName();

    /**
     * Android measures arc angles clockwise from 3 o'clock, so −90 starts the arc at 12 o'clock.
     */
    public static final int START_ANGLE = -90;
    /**
     * The shadow inset is the view width divided by this, for example 170/17 = 10 px.
     */
    private static final float SHADOW_PROPORTION = 17f;
    /**
     * Translucent black, alpha 60 of 255, used for the arc's shadow layer.
     */
    private static final int DEFAULT_SHADOW_COLOR = new Color().argb(60, 0, 0, 0);

    private Drawable mSpinningDrawable;
    private int mSpinningCircleColor;
    private float mStrokeWidth;
    private boolean mIsInProgress;
    /**
     * The angle only accumulates and is never wrapped; `Canvas.rotate` accepts any number of
     * degrees.
     */
    private volatile float mRotationAngle;

    private BaseArc mProgressArc;

    /**
     * 16 ms ticks at 4° each give 90 ticks, about 1.44 s, per full turn. Each 2 s run therefore
     * covers roughly 500°.
     */
    private CountDownTimer mFPSTimer = new CountDownTimer(2000, 16) {
        @Override
        public void onTick(long millisUntilFinished) {
            mRotationAngle += 4;
            invalidate(0, 0, getWidth(), getHeight());
        }

        @Override
        public void onFinish() {
            // Restarting on finish keeps the spin going until cancelAnimator is called (by
            // setInProgress(false) or when the view is detached).
            start();
        }
    };

    public SpinningStateView(Context context) {
        super(context);
        init(context, null);
    }

    public SpinningStateView(Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SpinningStateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public void setInProgress(boolean isInProgress) {
        // Repeating the current state returns early, so an already running timer is not started a
        // second time.
        if (mIsInProgress == isInProgress) {
            return;
        }
        if (isInProgress) {
            startAnimator();
        } else {
            cancelAnimator();
        }
        mIsInProgress = isInProgress;
    }

    public void setProgress(int progress) {
        // The arithmetic is integer before the float conversion. Progress 33 gives 11880/100 =
        // 118, not 118.8. Progress is not clamped, so 150 gives a 540° sweep.
        float angle = 360 * progress / 100;
        mProgressArc.setSweepAngle(angle);
    }

    public void setDrawable(Drawable drawable) {
        mSpinningDrawable = drawable;
        // The bounds use the current size, which is 0×0 before layout. `onSizeChanged` later
        // replaces them. A null drawable throws `NullPointerException` here.
        mSpinningDrawable.setBounds(0, 0, getWidth(), getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The arc is drawn first so the image and the spinning drawable paint over it.
        drawShadowBackground(canvas);
        super.onDraw(canvas);
        drawState(canvas);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The arc and the spinning drawable are fitted into a square of the smaller side. The
        // shadow and stroke sizes, however, come from the width alone.
        int size = Math.min(w, h);

        setMeasuredDimension(size, size);

        float shadowSize = w / SHADOW_PROPORTION;

        // Example: w = h = 170 gives stroke ≈ 13.08, shadow 10 and arc rectangle 10..160.
        mStrokeWidth = w / 13f;

        RectF rect = mProgressArc.getRect();
        rect.set(shadowSize, shadowSize, size - shadowSize, size - shadowSize);
        mProgressArc.getPaint().setShadowLayer(shadowSize / 4, -1, 3, DEFAULT_SHADOW_COLOR);

        mProgressArc.setStrokeWidth(mStrokeWidth);

        // The cast applies before the division: (int) 13.08 / 2 = 13 / 2 = 6, so a 170 px view
        // gets bounds 6..164.
        mSpinningDrawable.setBounds((int) mStrokeWidth / 2,
                (int) mStrokeWidth / 2,
                size - (int) mStrokeWidth / 2,
                size - (int) mStrokeWidth / 2);
    }

    private void init(final Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs, R.styleable.SpinningView, 0, 0);
            try {
                mSpinningDrawable = a.getDrawable(R.styleable.SpinningView_spinningDrawable);
                // Without the attribute the colour is 0, which is fully transparent, so the arc
                // would not show.
                mSpinningCircleColor = a.getColor(R.styleable.SpinningView_spinningCircleColor, 0);

            } finally {
                a.recycle();
            }
        }

        // The paint is built even without attributes, so `mProgressArc` always exists after
        // construction.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(mSpinningCircleColor);
        paint.setStyle(Paint.Style.STROKE);
        mProgressArc = new BaseArc(paint);
        mProgressArc.setStartAngle(START_ANGLE);
    }


    private void setLayerTypeSoftware() {
        Class cls = getClass();
        Class[] typeArgs = new Class[2];
        typeArgs[0] = int.class;
        typeArgs[1] = Paint.class;
        Method method;
        try {
            method = cls.getMethod("setLayerType", typeArgs);
            Object[] valueArgs = new Object[2];
            valueArgs[0] = LAYER_TYPE_SOFTWARE;
            valueArgs[1] = null;
            method.invoke(this, valueArgs);
        } catch (NoSuchMethodException e) {

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    private void drawShadowBackground(Canvas canvas) {
        mProgressArc.draw(canvas);
    }

    private void drawState(Canvas canvas) {
        if (mIsInProgress) {
            canvas.save();
            // Rotation is around the view's centre. `save` and `restore` keep the rotation from
            // affecting anything drawn later.
            canvas.rotate(mRotationAngle, getWidth() / 2f, getHeight() / 2f);
            mSpinningDrawable.draw(canvas);
            canvas.restore();
        } else {
            // When not in progress, the drawable is drawn unrotated, but `mRotationAngle` keeps
            // its value, so the next spin resumes from it.
            mSpinningDrawable.draw(canvas);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The spin goes on where it stopped at detach; a timer started while detached starts anew.
        if (mIsInProgress) {
            cancelAnimator();
            startAnimator();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A removed view stops its self-restarting timer, which would otherwise run for ever.
        cancelAnimator();
        super.onDetachedFromWindow();
    }

    private void startAnimator() {
        // A `CountDownTimer` started again runs a fresh 2 s period from now.
        mFPSTimer.start();
    }

    private void cancelAnimator() {
        mFPSTimer.cancel();
    }

}
