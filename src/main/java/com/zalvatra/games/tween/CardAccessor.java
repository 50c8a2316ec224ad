/*
 * Lets the Tween Engine animate one float of a Card (its scale, angle or y position): getValues
 * puts the start value in slot 0 and setValues writes each interpolated step back.
 */
package com.zalvatra.games.tween;

import aurelienribon.tweenengine.TweenAccessor;

import com.zalvatra.games.fragment.Card;

public class CardAccessor implements TweenAccessor<Card> {

	public static final int ANGLE_X = 1;
	public static final int POS_Y = 2;
	public static final int SCALE_XY = 3;

	@Override
	public int getValues(Card card, int tweenType, float[] returnValues) {
		switch (tweenType) {
		case SCALE_XY:
			returnValues[0] = card.scale;
			return 1;
		case ANGLE_X:
			returnValues[0] = card.angle;
			return 1;
		case POS_Y:
			returnValues[0] = card.position.y;
			return 1;
		default:
			return -1;
		}
	}

	@Override
	public void setValues(Card card, int tweenType, float[] newValues) {
		switch (tweenType) {
		case SCALE_XY:
			card.resize(newValues[0]);
			break;
		case ANGLE_X:
			card.angle = newValues[0];
			// After a direct field write, update() is called, as it is for POS_Y; scale goes
			// through resize() instead.
			card.update();
			break;
		case POS_Y:
			card.position.y = newValues[0];
			card.update();
			break;
		default:
			break;
		}
	}

}
