/*
 * Maps tween type constants to Sprite position, rotation, scale and alpha. getValues fills
 * returnValues with the current values and returns how many it wrote, which is how many targets a
 * tween of that type takes; setValues receives the interpolated values in the same order and
 * applies them.
 */
package com.zalvatra.games.tween;

import aurelienribon.tweenengine.TweenAccessor;

import com.badlogic.gdx.graphics.g2d.Sprite;

public class SpriteAccessor implements TweenAccessor<Sprite> {

	public static final int POSITION_X = 1;
	public static final int POSITION_Y = 2;
	public static final int POSITION_XY = 3;
	public static final int SCALE_Y = 4;
	public static final int SCALE_XY = 5;
	/**
	 * Despite the name, this type reads and writes rotation alone, as a single value.
	 */
	public static final int POSITION_ROTATION = 6;
	/**
	 * Three values in x, y, rotation order; the scratch-letter timeline builds its targets in that
	 * order.
	 */
	public static final int POSITION_XY_ROTATION = 7;
	public static final int ALPHA = 8;

	@Override
	public int getValues(Sprite sprite, int tweenType, float[] returnValues) {
		switch (tweenType) {
		case SCALE_XY:
			returnValues[0] = sprite.getScaleX();
			returnValues[1] = sprite.getScaleY();
			return 2;
		case SCALE_Y:
			returnValues[0] = sprite.getScaleY();
			return 1;
		case POSITION_X:
			returnValues[0] = sprite.getX();
			return 1;
		case POSITION_Y:
			returnValues[0] = sprite.getY();
			return 1;
		case POSITION_XY:
			returnValues[0] = sprite.getX();
			returnValues[1] = sprite.getY();
			return 2;
		case POSITION_ROTATION:
			returnValues[0] = sprite.getRotation();
			return 1;
		case POSITION_XY_ROTATION:
			returnValues[0] = sprite.getX();
			returnValues[1] = sprite.getY();
			returnValues[2] = sprite.getRotation();
			return 3;
		case ALPHA:
			// Alpha is read from the sprite's colour tint.
			returnValues[0] = sprite.getColor().a;
			return 1;
		default:
			return -1;
		}
	}

	@Override
	public void setValues(Sprite sprite, int tweenType, float[] newValues) {
		switch (tweenType) {
		case SCALE_XY:
			sprite.setScale(newValues[0], newValues[1]);
			break;
		case SCALE_Y:
			// Only the y scale changes; the current x scale is passed back unchanged.
			sprite.setScale(sprite.getScaleX(), newValues[0]);
			break;
		case POSITION_X:
			sprite.setX(newValues[0]);
			break;
		case POSITION_Y:
			sprite.setY(newValues[0]);
			break;
		case POSITION_XY:
			sprite.setX(newValues[0]);
			sprite.setY(newValues[1]);
			break;
		case POSITION_ROTATION:
			sprite.setRotation(newValues[0]);
			break;
		case POSITION_XY_ROTATION:
			sprite.setX(newValues[0]);
			sprite.setY(newValues[1]);
			sprite.setRotation(newValues[2]);
			break;
		case ALPHA:
			sprite.setAlpha(newValues[0]);
			break;
		default:
			break;
		}
	}

}
