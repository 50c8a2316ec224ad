/*
 * Lets the Tween Engine animate the x coordinate of a Vector2 as a single value.
 */
package com.zalvatra.games.tween;

import aurelienribon.tweenengine.TweenAccessor;

import com.badlogic.gdx.math.Vector2;

public class Vector2Accessor implements TweenAccessor<Vector2> {

	public static final int POSITION_X = 1;
	public static final int POSITION_Y = 2;

	@Override
	public int getValues(Vector2 vector, int tweenType, float[] returnValues) {
		switch (tweenType) {
		case POSITION_X:
			returnValues[0] = vector.x;
			return 1;
		default:
			return -1;
		}
	}

	@Override
	public void setValues(Vector2 vector, int tweenType, float[] newValues) {
		switch (tweenType) {
		case POSITION_X: 
			// y is passed back as it is, so only x moves; any other type leaves the vector alone
			// here and gets -1 from getValues.
			vector.set(newValues[0], vector.y);
			break;
		default:
			break;
		}
	}

}
