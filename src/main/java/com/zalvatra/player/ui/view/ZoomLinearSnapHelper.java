/*
 * Adds a switch to LinearSnapHelper that turns snapping off: while disabled, flings are handed
 * back to the RecyclerView and no view is chosen to snap to.
 */
package com.zalvatra.player.ui.view;

import android.view.View;

import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

public class ZoomLinearSnapHelper extends LinearSnapHelper {

    private boolean mIsDisabled;

    public void setIsDisabled(boolean isDisabled) {
        mIsDisabled = isDisabled;
    }

    @Override
    public boolean onFling(int velocityX, int velocityY) {
        if (mIsDisabled) {
            return false;
        } else {
            return super.onFling(velocityX, velocityY);
        }
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        // Returning null means no snap distance is computed, so the list stays where it stopped.
        if (mIsDisabled) {
            return null;
        } else {
            return super.findSnapView(layoutManager);
        }
    }
}
