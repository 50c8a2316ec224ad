/*
 * Shows a two-column grid of named animal pictures and animates them frame by frame. Binding a
 * cell sets its still image, stores an AnimationHolder for the name, and re-ranks every holder by
 * distance from the screen's vertical centre so the four closest run. A Handler loop runs between
 * start and stop and ticks every 50 ms. On each tick it shows every running holder's prepared
 * frame and loads the next one. Taps on a cell's image report its name and on-screen bounds to the
 * listener given to the constructor.
 */
package com.zalvatra.puzzle.list;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvatra.common.UserPreferences;
import com.zalvatra.puzzle.R;
import com.zalvatra.puzzle.event.ItemClickEvent;
import com.zalvatra.puzzle.event.ItemClickListener;
import com.zalvatra.puzzle.file.AssetsManager;
import com.zalvatra.puzzle.ui.RoundedImageView;
import com.zalvatra.puzzle.ui.VideoItemPuzzleView;
import com.zalvatra.puzzle.utils.StoragePuzzleUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.ViewHolder> {
    private static final String TAG = "VideoListAdapter";

    /**
     * Holds one grid cell. name is the name last bound to it, and the click handler and the attach
     * and detach callbacks read it to find the cell's animation.
     */
    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final VideoItemPuzzleView mVideoItemView;
        private final RoundedImageView mVideoImageView;
        private final ItemClickListener itemClickListener;
        private final View mask;
        private String name;

        ViewHolder(View itemView, int width, int height, ItemClickListener itemClickListener) {
            super(itemView);
            mVideoItemView = itemView.findViewById(R.id.item_video);
            this.itemClickListener = itemClickListener;
            mVideoItemView.setPreviewSize(width, height);
            mVideoImageView = itemView.findViewById(R.id.video_item_image_view);
            mask = itemView.findViewById(R.id.video_item_image_mask);

            mVideoImageView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getLocationOnScreen fills index 0 with x and index 1 with y, and these become the
            // left and top of the click event.
            int[] location = new int[2];
            v.getLocationOnScreen(location);
            int top = location[1];
            int left = location[0];
            int height = v.getHeight();
            int width = v.getWidth();

            itemClickListener.onItemClick(new ItemClickEvent(name, top, left, height, width));
        }
    }

    @SuppressWarnings("SpellCheckingInspection")
    private enum Animal {
        cat(73),
        chicken(70),
        cow(108),
        dog(100),
        duck(145),
        horse(69),
        mouse(83),
        pig(89),
        rooster(65),
        sheep(34);

        final int maxFrame;

        Animal(int maxFrame) {
            this.maxFrame = maxFrame;
        }
    }

    private final int mItemWidth;
    private final int mItemHeight;
    private final FragmentActivity ctx;
    private final ItemClickListener itemClickListener;
    private final double screenHeight;
    private List<String> names = new ArrayList<>();
    private Map<String, AnimationHolder> animators = new HashMap<>(10);
    private boolean started = false;
    private Handler handler = new Handler();

    VideoListAdapter(FragmentActivity ctx,
                     double screenWidth,
                     double screenHeight,
                     int padding,
                     List<String> names,
                     ItemClickListener itemClickListener) {
        this.ctx = ctx;
        this.screenHeight = screenHeight;
        this.names = names;
        this.itemClickListener = itemClickListener;

        // Each cell takes half the screen width less four paddings and keeps the screen's aspect
        // ratio. For a 1080 by 1920 screen with padding 10, the cell is 500 wide and 500 * 1920 /
        // 1080 = 888 high after truncation.
        mItemWidth = (int) (screenWidth / 2 - padding * 4.0);
        mItemHeight = (int) (mItemWidth * screenHeight / screenWidth);
    }

    void stop() {
        started = false;
        handler.removeCallbacks(runnable);
    }

    void start() {
        started = true;
        handler.postDelayed(runnable, 50); // schedule the next frame update
    }

    /**
     * Re-posts itself before drawing while started is set, so frames advance about every 50 ms
     * until stop is called.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (started) start();

            updateFrames();
        }
    };

    private void updateFrames() {
        for (AnimationHolder animationHolder : animators.values()) {
            if (animationHolder.isRunning()) {
                // The holder shows the frame it loaded on the previous tick, then decodes the
                // following one, so the file read happens after the view already has its image.
                animationHolder.updateFrame();
                animationHolder.nextFrame();
            }
        }
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_item_view, parent, false);
        return new ViewHolder(view, mItemWidth, mItemHeight, itemClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        final String name = names.get(holder.getAdapterPosition());
        holder.mVideoItemView.setPreviewSize(mItemWidth, mItemHeight);
        holder.mVideoItemView.setLayoutParams(new RecyclerView.LayoutParams(mItemWidth, mItemHeight));

        // A recycled holder first drops the animation of the name it showed, so that only the new
        // name's animation sets its image view.
        AnimationHolder previous = animators.get(holder.name);
        if (previous != null && previous.animatedView == holder.mVideoImageView) animators.remove(holder.name);
        holder.name = name;
        // The still picture comes from the stored bitmap for this name and shows until the
        // animation's first frame is drawn.
        holder.mVideoImageView.setImageDrawable(Drawable.createFromPath(StoragePuzzleUtils.getBitmapPath(ctx, name)));
        // The mask covers every item after the first unless premium is enabled, which matches the
        // purchase check the fragment makes when an item is tapped.
        if (position > 0 && !UserPreferences.INSTANCE.isPremiumEnabled(ctx)) {
            holder.mask.setVisibility(View.VISIBLE);
        } else {
            holder.mask.setVisibility(View.GONE);
        }

        // Creating the holder loads its first frame at once. Re-ranking after each bind then
        // decides whether the new holder runs.
        animators.put(name, new AnimationHolder(ctx, name, holder.mVideoImageView));
        onScrollStopped();
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull final ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // On Lollipop and newer, running follows attachment to the window; the fragment re-ranks
        // on scroll idle only below Lollipop.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            animators.get(holder.name).setRunning(false);
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull final ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            animators.get(holder.name).setRunning(true);
        }
    }

    @Override
    public int getItemCount() {
        return (null == names) ? 0 : names.size();
    }

    void onScrollStopped() {
        for (AnimationHolder animationHolder : animators.values()) {
            // Measures the distance between the screen's vertical centre and the image's centre,
            // taken from its parent's top. With a screen 1920 high, a parent at y 300 and an image
            // 888 high, the centre is 300 + 444 = 744 and the difference is 216.
            double bitmapCenter = ((View) animationHolder.animatedView.getParent()).getY() + animationHolder.animatedView.getHeight() / 2;
            double screenCenter = screenHeight / 2;

            int difference = (int) Math.abs(bitmapCenter - screenCenter);
            Log.d(TAG, "Difference for " + animationHolder.name + " " + difference);
            animationHolder.setDifference(difference);
        }
        // Sorts a copy of the holders by ascending difference. The first four then run and the
        // rest pause.
        List<Object> sorted  = Arrays.asList(animators.values().toArray());
        Collections.sort(sorted, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                return (((AnimationHolder) o1).getDifference() > ((AnimationHolder) o2).getDifference()) ? 1 : -1;
            }
        });
        for (int i = 0; i < sorted.size(); i++) {
            AnimationHolder animationHolder = (AnimationHolder) sorted.get(i);
            Log.d(TAG, "sorted " + animationHolder.getDifference());
            if (i < 4) {
                animationHolder.setRunning(true);
            } else {
                animationHolder.setRunning(false);
            }
        }
    }

    private class AnimationHolder {
        private final Context ctx;
        private final String name;
        private final ImageView animatedView;
        private Drawable bitmapHolder;
        private BitmapFactory.Options options = new BitmapFactory.Options();
        private int frame;
        private boolean isRunning = false;
        private int difference = 0;

        AnimationHolder(Context ctx, String name, ImageView animatedView) {
            this.ctx = ctx;
            this.name = name;
            this.animatedView = animatedView;

            options.inMutable = true;
            // Starting at 1 and advancing once makes frame 2 the first one shown. Frames then rise
            // to maxFrame and wrap to 1, so sheep cycles 2 to 34, then 1, 2 and on.
            frame = 1;
            nextFrame();
        }

        void nextFrame() {
            frame++;
            if (frame > Animal.valueOf(name).maxFrame) frame = 1;
            // Each frame is an asset named after the animal and the frame number, such as cat_2.
            // It is decoded into a Drawable that is held until the next updateFrame.
            bitmapHolder = Drawable.createFromPath(AssetsManager.Companion.getImage(name + "_" + frame, ctx).getPath());
        }

        void updateFrame() {
            animatedView.setImageDrawable(bitmapHolder);
        }

        boolean isRunning() {
            return isRunning;
        }

        void setRunning(boolean running) {
            isRunning = running;
        }

        int getDifference() {
            return difference;
        }

        void setDifference(int difference) {
            this.difference = difference;
        }

    }
}
