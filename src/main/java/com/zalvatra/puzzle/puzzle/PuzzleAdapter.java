/*
 * Supplies square tile images for a grid and tracks, per tile position, a rotation of 0 to 3
 * quarter turns in a shared map. setPuzzle and getView seed each position once with a random
 * non-zero rotation. rotate then steps that rotation by one quarter turn modulo 4, animate turns
 * the view by the stored amount, and isCorrect reports success when every stored rotation is back
 * to 0.
 */
package com.zalvatra.puzzle.puzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

public class PuzzleAdapter extends BaseAdapter {

    private static final long ROTATE_DURATION = 200;
    /**
     * Keyed by tile position; a value of 0 means the tile is in its solved orientation.
     */
    private final Map<Integer, Integer> rotations = new HashMap<>(6);
    private Context ctx;
    private Puzzle puzzle;

    public PuzzleAdapter(Context ctx, Puzzle puzzle) {
        this.ctx = ctx;
        this.puzzle = puzzle;
    }

    @Override
    public int getCount() {
        return puzzle.getTiles().size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            imageView = new ImageView(ctx);
            imageView.setLayoutParams(new AbsListView.LayoutParams(puzzle.getSideSize(), puzzle.getSideSize()));
            // Seeding runs only when a new view is built, and the containsKey guard keeps an
            // existing rotation when views are rebuilt.
            firstRotate(position);
            imageView.setPadding(0, 0, 0, 0);
        } else {
            imageView = (ImageView) convertView;
        }
        imageView.setImageBitmap(puzzle.getTiles().get(position));
        return imageView;
    }

    /**
     * The position must already have an entry, otherwise unboxing the missing value throws; a
     * rotation of 3 wraps to 0.
     */
    public int rotate(int pos) {
        int rotation = rotations.get(pos) + 1;
        if (rotation == 4) {
            rotation = 0;
        }
        rotations.put(pos, rotation);
        return rotation;
    }

    private void firstRotate(int pos) {
        if (rotations.containsKey(pos)) return;
        // Random start rotation of 1..3 quarter turns, never the solved one
        int rotation = (int) Math.round(Math.random() * 2) + 1;
        // Rounding values in [0, 2) gives 0, 1 or 2, so after adding 1 the start is 2 quarter
        // turns about half the time and 1 or 3 about a quarter of the time each.
        rotations.put(pos, rotation);
    }

    public boolean isCorrect() {
        // An empty map, before any seeding, counts as correct.
        for (Integer rotation : rotations.values()) {
            if (rotation != 0) return false;
        }
        return true;
    }

    public void animate(View view, int position) {
        // The view turns 90 degrees per stored quarter turn, so 3 gives 270.
        view.animate()
                .rotationBy(90 * rotations.get(position))
                .setDuration(ROTATE_DURATION)
                .setInterpolator(new DecelerateInterpolator());
    }

    public void setPuzzle(Puzzle puzzle) {
        this.puzzle = puzzle;
        // Clearing first drops the previous puzzle's rotations, so every index from 0 to size
        // minus 1 gets a fresh seed.
        rotations.clear();
        for (int i = 0; i < puzzle.getTiles().size(); i++) {
            firstRotate(i);
        }
    }
}
