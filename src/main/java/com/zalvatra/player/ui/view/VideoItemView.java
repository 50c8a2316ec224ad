/*
 * Renders one video list entry: an orange rounded background drawn beneath the children, the
 * item's 1-based position and upper-cased title, and a spinning state control with percentage text
 * that follows the download state. setVideoItem stores the position, file id and corner radius
 * that onLayout and the click handling read later. setState stores the state, holder and listener
 * that onTouchEvent and performShortClick rely on, so it must run before the item is touched. A
 * press enlarges the spinner and starts a 1500 ms timer; an earlier release routes a short click
 * by state, while the timer or a later move or release reports a long click.
 */
package com.zalvatra.player.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvatra.common.file.StateHolder;
import com.zalvatra.player.R;
import com.zalvatra.player.philip.GameManager;
import com.zalvatra.player.ui.list.VideoListAdapter;
import com.zalvatra.player.ui.list.core.model.VideoItem;
import com.zalvatra.player.ui.view.base.BaseRoundShape;

public class VideoItemView extends LinearLayout {
    /**
     * Press length in milliseconds after which a touch counts as a long click instead of a short
     * one.
     */
    private static final int CONFIRM_DURATION = 1500;
    private static final int SCALE_ANIMATION_DURATION = 200;
    private static final String TAG = "VideoItemView";
    /**
     * Bound to the constructing thread's looper; runs mClickRunnable once a press has lasted
     * CONFIRM_DURATION.
     */
    private Handler mHandler = new Handler();
    /**
     * Number from the VideoItem, handed to the listener as the file id for play and delete.
     */
    private int mFileId;
    private TextView mNumberTv;
    private TextView mNumberSmTv;
    private TextView mTitleTv;
    private View mTitleRoot;
    private ImageView mImageView;
    private TextView mDownloadingProgress;
    private BaseRoundShape mBackground;

    private int mRadius;
    private boolean mShowDetails;

    /**
     * Position in the adapter; the shown number is this plus one, and a download click uses it to
     * look up the file name.
     */
    private int mAdapterPosition;

    private VideoListAdapter.OnItemClickListener mOnItemClickListener;

    /**
     * Set when the delayed runnable has reported a long click, so that gesture's later UP and MOVE
     * events do nothing; cleared on each DOWN.
     */
    private boolean mSkipTouchEvents;

    /**
     * Runs CONFIRM_DURATION after DOWN unless UP, a qualifying MOVE or CANCEL removed it first;
     * the second listener argument is false only in the delete state.
     */
    private Runnable mClickRunnable = new Runnable() {
        @Override
        public void run() {
            mSkipTouchEvents = true;
            mOnItemClickListener.onLongClick(mState, mState != StateHolder.STATE_DELETE);

            mSpinningStateView.animate()
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .setDuration(SCALE_ANIMATION_DURATION)
                    .start();
        }
    };

    /**
     * One of the StateHolder constants; performShortClick throws for any other value.
     */
    private int mState;
    private StateHolder mStateHolder;

    private SpinningStateView mSpinningStateView;

    public VideoItemView(Context context) {
        super(context);
        init();
    }

    public VideoItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public int getAdapterPosition() {
        return mAdapterPosition;
    }

    /**
     * Example: adapterPosition 4 shows "5" in both number views; the radius only takes effect on
     * the next layout pass.
     */
    public void setVideoItem(int adapterPosition, VideoItem videoItem, int radius) {
        mRadius = radius;
        mAdapterPosition = adapterPosition;
        mFileId = videoItem.getNumber();
        String number = String.valueOf(adapterPosition + 1);
        mNumberTv.setText(number);
        mNumberSmTv.setText(number);
        mTitleTv.setText(videoItem.getTitle().toUpperCase());
    }

