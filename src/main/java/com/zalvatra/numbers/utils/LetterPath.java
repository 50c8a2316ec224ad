/*
 * Holds the letter, path and mask lines and the dot indices for one character, filled by libGDX
 * Json in Utils.getLetterPath. Each Line keeps a flat array of alternating x and y values. It
 * turns that array into Vector2 points on first request and reuses them after that.
 */
package com.zalvatra.numbers.utils;

import com.badlogic.gdx.math.Vector2;

import java.util.ArrayList;
import java.util.List;

public class LetterPath {
    private String name;
    private List<Line> letter = new ArrayList<>(1);
    private List<Line> paths = new ArrayList<>(3);
    private List<Line> masks = new ArrayList<>(3);
    private List<Integer> dots = new ArrayList<>(3);

    public List<Line> getLetter() {
        return letter;
    }

    public void setLetter(List<Line> letter) {
        this.letter = letter;
    }

    public List<Line> getPaths() {
        return paths;
    }

    public List<Line> getMasks() {
        return masks;
    }

    public void setPaths(List<Line> paths) {
        this.paths = paths;
    }

    public List<Integer> getDots() {
        return dots;
    }

    public void setDots(List<Integer> dots) {
        this.dots = dots;
    }

    public static class Line {
        public float[] parts;
        private Vector2[] points;

        public float[] getParts() {
            return parts;
        }

        public Vector2[] getPoints() {
            if(this.points == null) {
                // The points are built once and cached, so later edits to parts do not change what
                // this returns.
                this.points = new Vector2[this.parts.length / 2];
                for(int  i = 0; i < this.parts.length; i++) {
                    // The ++i makes each pass read one x, y pair, so parts {1,2,3,4} becomes (1,2)
                    // and (3,4). parts must hold an even count, or the last ++i reads past the
                    // end.
                    this.points[i / 2] = new Vector2(this.parts[i], this.parts[++i]);
                }
            }
            return this.points;
        }
    }
}
