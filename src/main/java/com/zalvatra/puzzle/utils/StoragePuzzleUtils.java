/*
 * Prepares cropped still images for a list of named assets and stores them as files in the app's
 * internal files directory. saveFirstFrames works out how much of each image lies outside the
 * visible display. Then, for every name without a saved file, it decodes the asset, trims that
 * margin and writes the result. getBitmapPath and getBitmapFile build the same name-plus-suffix
 * path that saving uses. The class also decodes uncropped assets and looks up resource ids by
 * field name.
 */
package com.zalvatra.puzzle.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;
import android.view.Display;

import com.zalvatra.puzzle.R;
import com.zalvatra.puzzle.file.AssetsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

public class StoragePuzzleUtils {

    private static final String JPG = ".jpg";
    private static final String TAG = "StoragePuzzleUtils";

    private static File getInternalStorageDir(Context context) {
        return context.getFilesDir();
    }

    public static String getBitmapPath(Context context, String name) {
        return getBitmapFile(context, name).getAbsolutePath();
    }

    public static void saveFirstFrames(Context context, Display display) {
        String[] images = context.getResources().getStringArray(R.array.names);
        Point outPoint = new Point();
        display.getRealSize(outPoint);
        ScaleManager scaleManager = ScaleManager.INSTANCE;
        Pair<Integer, Integer> layoutParams = scaleManager.getLayoutParams(display);
        // Share of the layout height that the display does not show, scaled to video pixels; a
        // layout 10 percent taller than the display gives 10 percent of the video height.
        int verPadding = (int) ((layoutParams.second - outPoint.y) / (double) layoutParams.second *
                scaleManager.getVIDEO_HEIGHT());
        int horPadding = (int) ((layoutParams.first - outPoint.x) / (double) layoutParams.first *
                scaleManager.getVIDEO_WIDTH());
        for (String image : images) {
            File file = getBitmapFile(context, image);
            // Existing files are kept, so frames are built once and later calls only fill in
            // missing ones.
            if (file.exists()) continue;
            createFrame(context, image, horPadding, verPadding);
        }
    }

    public static Bitmap getFullSizeBitmap(String name, Context context) {
        // BitmapFactory.decodeFile returns null when the file cannot be decoded.
        return BitmapFactory.decodeFile(AssetsManager.Companion.getImage(name, context).getPath());
    }

    private static String createFrame(Context context, String name, int w, int h) {
        Uri orig = AssetsManager.Companion.getImage(name, context);
        Bitmap origBmp = BitmapFactory.decodeFile(orig.getPath());
        Bitmap croppedBitmap = getCroppedBitmap(origBmp, w, h);
        return saveBitmap(context, croppedBitmap, name);
    }

    /**
     * Keeps the center: w / 2 comes off the left and the rest of w off the right, and likewise for
     * h; a 100 by 80 bitmap with w 10 and h 6 gives a 90 by 74 crop starting at (5, 3). Negative
     * values, or values not smaller than the bitmap size, make createBitmap throw.
     */
    private static Bitmap getCroppedBitmap(Bitmap bmp, int w, int h) {
        return Bitmap.createBitmap(
                bmp, w / 2, h / 2, bmp.getWidth() - w, bmp.getHeight() - h);
    }

    private static String saveBitmap(Context context, Bitmap cropped, String nameFile) {
        File image = new File(getInternalStorageDir(context), nameFile + JPG);
        FileOutputStream fos = null;
        // Failures are only logged and the partly written file is deleted, so a later
        // saveFirstFrames builds it again; the path is returned even when nothing was written.
        try {
            try {
                fos = new FileOutputStream(image);
                // A false return is turned into an exception so it takes the same delete path as a
                // write error.
                if (!cropped.compress(Bitmap.CompressFormat.PNG, 100, fos)) throw new IOException("compress failed");
                Log.d(TAG, "save bitmap " + nameFile);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                image.delete();
            }

        } finally {
            try {
                // Closing happens in the outer finally, so the stream is released whether or not
                // writing succeeded.
                if (fos != null) fos.close();
            } catch (IOException e1) {
                Log.e(TAG, e1.getMessage());
            }
        }
        return image.getAbsolutePath();
    }

    private static File getBitmapFile(Context context, String nameFile) {
        return new File(getInternalStorageDir(context), nameFile + JPG);
    }

    public static int getResId(String resName, Class<?> c) {
        try {
            // Reads a static int field, such as a generated resource constant; the argument to
            // getInt is ignored for static fields. Any failure, such as an unknown name, returns
            // -1.
            Field idField = c.getDeclaredField(resName);
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
}
