/*
 * Lays out a fixed grid of 3 rows by 2 columns of square tiles on the screen and cuts matching
 * tiles out of a source bitmap. splitToTiles sizes the tiles from the display and maps that grid
 * into source pixels using a scale factor and centering padding. It returns the tiles in a Puzzle
 * together with their screen-space size and padding. getPosForItem gives screen offsets between
 * grid cells numbered in row-major order.
 */
package com.zalvatra.puzzle.utils;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Display;

import com.zalvatra.puzzle.puzzle.Puzzle;

public class ScreenPuzzleUtils {

    public static final int NUM_ROWS = 3;
    public static final int NUM_COLUMNS = 2;

    /**
     * Returns x, y moved by the column and row distance from item to selected, each step being one
     * item size plus four times the padding; selected 5 and item 0 move right one column and down
     * two rows.
     */
    public static Point getPosForItem(int item, int x, int y, int itemWidth,
                                      int itemHeight, int widthPadding, int selected) {
        Point vector = new Point(x, y);
        if (item == selected)
            return vector;
        int selectedColumn = selected % NUM_COLUMNS;
        int currentColumn = item % NUM_COLUMNS;
        // Row offset of the selected item from this one. Both differences are multiples of
        // NUM_COLUMNS, so the division is exact. Selected 5 and item 0 give (4 - 0) / 2 = 2
        // rows.
        int rowOffset = (int) ((float) (selected - selectedColumn) - (item - currentColumn)) / NUM_COLUMNS;
        vector.set(x + ((selectedColumn - currentColumn) * (itemWidth + widthPadding * 4)),
                y + rowOffset * (itemHeight + widthPadding * 4));
        return vector;
    }

    public static Puzzle splitToTiles(Display display, Bitmap src) {
        //Convert 2d position to 1d, int number tile and bitmap
        Pair<Integer, Integer> layoutParams = ScaleManager.INSTANCE.getLayoutParams(display);

        Point displaySize = new Point();
        display.getRealSize(displaySize);
        // Uses the shorter and longer screen sides, so the grid is fitted as portrait whatever the
        // current orientation.
        double width = Math.min(displaySize.y, displaySize.x);
        double height = Math.max(displaySize.y, displaySize.x);

        // Largest square side that keeps the grid within 95 percent of both sides; a 1080 by 1920
        // screen gives min(608, 513) = 513.
        double sideSize = Math.min(height * .95 / NUM_ROWS, width * .95 / NUM_COLUMNS);
        double fullWidth = sideSize * NUM_COLUMNS;
        double fullHeight = sideSize * NUM_ROWS;
        SparseArray<Bitmap> result = new SparseArray<>(NUM_ROWS * NUM_COLUMNS);

        double heightRatio = src.getHeight() / height;
        double widthRatio = src.getWidth() / width;
        // Source pixels per screen pixel, taken from the tighter axis so the grid fits in the
        // source.
        double scale = Math.min(heightRatio, widthRatio);

        // Half the gap between the ScaleManager layout size and the grid, converted to source
        // pixels, centers the cut grid within the source.
        double horPadding = (layoutParams.first - fullWidth) * scale;
        double verPadding = (layoutParams.second - fullHeight) * scale;

        horPadding /= 2;
        verPadding /= 2;

        int tileSize = (int) (sideSize * scale);
        for (int i = 0; i < NUM_ROWS; i++) {
            for (int j = 0; j < NUM_COLUMNS; j++) {
                // Row-major key; row 1, column 1 gives 3.
                int k = i * NUM_COLUMNS + j;

                int x = (int) (j * tileSize + horPadding);
                int y = (int) (i * tileSize + verPadding);
                // Tiles that would fall outside the source are skipped, so their keys are absent
                // from the result.
                if (src.getWidth() < x + tileSize || x < 0 || src.getHeight() < y + tileSize || y < 0) {
                    continue;
                }
                Bitmap bitmap = Bitmap.createBitmap(src, x, y, tileSize, tileSize);
                result.append(k, bitmap);
            }
        }

        // Screen-space centering; 1080 by 1920 with side 513 gives 54 / 2 = 27 horizontally and
        // (int) 381 / 2 = 190 vertically.
        int horizontalPadding = (int) (width - fullWidth) / 2;
        int verticalPadding = (int) (height - fullHeight) / 2;
        return new Puzzle(result, (int) sideSize, horizontalPadding, verticalPadding);
    }
}
