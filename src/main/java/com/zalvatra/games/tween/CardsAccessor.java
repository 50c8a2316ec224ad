/*
 * Animates the angle of a whole Array of Cards together: the start value comes from the first card
 * alone, and each step gives every card that same angle and calls its update().
 */
package com.zalvatra.games.tween;

import aurelienribon.tweenengine.TweenAccessor;

import com.badlogic.gdx.utils.Array;
import com.zalvatra.games.fragment.Card;

public class CardsAccessor implements TweenAccessor<Array<Card>> {
	
	public static final int ANGLE_X = 1;
	
	@Override
	public int getValues(Array<Card> cards, int tweenType, float[] returnValues) {
		switch (tweenType) {
		case ANGLE_X:
			// libGDX Array.get throws IndexOutOfBoundsException on an empty array.
			returnValues[0] = cards.get(0).angle;
			return 1;
		default:
			return -1;
		}
	}
	@Override
	public void setValues(Array<Card> cards, int tweenType, float[] newValues) {
		switch (tweenType) {
		case ANGLE_X:
			for (int i = 0; i < cards.size; i++) {
				cards.get(i).angle = newValues[0];
				cards.get(i).update();
			}
			break;
		default:
			break;
		}
	}
}
