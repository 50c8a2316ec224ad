/*
 * A `LinearLayout` that keeps a checked flag and publishes it as `android.R.attr.state_checked`,
 * so state-list drawables on this layout react to checking. At construction it reads two animation
 * resources from the `AnimatedButton` styleable; both are required, and a missing one throws
 * `IllegalStateException`. The out animation's listener is this layout, so when the out animation
 * ends the in animation is started, chaining the pair. Only the two-argument constructor exists,
 * so the layout is meant to be created with attributes, as from XML.
 */
package com.zalvatra.player.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Checkable;
import android.widget.LinearLayout;

import com.QuaviTra.animatedbutton.R;

public class CheckableLinearLayout extends LinearLayout implements Checkable, Animation.AnimationListener {
    public static final int UNKNOWN_RES_ID = -1;

    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    private boolean mChecked;

    private Animation mOutAnimation;
    private Animation mInAnimation;


    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mChecked = false;
        init(context, attrs);

    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void setChecked(boolean checked) {
        // Refreshing only on a real change avoids recomputing drawable state for repeated
        // `setChecked` calls with the same value.
        if (checked != mChecked) {
            mChecked = checked;

            refreshDrawableState();
        }
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so that `mergeDrawableStates` has room to add `state_checked`
        // to the parent's states.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    protected void init(Context context, AttributeSet attrs) {
        // Without attributes no animations are loaded, and both animation fields stay null.
        if (attrs == null) {
            return;
        }
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AnimatedButton, 0, 0);
        int outAnimation, inAnimation;
        try {
            outAnimation = a.getResourceId(R.styleable.AnimatedButton_out_animation, UNKNOWN_RES_ID);
            inAnimation = a.getResourceId(R.styleable.AnimatedButton_in_animation, UNKNOWN_RES_ID);
        } finally {
            a.recycle();
        }

        // `UNKNOWN_RES_ID` (−1) is the default returned when an attribute is absent, so this check
        // catches either attribute missing.
        if (outAnimation == UNKNOWN_RES_ID || inAnimation == UNKNOWN_RES_ID) {
            throw new IllegalStateException("Set animations");
        }

        mOutAnimation = AnimationUtils.loadAnimation(context, outAnimation);
        mInAnimation = AnimationUtils.loadAnimation(context, inAnimation);
        // Only the out animation gets the listener, so the in animation's end starts nothing
        // further and the chain runs once per out animation.
        mOutAnimation.setAnimationListener(this);
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // `Animation.start` only marks the animation to begin at its next frame; it plays on
        // whichever view it has been set on.
        mInAnimation.start();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return super.onTouchEvent(e);
    }
}
