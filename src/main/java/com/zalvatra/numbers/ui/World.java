/*
 * Keeps screen metrics and the board layout as static state and offers scaling helpers against a
 * 1920x1080 reference. init must run first: it stores the screen size in pixels, fixes a 4 by 6
 * grid and selects HIGH_TILES. isLong, scale(Sprite) and getCountScale read those fields.
 */
package com.zalvatra.numbers.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.zalvatra.numbers.NumbersGame;

public class World {

	public static int WIDTH;
	public static int HEIGHT;
	public static int ROWS;
	public static int COLUMNS;
	public static int TILES_NUM;
	public static Number[] tiles;
	public static final int BIG_HEIGHT = 1440;
	public static final int VIDEO_WIDTH = 1920;
	public static final int VIDEO_HEIGHT = 1080;
	public static final boolean playMusic = true;
	public static final float volume = 1;
	private static NumbersGame game;
	
	public static float getBtnSize(int h) {
		return scale(170, h);
	}

	public static float getBtnPos(int h) {
		// Example at height 1080: size 136, so 136 * 0.58 = 78.88, truncated to 78.
		return (int) (getBtnSize(h) * 0.58f);
	}

	public static Sprite scale(Sprite sprite, int w) {
		// Example: at width 960 the factor is 2, so the sprite is halved.
		float f = VIDEO_WIDTH / (float) w;
		sprite.setSize(sprite.getWidth() / f, sprite.getHeight() / f);
		return sprite;
	}

	public static Sprite scale(Sprite sprite) {
		return scale(sprite, WIDTH);
	}

	public static void init(NumbersGame numbersGame) {
		game = numbersGame;
		float w = Gdx.graphics.getWidth();
		float h = Gdx.graphics.getHeight();
		WIDTH = (int) w;
		HEIGHT = (int) h;
		ROWS = 4;
		COLUMNS = 6;
		tiles = HIGH_TILES;
		TILES_NUM = ROWS * COLUMNS;
	}
	
	/**
	 * Holds 24 entries, matching ROWS * COLUMNS; cut into rows of six, the empty entries sit at
	 * both ends of the first and last rows.
	 */
	private static final Number[] HIGH_TILES = {
			Number.EMPTY_TOP,
			Number.ONE, Number.TWO, Number.THREE, Number.FOUR,
			Number.EMPTY_TOP, Number.FIVE, Number.SIX, Number.SEVEN, Number.EIGHT,
			Number.NINE, Number.TEN, Number.ELEVEN, Number.TWELVE,
			Number.THIRTEEN, Number.FOURTEEN, Number.FIFTEEN, Number.SIXTEEN,
			Number.EMPTY_BTM_LEFT, Number.SEVENTEEN, Number.EIGHTEEN, Number.NINETEEN, Number.TWENTY, Number.EMPTY_BTM_RIGHT };
	
	public static void setPlayMusic(boolean b) {
		// Does nothing until init has stored the game.
		if (game != null) {
			if (!b)
				game.stopMusic();
			else
				game.playMusic();
		}
	}

	public static boolean isLong() {
		return WIDTH / (float) HEIGHT > 1.5f;
	}

	public static float getCountScale(float w, float h) {
		// isLong uses the stored screen size, not w and h; at 2048x1536 (ratio 1.33) both terms
		// give about 1.067.
		return Math.min(w / VIDEO_WIDTH, (isLong() ? h / VIDEO_HEIGHT : h / BIG_HEIGHT));
	}
	
	public static int scale(int pos, int screenH) {
		// Truncates to int; pos 170 at height 1080 gives 170 * 0.8 = 136.
		return (int)((float) pos * screenH / VIDEO_HEIGHT * 0.8f);
	}
}