    /**
     * A null stateHolder only hides the spinner and keeps the previous state, holder and listener.
     */
    public void setState(int state, StateHolder stateHolder, Drawable playOrDownload, VideoListAdapter.OnItemClickListener onItemClickListener) {
        if (stateHolder != null) {
            mState = state;
            mStateHolder = stateHolder;
            mOnItemClickListener = onItemClickListener;
            mSpinningStateView.setDrawable(playOrDownload);
            switch (state) {
                default:
                    break;

                case StateHolder.STATE_DOWNLOAD:
                    mDownloadingProgress.setVisibility(GONE);
                    mSpinningStateView.setInProgress(false);
                    mSpinningStateView.setProgress(0);
                    break;

                case StateHolder.STATE_DOWNLOADED:
                case StateHolder.STATE_DELETE:
                    mDownloadingProgress.setVisibility(GONE);
                    mSpinningStateView.setInProgress(false);
                    mSpinningStateView.setProgress(0);
                    break;

                case StateHolder.STATE_DOWNLOADING:
                    mSpinningStateView.setInProgress(true);
                    // The percentage is computed only when the total is known; otherwise the old
                    // text and progress stay. Example: 3,000,000 of 12,000,000 bytes gives 25,
                    // shown as "25%".
                    if (stateHolder.getBytesTotal() > 0) {
                        int progress = (int) (stateHolder.getBytesDownloaded() * 100 / stateHolder.getBytesTotal());
                        if (mDownloadingProgress.getVisibility() != VISIBLE) {
                            mDownloadingProgress.setVisibility(VISIBLE);
                        }
                        mDownloadingProgress.setText(progress + "%");
                        mSpinningStateView.setProgress(progress);
                    }
                    break;
            }
            // in state 3 the spinnerView is shown only while the holder is in state 2
            if (state == StateHolder.STATE_DELETE) {
                if (stateHolder.getState() == StateHolder.STATE_DOWNLOADED) {
                    mSpinningStateView.setVisibility(VISIBLE);
                } else {
                    mSpinningStateView.setVisibility(GONE);
                }
            } else if (mDownloadingProgress.getVisibility() != VISIBLE){
                mSpinningStateView.setVisibility(VISIBLE);
            }
        } else {
            mSpinningStateView.setVisibility(GONE);
        }
    }

    private long mDownTime;

