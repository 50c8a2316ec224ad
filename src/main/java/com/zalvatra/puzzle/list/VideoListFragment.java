/*
 * Hosts the puzzle picture grid. It measures the full display, builds a VideoListAdapter over the
 * names string array, and lays it out in two columns with spacing. The adapter's frame loop runs
 * between onResume and onPause. A tap either posts a BuyEvent for a locked item or opens
 * GameActivity with the tapped picture's name, list position and on-screen bounds. addOnScroll,
 * given three views by the caller, slides two buttons apart as the list scrolls and fades the
 * third.
 */
package com.zalvatra.puzzle.list;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.zalvatra.common.BaseFullScreenActivity;
import com.zalvatra.common.UserPreferences;
import com.zalvatra.puzzle.GameActivity;
import com.zalvatra.puzzle.R;
import com.zalvatra.puzzle.event.BuyEvent;
import com.zalvatra.puzzle.event.ItemClickEvent;
import com.zalvatra.puzzle.event.ItemClickListener;
import com.zalvatra.puzzle.ui.GridSpacingDecoration;
import com.zalvatra.puzzle.utils.Parameters;

import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

@SuppressWarnings("unused,ConstantConditions")
public class VideoListFragment extends Fragment implements ItemClickListener {
    private static final String TAG = "VideoListFragment";

    private int mScreenWidth;
    private int mScreenHeight;

    private List<String> names;

    private GridSpacingDecoration mGridDecorator;

    public VideoListAdapter mAdapter;
    private RecyclerView mRecyclerView;

    private GridLayoutManager mLayoutManager;
    private int padding; // Padding for items

