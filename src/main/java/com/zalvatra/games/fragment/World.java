/*
 * Holds the game's shared layout and settings as static state. init records the game and the
 * screen size, and fixes the tile grid. Sprite and button sizes are then scaled from the 1920x1080
 * reference to that screen, and music requests are passed to the recorded game.
 */
package com.zalvatra.games.fragment;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.zalvatra.games.LettersGame;

public class World {
    private static LettersGame game;

    public static final int VIDEO_WIDTH = 1920;
    public static final int VIDEO_HEIGHT = 1080;

    public static int WIDTH;
    public static int HEIGHT;
    public static int ROWS;
    public static int COLUMNS;
    public static Letter[] tiles;
    public static int TILES_NUM;

    public static int getBtnSize(int screenHeight){
        return scale(170,screenHeight);
    }
    public static int getBtnPos(int screenHeight){
        // The offset is 58% of the button size: at height 1080 the size is 136, giving (int) 78.88
        // = 78.
        return (int) (getBtnSize(screenHeight) * 0.58f);
    }

    public static Sprite scale(Sprite sprite, int screenWidth) {
        // A screen 960 wide gives a factor of 2, so the sprite is drawn at half size.
        float scalingFactor = VIDEO_WIDTH / (float) screenWidth;
        sprite.setSize(sprite.getWidth() / scalingFactor, sprite.getHeight() / scalingFactor);
        return sprite;
    }
    public static Sprite scale(Sprite sprite) {
        return scale(sprite,WIDTH);
    }

    /**
     * The 28 entries fill the 4 by 7 grid set in init, with two empty slots.
     */
    private static final Letter[] HIGH_TILES = { Letter.EMPTY, Letter.A, Letter.B,
            Letter.C, Letter.D, Letter.E, Letter.EMPTY,
            Letter.F, Letter.G, Letter.H, Letter.I, Letter.J, Letter.K, Letter.L, Letter.M,
            Letter.N, Letter.O, Letter.P, Letter.Q, Letter.R, Letter.S, Letter.T, Letter.U,
            Letter.V, Letter.W, Letter.X, Letter.Y, Letter.Z};

    public static final boolean playMusic = true;
    public static final float volume = 1;

    // Scales a size designed for the 1080p reference height to the given screen size, reduced to 80%
    public static int scale(int buttonSize, int screenHeight) {
        return (int) ((float) buttonSize * screenHeight / VIDEO_HEIGHT * 0.8f);
    }

    public static void init(LettersGame game){
        World.game =game;
        float width = Gdx.graphics.getWidth();
        float height = Gdx.graphics.getHeight();

        // The larger side always becomes the width, so layout assumes landscape whatever
        // orientation the screen reports.
        WIDTH = (int) Math.max(width,height);
        HEIGHT = (int) Math.min(width,height);

        ROWS = 4;
        COLUMNS = 7;
        tiles = HIGH_TILES;
        TILES_NUM = ROWS * COLUMNS;
    }

    public static void setPlayMusic(boolean playMusic){
        // Before init has run there is no game, so the request is ignored.
        if(game == null){
            return;
        }
        if(playMusic == false){
            game.stopMusic();
        }else {
            game.playMusic();
        }
    }
}