    /**
     * Download requests the file name for this position, downloaded plays using the preview image,
     * delete acts only when the holder reports downloaded, and downloading ignores the click.
     */
    private void performShortClick() {
        GameManager manager = GameManager.Companion.getInstance(getContext());
        switch (mState) {
            case StateHolder.STATE_DOWNLOAD:
                mOnItemClickListener.onClickDownload(manager.getVideoFileName(mAdapterPosition));
                break;

            case StateHolder.STATE_DOWNLOADING:
                break;

            case StateHolder.STATE_DOWNLOADED:
                mOnItemClickListener.onClickPlay(mImageView, mFileId);
                break;

            case StateHolder.STATE_DELETE:
                if (mStateHolder.getState() == StateHolder.STATE_DOWNLOADED) {
                    mOnItemClickListener.onClickDelete(this, mFileId);
                }
                break;

            default:
                throw new IllegalArgumentException("unknown state: " + mState);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // DOWN arms the long-click timer, re-enables handling for this gesture, enlarges the
        // spinner by 10% and records the press time.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mHandler.postDelayed(mClickRunnable, CONFIRM_DURATION);
            mSkipTouchEvents = false;
            mSpinningStateView.animate()
                    .scaleX(1.1f)
                    .scaleY(1.1f)
                    .setDuration(SCALE_ANIMATION_DURATION)
                    .start();

            mDownTime = System.currentTimeMillis();
        } else if (event.getAction() == MotionEvent.ACTION_UP && !mSkipTouchEvents){
            // Here the time has passed but the queued runnable has not run yet, e.g. a 1600 ms
            // press; removing it reports the long click only once.
            if (System.currentTimeMillis() - mDownTime > CONFIRM_DURATION) {
                mHandler.removeCallbacks(mClickRunnable);
                mOnItemClickListener.onLongClick(mState, mState != StateHolder.STATE_DELETE);

                mSpinningStateView.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setDuration(SCALE_ANIMATION_DURATION)
                        .start();
                return true;
            } else {
                // A release within CONFIRM_DURATION cancels the timer and handles a short click.
                mHandler.removeCallbacks(mClickRunnable);
                // process click
                performShortClick();
                mSpinningStateView.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setDuration(SCALE_ANIMATION_DURATION)
                        .start();
                // Unlike the other branches, this one reports the UP as not consumed.
                return false;
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE
                && System.currentTimeMillis() - mDownTime > CONFIRM_DURATION
                && !mSkipTouchEvents) {

            // A move after the press has outlasted CONFIRM_DURATION reports the long click here if
            // the timer has not done so.
            mHandler.removeCallbacks(mClickRunnable);
            mOnItemClickListener.onLongClick(mState, mState != StateHolder.STATE_DELETE);

            mSpinningStateView.animate()
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .setDuration(SCALE_ANIMATION_DURATION)
                    .start();
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            // CANCEL, as when a parent takes over the gesture, drops the pending long click and
            // restores the scale without any click.
            mHandler.removeCallbacks(mClickRunnable);
            mSpinningStateView.animate()
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .setDuration(SCALE_ANIMATION_DURATION)
                    .start();
        }
        // Every other case, DOWN included, is consumed so this view keeps getting the rest of the
        // gesture.
        return true;
    }

    @Override
    protected void onFinishInflate() {
        // Every public setter uses these child views, so none of them may be called before
        // inflation finishes.
        super.onFinishInflate();
        mTitleTv = findViewById(R.id.video_item_title);
        mTitleRoot = findViewById(R.id.video_item_title_root);
        mNumberTv = findViewById(R.id.video_item_number_tv);
        mNumberSmTv = findViewById(R.id.video_item_number_sm_tv);
        mImageView = findViewById(R.id.video_item_image_view);
        mSpinningStateView = findViewById(R.id.video_item_state);
        mDownloadingProgress = findViewById(R.id.video_item_state_progress);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Children are drawn after onDraw, so the background painted here sits beneath them.
        mBackground.draw(canvas);
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The rect is resized in place because it was created before layout, when width and height
        // were still zero.
        mBackground.getRect().bottom = getHeight();
        mBackground.getRect().right = getWidth();
        mBackground.getRect().top = 0f;
        mBackground.getRect().left = 0f;

        // Integer division adds an eighth: radius 40 gives 40 + 5 = 45; BaseRoundShape clamps it
        // to half the width or height.
        mBackground.setRoundX(mRadius + mRadius / 8);
        mBackground.setRoundY(mRadius + mRadius / 8);
    }

    public void setPreviewSize(int width, int height) {
        mImageView.getLayoutParams().width = width;
        mImageView.getLayoutParams().height = height;
        mImageView.requestLayout();
        requestLayout();
    }

    /**
     * Text sizes are in pixels derived from width: 400 gives a 20 px title and a 40 px number.
     */
    public void showDetails(int width, int spinnerSize) {
        updateSpinnerButton(spinnerSize);
        mTitleRoot.setVisibility(VISIBLE);
        mNumberSmTv.setVisibility(GONE);
        mShowDetails = true;
        mTitleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, width / 20);
        mNumberTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, width / 10);
        requestLayout();
    }

    public void hideDetails(int width, int spinnerSize) {
        updateSpinnerButton(spinnerSize);
        mTitleRoot.setVisibility(GONE);
        mNumberSmTv.setVisibility(VISIBLE);
        mShowDetails = false;
        // Example: width 400 gives a 50 px small number.
        mNumberSmTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, width / 8);
        requestLayout();
    }

    private void init() {
        // ViewGroups skip onDraw by default; clearing this flag lets onDraw paint the background.
        setWillNotDraw(false);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.argb(255, 253, 153, 68));
        paint.setStyle(Paint.Style.FILL);
        mBackground = new BaseRoundShape(new RectF(0, 0, getWidth(), getHeight()), paint);
    }

    private void updateSpinnerButton(int spinnerSize) {
        // The spinner becomes 65% of spinnerSize, truncated, and the percentage text a sixth: 200
        // gives 130 px and 33 px.
        int scale = (int)(spinnerSize * 0.65f);
        mSpinningStateView.getLayoutParams().height = scale;
        mSpinningStateView.getLayoutParams().width = scale;
        mSpinningStateView.requestLayout();
        requestLayout();
        mDownloadingProgress.setTextSize(TypedValue.COMPLEX_UNIT_PX, spinnerSize / 6);
    }
}
