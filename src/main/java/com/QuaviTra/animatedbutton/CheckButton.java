package com.QuaviTra.animatedbutton;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

/**
 * Class extending animated button to implement a ToggleButton (checkable and animated).
 * It works the same way ToggleButton works - with OnCheckedChangeListener
 * It works for both states - unchecked and checked.
 * <p>
 * You need to set the resources at least in your xml layout to work properly.
 * Otherwise IllegalStateException will be thrown {@link #init(Context, AttributeSet)}
 */
public class CheckButton extends AnimatedButton {

    private boolean mChecked;
    private OnCheckedChangeListener mOnCheckedChangeListener;

    private int mCheckedResId;
    private int mUnCheckedResId;

    public CheckButton(Context context) {
        super(context);
    }

    public CheckButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckButton(Context context, AttributeSet attrs, int defStyle) {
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
        // Does not notify the listener; only toggleResource does.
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
        // Runs from the AnimatedButton constructor, before this class's field initializers; the
        // fields set here have none, so their values survive. Unlike the base, this also runs with
        // null attrs and throws unless both image resources resolve.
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

        // Images are read first, so a missing image is reported before missing animations.
        super.init(context, attrs);
    }

    @Override
    public void onClick(View v) {
        // The click listener runs before the toggle and sees the old state.
        super.onClick(v);

        toggleResource();
    }

    /**
     * Flips the state, then passes the new state to the listener.
     */
    public void toggleResource() {
        setChecked(!mChecked);

        if (null != mOnCheckedChangeListener) {
            mOnCheckedChangeListener.onCheckedChanged(mChecked);
        }
    }

    /**
     * Interface definition for a callback to be invoked when the checked state is changed
     */
    public static interface OnCheckedChangeListener {
        /**
         * Called when the checked state has changed.
         *
         * @param isChecked The new checked state of buttonView .
         */
        void onCheckedChanged(boolean isChecked);
    }
}
