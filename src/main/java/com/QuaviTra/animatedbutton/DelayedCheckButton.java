package com.QuaviTra.animatedbutton;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Toggle button where a touch down checks at once, but unchecking needs a hold of
 * CONFIRM_DURATION. Example: unchecked, press gives checked and onStarted; release at 1 s gives
 * onShortClickChecked and it stays checked; press again and hold 3 s and the timer unchecks.
 */
public class DelayedCheckButton extends AnimatedButton {

    private static final String TAG = DelayedCheckButton.class.getSimpleName();
    private Handler mHandler = new Handler();
    private long then;
    private static final long CONFIRM_DURATION = 3000L; // 3s
    /**
     * Set when the timer click has fired so that UP and MOVE of the same gesture do not toggle
     * again; cleared on the next DOWN.
     */
    private boolean mSkipTouchEvents;

    private Runnable mClickRunnable = new Runnable() {
        @Override
        public void run() {
            mSkipTouchEvents = true;
            DelayedCheckButton.this.onClick(DelayedCheckButton.this);
        }
    };


    /**
     * Assigned in init, which runs from the super constructor; they have no initializers, so those
     * values survive.
     */
    private boolean mChecked;
    private OnCheckedChangeListener mOnCheckedChangeListener;
    private int mCheckedResId;
    private int mUnCheckedResId;

    /**
     * Listener with additional callbacks for the start of a check and for short clicks.
     */
    public static interface OnCheckedChangeListener extends CheckButton.OnCheckedChangeListener {
        /**
         * Called on touch down when the button was unchecked and has just been checked.
         */
        void onStarted();

        /**
         * Called when a checked button is released before the confirm duration has elapsed.
         */
        void onShortClickChecked();
    }

    public DelayedCheckButton(Context context) {
        super(context);
    }

    public DelayedCheckButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DelayedCheckButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Return whether the checkbox is currently checked.
     *
     * @return current checked state
     */
    public boolean isChecked() {
        return mChecked;
    }

    /**
     * Change the checked state of the view
     *
     * @param checked true if the ToggleButton should be checked, false otherwise
     */
    public void setChecked(boolean checked) {
        mChecked = checked;
        setImageResource(mChecked ? mCheckedResId : mUnCheckedResId);
        invalidate();
    }

    /**
     * Register a callback to be invoked when the checked state of this button
     * changes.
     *
     * @param listener the callback to call on checked state change
     */
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    /**
     * Initialize custom image state animations. Checked resource and unchecked resource are needed.
     */
    protected void init(Context context, AttributeSet attrs) {
        Resources.Theme theme = context.getTheme();
        TypedArray attrsTypedArray = theme.obtainStyledAttributes(attrs, R.styleable.CheckButton, 0, 0);

        mCheckedResId = attrsTypedArray.getResourceId(R.styleable.CheckButton_checked_resource, UNKNOWN_RES_ID);
        mUnCheckedResId = attrsTypedArray.getResourceId(R.styleable.CheckButton_unchecked_resource, UNKNOWN_RES_ID);
        attrsTypedArray.recycle();

        if (mCheckedResId == UNKNOWN_RES_ID || mUnCheckedResId == UNKNOWN_RES_ID) {
            throw new IllegalStateException("No checked / unchecked resources");
        } else {
            // mChecked is still false here, so this shows the unchecked image.
            setChecked(mChecked); // To change the resource
        }

        super.init(context, attrs);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        toggleResource();
    }

    public void toggleResource() {
        setChecked(!mChecked);

        if (null != mOnCheckedChangeListener) {
            mOnCheckedChangeListener.onCheckedChanged(mChecked);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mSkipTouchEvents = false;
            // Posted in both states, so holding a press that has just checked the button unchecks
            // it after CONFIRM_DURATION.
            mHandler.postDelayed(mClickRunnable, CONFIRM_DURATION);
            startOutAnimation();
            then = System.currentTimeMillis();
            // An unchecked press checks at once; a checked press falls through to the final return
            // true, so the gesture keeps arriving.
            if (!mChecked) {
                onClick(this);
                if (null != mOnCheckedChangeListener) {
                    mOnCheckedChangeListener.onStarted();
                }
                return true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP && !mSkipTouchEvents) {
            if (System.currentTimeMillis() - then > CONFIRM_DURATION) {
                mHandler.removeCallbacks(mClickRunnable);
                onClick(DelayedCheckButton.this);
                startInAnimation();
            } else if (!mChecked) {
                mHandler.removeCallbacks(mClickRunnable);
                onClick(this);
                return true;
            } else {
                // Early release of a checked button keeps it checked and reports a short click.
                mHandler.removeCallbacks(mClickRunnable);
                startInAnimation();
                if (null != mOnCheckedChangeListener) {
                    mOnCheckedChangeListener.onShortClickChecked();
                }
                return false;
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Moving after CONFIRM_DURATION clicks unless the timer already did.
            if (System.currentTimeMillis() - then > CONFIRM_DURATION && !mSkipTouchEvents) {
                mHandler.removeCallbacks(mClickRunnable);
                onClick(DelayedCheckButton.this);
                startInAnimation();
            }
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            mHandler.removeCallbacks(mClickRunnable);
            startInAnimation();
        }
        return true;
    }

    @Override
    protected void startOutAnimation() {
        // No listener, so pressing alone never clicks; clicks come from touch handling and the
        // timer.
        startAnimation(mOutAnimation);
    }

}
