package com.QuaviTra.animatedbutton;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Special (delayed) AnimatedButton implementation.
 * A click is performed only once the button has been held for CONFIRM_DURATION.
 * Works with ACTION_DOWN, ACTION_UP, ACTION_MOVE and ACTION_CANCEL
 */
public class DelayedAnimatedButton extends AnimatedButton {

    private static final String TAG = DelayedAnimatedButton.class.getSimpleName();
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the view.
     */
    private Handler mHandler = new Handler();
    private long then;
    /**
     * Set once this press has clicked, so that its later MOVE and UP events click no more; cleared
     * on the next DOWN.
     */
    private boolean mClicked;

    public DelayedAnimatedButton(Context context) {
        super(context);
    }

    public DelayedAnimatedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DelayedAnimatedButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private static final long CONFIRM_DURATION = 3000L; // 3s

    /**
     * Fires if the press lasts CONFIRM_DURATION without an UP or CANCEL removing it.
     */
    private Runnable mClickRunnable = new Runnable() {
        @Override
        public void run() {
            mClicked = true;
            DelayedAnimatedButton.this.onClick(DelayedAnimatedButton.this);
        }
    };


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mClicked = false;
            mHandler.postDelayed(mClickRunnable, CONFIRM_DURATION);
            startOutAnimation();
            then = System.currentTimeMillis();
            // Returning true keeps UP, MOVE and CANCEL coming to this view.
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Any release removes the pending runnable; past 3000 ms it also clicks directly,
            // unless this press has already clicked.
            if (System.currentTimeMillis() - then > CONFIRM_DURATION && !mClicked) {
                mHandler.removeCallbacks(mClickRunnable);
                onClick(DelayedAnimatedButton.this);
                startInAnimation();
            } else {
                mHandler.removeCallbacks(mClickRunnable);
                startInAnimation();
            }
            return false;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (System.currentTimeMillis() - then > CONFIRM_DURATION && !mClicked) {
                mHandler.removeCallbacks(mClickRunnable);
                mClicked = true;
                onClick(DelayedAnimatedButton.this);
                startInAnimation();
                return false;
            }
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            mHandler.removeCallbacks(mClickRunnable);
            startInAnimation();
        }
        return true;
    }

    @Override
    protected void startOutAnimation() {
        // No listener here, so pressing alone never clicks.
        startAnimation(mOutAnimation);
    }
}
