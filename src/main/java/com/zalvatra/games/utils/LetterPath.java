/*
 * Data object that Utils.getLetterPath fills from a JSON asset. It holds a letter's outline, paths
 * and masks as lists of Lines, plus a list of integers named dots. Each Line keeps its coordinates
 * as a flat float array and builds Vector2 points from it on first request.
 */
package com.zalvatra.games.utils;

import com.badlogic.gdx.math.Vector2;

import java.util.ArrayList;
import java.util.List;

public class LetterPath {
    private String name;
    private List<Line> letter = new ArrayList<LetterPath.Line>(1);
    private List<Line> paths = new ArrayList<LetterPath.Line>(3);
    private List<Line> masks = new ArrayList<LetterPath.Line>(3);

    private List<Integer> dots = new ArrayList<Integer>(3);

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

        public float[] getParts() {
            return parts;
        }

        public float[] parts;
        private Vector2[] points;


        public Vector2[] getPoints() {
            // Built once and cached, so later changes to parts do not show up in the returned
            // points.
            if (null == points) {
                // parts holds x, y pairs
                points = new Vector2[this.parts.length / 2];
                for (int i = 0; i < this.parts.length; i++) {
                    // ++i moves on to the y value, so each pass uses one pair: parts {1,2,3,4}
                    // gives (1,2) at index 0 and (3,4) at index 1. An odd length throws
                    // ArrayIndexOutOfBoundsException.
                    points[i / 2] = new Vector2(parts[i], parts[++i]);
                }
            }
            return points;
        }
    }
}
