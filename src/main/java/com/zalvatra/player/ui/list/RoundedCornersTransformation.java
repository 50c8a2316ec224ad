/*
 * Draws the source through a clamped BitmapShader into a pooled ARGB_8888 bitmap of the source's
 * own size, painting only an anti-aliased rounded rectangle. equals, hashCode and the disk cache
 * key are all built from radius and margin, so Glide treats two instances with equal settings as
 * the same transformation and reuses their cached results.
 */
package com.zalvatra.player.ui.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

/**
 * Glide transformation that clips the preview to a rectangle with rounded corners, inset by margin
 * on every side; the corners outside it are left transparent.
 */
public class RoundedCornersTransformation extends BitmapTransformation {
    private static final String ID = "com.zalvatra.player.ui.list.RoundedCornersTransformation";

    private final int mRadius;
    private final int mMargin;

    public RoundedCornersTransformation(Context context, int radius, int margin) {
        mRadius = radius;
        mMargin = margin;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // The output takes the source bitmap's size, not outWidth and outHeight.
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        Bitmap bitmap = pool.get(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setHasAlpha(true);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Source and output have equal sizes, so the shader maps each pixel to the same place;
        // with width 100 and margin 4 the rectangle spans 4 to 96, and source pixels 0 to 3 are
        // cropped, not shifted.
        paint.setShader(new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(bitmap).drawRoundRect(
                new RectF(mMargin, mMargin, width - mMargin, height - mMargin), mRadius, mRadius, paint);
        return bitmap;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RoundedCornersTransformation
                && ((RoundedCornersTransformation) o).mRadius == mRadius
                && ((RoundedCornersTransformation) o).mMargin == mMargin;
    }

    @Override
    public int hashCode() {
        // Equal radius and margin give equal hashes, as equals needs: radius 8, margin 2 adds 8020
        // to the ID's hash.
        return ID.hashCode() + mRadius * 1000 + mMargin * 10;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // Radius 8 and margin 2 give the key ID + "(8,2)", encoded with Glide's CHARSET.
        messageDigest.update((ID + "(" + mRadius + "," + mMargin + ")").getBytes(CHARSET));
    }
}