    public static final int HIDE_SHOW_DURATION = 100;
    public static final int ITEM_VIEW_CACHE_SIZE = 10;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup parent,
            Bundle savedState) {
        // The display size must be known before the adapter is built, because the adapter sizes
        // every cell from it. getRealSize includes the area taken by system bars.
        setScreenSize();

        final View rootView = inflater.inflate(R.layout.fragment_video_list_puzzle,
                parent, false);

        // Set up item list:

        mRecyclerView = rootView.findViewById(R.id.video_list_recycler_puzzle_view);
        mRecyclerView.setHasFixedSize(true);

        /**
         * LAYOUT: Create the manager and bind it to the list.
         * Also, set the desired column count.
         *
         */
        padding = (int) getResources().getDimension(R.dimen.dlg_info_close_padding);
        // The same list backs the adapter and the position lookup in onItemClick, so both agree on
        // item order.
        names = Arrays.asList(getActivity().getResources().getStringArray(R.array.names));
        mAdapter = new VideoListAdapter(getActivity(), mScreenWidth, mScreenHeight, padding, names, this);
        mRecyclerView.setAdapter(mAdapter);
        mLayoutManager = new GridLayoutManager(getContext(), 2, RecyclerView.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemViewCacheSize(ITEM_VIEW_CACHE_SIZE);
        mRecyclerView.setDrawingCacheEnabled(true);
        mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        SimpleItemAnimator animator = (SimpleItemAnimator) mRecyclerView.getItemAnimator();
        // The cast relies on the current item animator being a SimpleItemAnimator. Turning off
        // change animations stops a rebound cell from cross-fading.
        animator.setSupportsChangeAnimations(false);
        mRecyclerView.setItemAnimator(animator);

        // Two-column grid with spacing between items
        mGridDecorator = new GridSpacingDecoration(padding);
        setSpanCount(2);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping the adapter's handler loop here means no frame updates are posted while the
        // fragment is paused. onResume starts the loop again and asks the host, which must be a
        // BaseFullScreenActivity, for immersive mode.
        mAdapter.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        mAdapter.start();
        ((BaseFullScreenActivity) getActivity()).requestImmersiveMode();
    }

    /**
     * Scrolling down by dy moves the info button right and the home button left by dy, and
     * neither goes past its starting position.
     */
    public void addOnScroll(View homeButton, View infoButton, View extraButton) {
        // The drag listener only logs the y coordinate and returns false, so it takes no drag
        // events.
        mRecyclerView.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                float x = event.getX();
                float y = event.getY();
                Log.d(TAG, String.valueOf(y));
                return false;
            }
        });
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            float basePosition = 0;
            float baseX = 0;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Below Lollipop the adapter has no attach and detach hooks driving its
                // animations, so each scroll stop re-ranks them by distance from the screen
                // centre.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                        mAdapter.onScrollStopped();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The starting x of both buttons is captured on the first scroll callback, while
                // basePosition is still 0.
                if (basePosition == 0) {
                    basePosition = infoButton.getX();
                    baseX = homeButton.getX();
                }

                super.onScrolled(recyclerView, dx, dy);
                // For example, with the info button starting at 900 and the home button at 20, dy
                // 30 moves them to 930 and -10.
                float position = infoButton.getX() + dy;
                float x = homeButton.getX() - dy;
                if (position <= basePosition) {
                    homeButton.setX(baseX);
                    infoButton.setX(basePosition);
                } else {
                    homeButton.setX(x);
                    infoButton.setX(position);
                }
                // The extra button hides when the home button's x drops below a twentieth of its
                // width, which is 5 for a 100-wide button. It shows again once x is positive.
                // Checking the current alpha keeps each change from repeating.
                if (extraButton.getAlpha() == 1f && x < homeButton.getWidth() / 20) {
                    extraButton.setAlpha(0f);
                } else if (extraButton.getAlpha() == 0f && x > 0) {
                    extraButton.setAlpha(1f);
                }
            }
        });
    }

    private void setSpanCount(final int spanCount) {
        // Add ItemDecoration:
        mRecyclerView.addItemDecoration(mGridDecorator);

        // A new span count takes effect only on the next layout, so a layout is requested right
        // after setting it.
        mLayoutManager.setSpanCount(spanCount);
        mLayoutManager.requestLayout();
        // nudge the list by one pixel
        mRecyclerView.smoothScrollBy(1, 0);
    }

    private void setScreenSize() {
        // get overall display size in pixels
        Point windowDisplaySize = new Point();
        getActivity().getWindow().getWindowManager().getDefaultDisplay().getRealSize(windowDisplaySize);

        mScreenHeight = windowDisplaySize.y;
        mScreenWidth = windowDisplaySize.x;

    }

    @Override
    public void onItemClick(ItemClickEvent event) {
        int position = names.indexOf(event.getName());
        // Without premium only the first item opens. A tap on any other item posts a BuyEvent on
        // the default EventBus and opens nothing.
        if (!UserPreferences.INSTANCE.isPremiumEnabled(getContext()) && position > 0) {
            EventBus.getDefault().post(new BuyEvent());
            return;
        }
        // GameActivity receives the tapped picture's name, its list position, its screen top,
        // left, height and width, and the grid padding.
        Intent intent = new Intent(getActivity(), GameActivity.class);
        intent.putExtra(Parameters.Companion.getKEY_INT_IMAGE_NAME(), event.getName());
        intent.putExtra(Parameters.Companion.getKEY_INT_POSITION_IN_THE_LIST(), position);
        intent.putExtra(Parameters.Companion.getKEY_INT_TOP(), event.getTop());
        intent.putExtra(Parameters.Companion.getKEY_INT_LEFT(), event.getLeft());
        intent.putExtra(Parameters.Companion.getKEY_INT_HEIGHT(), event.getHeight());
        intent.putExtra(Parameters.Companion.getKEY_INT_WIDTH(), event.getWidth());
        intent.putExtra(Parameters.Companion.getKEY_INT_PADDING(), padding);
        getActivity().startActivity(intent);
        // Passing 0 for both animations turns off the default activity transition.
        getActivity().overridePendingTransition(0,0);
    }
}
