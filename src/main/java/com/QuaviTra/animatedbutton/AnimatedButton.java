package com.QuaviTra.animatedbutton;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * View to make an ImageView react on touch events with a scale animation.
 * <p>
 * To define in/out animations please add these attributes to your xml layout
 * with reference to custom animation resource - ONLY AVAILABLE WITH NAMESPACE xmlns:animate="http://schemas.android.com/apk/res/com.QuaviTra.animatedbutton"
 * Out animation (armed) : animate:out_animation="@anim/scale_out"
 * In animation (idle): animate:in_animation="@anim/scale_in"
 * <p/>
 * To listen for a click, use setOnClickListener
 */
public class AnimatedButton extends AppCompatImageView implements View.OnClickListener {

    /**
     * Default for getResourceId; getting it back means the attribute is unset.
     */
    public static final int UNKNOWN_RES_ID = -1;
    protected Animation mOutAnimation;
    protected Animation mInAnimation;

    public AnimatedButton(Context context) {
        super(context);
        init(context, null);
    }

    public AnimatedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AnimatedButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startOutAnimation();
            // Returning false on ACTION_DOWN stops the rest of the gesture reaching this view, so
            // the click comes from the out animation's end action.
            return false;
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL ||
                event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            startInAnimation();
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // While the out animation runs, its end starts the in animation.
            if (this.getAnimation() == null)
                startInAnimation();
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        // performClick notifies the listener set via setOnClickListener; subclasses override
        // onClick to add to this.
        super.performClick();
    }

    /**
     * Initialize custom in/out animations from the layout attributes.
     */
    protected void init(Context context, AttributeSet attrs) {
        // Views created in code skip attribute loading and never throw here; they play the
        // default scale_out / scale_in.
        if (attrs == null) {
            mOutAnimation = AnimationUtils.loadAnimation(context, R.anim.scale_out);
            mInAnimation = AnimationUtils.loadAnimation(context, R.anim.scale_in);
            return;
        }
        Resources.Theme theme = context.getTheme();
        TypedArray attrsTypedArray = theme.obtainStyledAttributes(attrs, R.styleable.AnimatedButton, 0, 0);

        int outAnimationId;
        int inAnimationId;
        try {
            outAnimationId = attrsTypedArray.getResourceId(R.styleable.AnimatedButton_out_animation, UNKNOWN_RES_ID);
            inAnimationId = attrsTypedArray.getResourceId(R.styleable.AnimatedButton_in_animation, UNKNOWN_RES_ID);
        } finally {
            // Recycled in finally, even if a read throws.
            attrsTypedArray.recycle();
        }

        // Both animation attributes are required.
        if (outAnimationId == UNKNOWN_RES_ID || inAnimationId == UNKNOWN_RES_ID) {
            throw new IllegalStateException("Set animations");
        } else {
            mOutAnimation = AnimationUtils.loadAnimation(context, outAnimationId);
            mInAnimation = AnimationUtils.loadAnimation(context, inAnimationId);
        }
    }

    protected void startOutAnimation() {
        // Plays the out animation. Its end clicks only if it ends normally: an in animation
        // started first takes this listener off before it cancels the out animation.
        mOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                AnimatedButton.this.onClick(AnimatedButton.this);
                startInAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(mOutAnimation);
    }

    protected void startInAnimation() {
        if (null != this.getAnimation()) {
            getAnimation().setAnimationListener(null);
            getAnimation().cancel();
        }
        startAnimation(mInAnimation);
    }
}
