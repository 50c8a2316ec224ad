/*
 * Holds eight radius values for each fruit, one per 45-degree direction, starting at right and
 * going on through bottom, left and up. getRadius rounds an angle to the nearest of these
 * directions and returns that direction's radius.
 */
package com.zalvatra.games.utils;

import com.badlogic.gdx.Gdx;

public enum Fruit {
	ORANGE(111f, 133f, 128f, 133f, 111f, 133f, 128f, 133f),
	APPLE(120f, 125f, 111f, 125f, 111f, 127f, 125f, 127f), 
	BLUEBERRY(105f, 135f, 120f, 135f, 125f, 130f, 105f, 105f),
	PEAR(90f, 145f, 130f, 120f, 90f, 120f, 150f, 120f),
	STRAWBERRY(111f, 120f, 125f, 111f, 111f, 111f, 111f, 125f);
	
	private final float right;
	private final float rightBottom;
	private final float bottom;
	private final float bottomLeft;
	private final float left;
	private final float leftUp;
	private final float up;
	private final float upRight;

	private Fruit(float right, float rightBottom, float bottom, float bottomLeft,
			float left, float leftUp, float up, float upRight) {
		this.right = right;
		this.rightBottom = rightBottom;
		this.bottom = bottom;
		this.bottomLeft = bottomLeft;

		this.left = left;
		this.leftUp = leftUp;
		this.up = up;
		this.upRight = upRight;
	}

	public float getRadius(double deltaAngle) {
		// one of eight directions, 45 degrees each
		int dir = (int) Math.round(deltaAngle / 45.0);

		Gdx.app.log("DIR_DIR", "" + dir);
		// Halves round up: 22.5 degrees gives 1 (rightBottom), and 22.4 gives 0 (right).
		switch (dir) {
		case 0:
			return right;
		case 1:
			return rightBottom;
		case 2:
			return bottom;
		case 3:
			return bottomLeft;
		case 4:
			return left;
		case 5:
			return leftUp;
		case 6:
			return up;
		case 7:
			return upRight;
		}

		// Reached when rounding falls outside 0..7. For example, 337.5 or more rounds to 8 and
		// anything below -22.5 gives a negative index, so such angles use right.
		return right;
	}
}
