/*
 * Shows video items as cards in a RecyclerView, sized from the container width. Each row is bound
 * from a SparseArray keyed by adapter position, gets a state icon and loads a preview through
 * Glide, either from bundled assets or from storage. swapData replaces the data and builds a map
 * from video file name to position. updateState uses that map to change one item's state and
 * refresh that row, so a path must have gone through swapData first. Zoom mode and delete mode are
 * flags that redraw every row.
 */
package com.zalvatra.player.ui.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.zalvatra.common.file.StateHolder;
import com.zalvatra.common.utils.StorageUtils;
import com.zalvatra.player.DataManager;
import com.zalvatra.player.R;
import com.zalvatra.player.file.AssetsManager;
import com.zalvatra.player.philip.GameManager;
import com.zalvatra.player.service.CrashlyticsLog;
import com.zalvatra.player.ui.list.core.model.VideoItem;
import com.zalvatra.player.ui.view.VideoItemView;

import java.util.HashMap;
import java.util.Map;

public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.ViewHolder> {

    private static final String TAG = "VideoListAdapter";

    // Item state codes used to pick the state drawable
    private static final int STATE_DOWNLOAD = 0;
    /**
     * These codes are compared against the value of the item's state holder, so the two must use
     * the same numbers.
     */
    private static final int STATE_DOWNLOADING = 1;
    private static final int STATE_PLAY = 2;
    private static final int STATE_DELETE = 3;

    /**
     * Card height is this fraction of card width.
     */
    public static final float ASPECT_RATIO_W = 0.565F;

    private final Context mContext;
    private final OnItemClickListener mOnItemClickListener;
    private final int mItemWidth;
    private final int mItemHeight;
    /**
     * Keyed by adapter position, so onBindViewHolder reads the item for a row directly with
     * get(position).
     */
    private SparseArray<VideoItem> mDataSet = new SparseArray<>();
    /**
     * Maps a video file name to the item number minus one, which is also expected to be that
     * item's key in mDataSet.
     */
    private Map<String, Integer> mKeysAndPositions = new HashMap<>();

    private boolean mZoomMode;
    private boolean mIsDeleteMode;

    public VideoListAdapter(Context context, OnItemClickListener onItemClickListener, int containerWidth, int horizontalOffset) {
        this.mContext = context;
        this.mOnItemClickListener = onItemClickListener;
        // Example: container 1080 with offset 40 gives width 1000, so height is (int)(0.565 *
        // 1000) = 565.
        this.mItemWidth = containerWidth - horizontalOffset * 2;
        this.mItemHeight = (int) (ASPECT_RATIO_W * mItemWidth);
    }

    public void setZoomMode(boolean isZoomMode) {
        this.mZoomMode = isZoomMode;
        // Zoom changes the size of every row, so the whole list is rebound.
        notifyDataSetChanged();
    }

    public boolean isDeleteMode() {
        return mIsDeleteMode;
    }

    public void setDeleteMode(boolean deleteMode) {
        mIsDeleteMode = deleteMode;
        notifyDataSetChanged();
    }

    /**
     * Provide a reference to the views for each data item
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final VideoItemView mVideoItemView;
        private final ImageView mVideoImageView;
        /**
         * Item number last bound to this holder. It starts at 0, and numbers are 1-based, so the
         * first bind always loads a preview.
         */
        public int fileId;

        public ViewHolder(View view, int itemWidth, int itemHeight) {
            super(view);

            mVideoItemView = view.findViewById(R.id.video_item_view);
            mVideoItemView.setPreviewSize(itemWidth, itemHeight);
            mVideoImageView = view.findViewById(R.id.video_item_image_view);
        }
    }

    // Create new viewHolder (invoked by the manager)
    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_item, parent, false);

        return new ViewHolder(view, mItemWidth, mItemHeight);
    }

    // Replace the contents of a viewHolder (invoked by the manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        // Adapter position plus one gives the 1-based item number, which is used for the preview
        // lookup and the first-item check.
        int itemNumber = holder.getAdapterPosition() + 1;
        String item_number = String.valueOf(itemNumber);
        int imageSize;
        int width;
        int height;
        final int cornerRadius;

        if (mZoomMode) {
            // Zoomed cards are 65.5% of the normal size. For example, 1000x565 becomes 655x370,
            // with an image size of (int)(0.85 * 565) = 480.
            width = (int) (mItemWidth * 0.655f);
            height = (int) (mItemHeight * 0.655f);
            holder.mVideoItemView.setLayoutParams(new RecyclerView.LayoutParams(width, height));
            imageSize = (int) (mItemHeight * 0.85f);
            holder.mVideoItemView.hideDetails(width, imageSize);
            // Scale is reset so the recycled view does not keep a scale set elsewhere.
            holder.mVideoItemView.setScaleX(1f);
            holder.mVideoItemView.setScaleY(1f);
            holder.mVideoItemView.setPreviewSize(width, height);
        } else {
            width = mItemWidth;
            // Normal cards are 1.25 times the preview height (565 gives 706), which leaves room
            // below the preview for the details.
            height = (int) (mItemHeight * 1.25f);
            holder.mVideoItemView.setPreviewSize(width, mItemHeight);
            holder.mVideoItemView.showDetails(width, height);
            holder.mVideoItemView.setLayoutParams(new RecyclerView.LayoutParams(width, height));
        }

        VideoItem item = mDataSet.get(holder.getAdapterPosition());
        // The radius is 12% of the unzoomed height (565 gives 67), so it does not change with
        // zoom.
        cornerRadius = (int) (mItemHeight * 0.12f);
        holder.mVideoItemView.setVideoItem(holder.getAdapterPosition(), item, cornerRadius);

        // set state
        if (itemNumber == 1) {
            holder.mVideoItemView.setState(STATE_PLAY,
                    item.getState(), getStateDrawable(STATE_PLAY), mOnItemClickListener);
        } else if (mIsDeleteMode) {
            holder.mVideoItemView.setState(STATE_DELETE,
                    item.getState(), getStateDrawable(STATE_DELETE), mOnItemClickListener);
        } else {
            try {
                // If the item or its state is null, the exception is logged and setState is
                // skipped, so the row keeps whatever icon it had. An unknown state code from
                // getStateDrawable is not caught here.
                holder.mVideoItemView.setState(item.getState().getState(),
                        item.getState(), getStateDrawable(item.getState().getState()), mOnItemClickListener);
            } catch (NullPointerException throwable) {
                CrashlyticsLog.getInstance().logException(throwable);
            }
        }

        // Preview item
        if (holder.fileId != itemNumber) {

            // The transformation is built from half and a sixteenth of the corner radius, which is
            // 33 and 4 for a radius of 67.
            final RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .transforms(
                            new RoundedCornersTransformation(mContext, cornerRadius / 2, cornerRadius / 16)
                    );

            // Set default preview provided in assets
            if (itemNumber <= DataManager.Companion.getLATEST_ASSET_IMAGE()) {
                Glide.with(mContext)
                        .load(AssetsManager.Companion.getScreenShot(item.getNumber(), mContext))
                        .apply(options).into(holder.mVideoImageView);
            } else
                // Set preview provided in storage
                if (StorageUtils.INSTANCE.isEpisodeImageFileExist(mContext, item_number)) {
                    Glide.with(mContext)
                            .load(StorageUtils.INSTANCE.getFileImageItem(mContext, item_number))
                            .apply(options).into(holder.mVideoImageView);
                } else {
                    // The image is cleared so a recycled view does not keep the previous item's
                    // preview.
                    Glide.with(mContext).clear(holder.mVideoImageView);
                }
        }
        holder.fileId = itemNumber;
    }

    /**
     * Maps a state code to its icon and throws for any code outside 0 to 3.
     */
    private Drawable getStateDrawable(int state) {
        switch (state) {
            case STATE_DOWNLOAD:
                return ContextCompat.getDrawable(mContext, R.drawable.ic_downoload);
            case STATE_PLAY:
                return ContextCompat.getDrawable(mContext, R.drawable.ic_play_player);
            case STATE_DOWNLOADING:
                return ContextCompat.getDrawable(mContext, R.drawable.ic_progress);
            case STATE_DELETE:
                return ContextCompat.getDrawable(mContext, R.drawable.ic_delete);
            default:
                throw new IllegalArgumentException("unknown state: " + state);
        }

    }

    @Override
    public int getItemCount() {
        return mDataSet == null ? 0 : mDataSet.size();
    }

    /**
     * clone() makes a shallow copy, so the VideoItem objects stay shared with the caller's array
     * and setState in updateState changes them there too.
     */
    public void swapData(Pair<SparseArray<VideoItem>, Map<String, Integer>> videoItemData, Context context) {

        GameManager gameController = GameManager.Companion.getInstance(context);
        mDataSet.clear();
        mDataSet = videoItemData.first.clone();
        mKeysAndPositions.clear();
        Map<String, Integer> keysAndPositions = new HashMap<>();
        // get(i) reads by key, so the keys are expected to run from 0 to size minus 1.
        for (int i = 0; i < videoItemData.first.size(); i++) {

            // The file name is looked up by the zero-based index, and that same index is stored as
            // the item's position.
            int itemNumber = videoItemData.first.get(i).getNumber() - 1;
            keysAndPositions.put(gameController.getVideoFileName(itemNumber), itemNumber);
        }
        mKeysAndPositions.putAll(keysAndPositions);

        notifyDataSetChanged();
    }

    public void updateState(String path, StateHolder state) {
        // The path must have been registered by swapData. An unknown path returns null, and
        // unboxing null throws.
        int position = mKeysAndPositions.get(path);
        VideoItem item = mDataSet.get(position);
        item.setState(state);
        notifyItemChanged(mKeysAndPositions.get(path));
    }

    public interface OnItemClickListener {

        void onLongClick(int position, boolean isCompleted);

        void onClickDownload(String videoUrl);

        void onClickDelete(View view, int position);

        void onClickPlay(View view, int position);
    }
}
