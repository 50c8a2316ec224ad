/*
 * Slides the previous screen image off to the left while a freshly drawn letter page slides in
 * from the right, then plays the letter's sound and switches to ScratchScene. The constructor
 * draws the incoming page once into an offscreen framebuffer and starts a 1.1 second Back.INOUT
 * tween that moves posHolder's x from SCREEN_WIDTH to 0. render advances the shared tween manager
 * and places both images relative to that x. When the tween completes, the callback changes
 * screens and posts dispose to run later, outside the current frame.
 */
package com.zalvatra.games.scene;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.equations.Back;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.GLFrameBuffer;
import com.zalvatra.games.LettersGame;
import com.zalvatra.games.fragment.Letter;
import com.zalvatra.games.fragment.World;
import com.zalvatra.games.tween.SpriteAccessor;
import com.zalvatra.games.utils.Utils;

import java.util.Locale;

public class TransitionScene implements Screen {
    /**
     * Used only as a tween target; its x is the left edge of the incoming image, and the outgoing
     * image sits one screen width to its left.
     */
    private final Sprite posHolder = new Sprite();
    /**
     * The camera covers three quarters of the world size, e.g. a world width of 1000 gives 750.
     */
    private final int SCREEN_WIDTH = (int) (World.WIDTH * 0.75f);
    private final int SCREEN_HEIGHT = (int) (World.HEIGHT * 0.75f);

    private final LettersGame game;
    private final OrthographicCamera camera;
    private final String letter;
    private final TextureRegion previousTexture;
    private final FrameBuffer fb;
    private TextureRegion nextTexture;
    private final Sound soundLetter;

    public TransitionScene(final LettersGame game, final String letter, TextureRegion texture, int width, int height) {
        this.game = game;//use game shared assets
        camera = new OrthographicCamera(SCREEN_WIDTH, SCREEN_HEIGHT);
        camera.setToOrtho(false, SCREEN_WIDTH, SCREEN_HEIGHT);
        this.letter = letter;
        this.previousTexture = texture;
        // The buffer is sized to the whole backing texture of the previous region, not to the
        // region itself.
        GLFrameBuffer.FrameBufferBuilder builder = new GLFrameBuffer.FrameBufferBuilder(previousTexture.getTexture().getWidth(), previousTexture.getTexture().getHeight());
        builder.addBasicColorTextureAttachment(Pixmap.Format.RGBA4444);
        fb = builder.build();

        nextTexture = createNextTexture(width, height);

        // Framebuffer textures are stored bottom-up in OpenGL, so the region is flipped vertically
        // to draw upright.
        nextTexture.flip(false, true);

        // Because of short-circuiting, Letter.valueOf(letter) runs only in the British case, and
        // then letter must exactly match a constant name or valueOf throws.
        if (Utils.isBritish() && Letter.Z.equals(Letter.valueOf(letter)))
            this.soundLetter = game.assets.getSound("Zed.mp3");
        else
            this.soundLetter = game.assets.getSound(letter.toUpperCase() + ".mp3");

        // Starting at SCREEN_WIDTH puts the new page just off the right edge and the previous
        // image exactly at x 0.
        posHolder.setX(SCREEN_WIDTH);
        Tween.to(posHolder, SpriteAccessor.POSITION_X, 1.1f).target(0).ease(Back.INOUT)
                .setCallback(new TweenCallback() {
                    @Override
                    public void onEvent(int i, BaseTween<?> baseTween) {
                        switch (i) {
                            case TweenCallback.COMPLETE:
                                soundLetter.play(1f);
                                final ScratchScene scratchScene =
                                        new ScratchScene(game, letter);
                                game.setScreen(scratchScene);
                                Gdx.app.postRunnable(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Deferred because this callback fires inside
                                        // game.tween.update in render, which still draws
                                        // nextTexture afterwards in the same frame.
                                        dispose();
                                    }
                                });
                                break;
                        }
                    }
                }).start(game.tween);
    }

    @Override
    public void render(float delta) {
        camera.update();
        game.batch.setProjectionMatrix(camera.combined);
        Gdx.gl.glClearColor(1, 1, 1, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        // The tween advances before drawing, so both positions reflect this frame, and the
        // completion callback runs during this call.
        game.tween.update(delta);
        game.batch.begin();
        // At x 750 the previous image is at 0; at x 0 it is at -750, fully off screen. Back easing
        // overshoots, but the two images stay adjacent.
        game.batch.draw(previousTexture, posHolder.getX() - SCREEN_WIDTH, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        game.batch.draw(nextTexture, posHolder.getX(), 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        game.batch.end();
    }

    @Override
    public void resize(int width, int height) {

    }

    @Override
    public void show() {

    }

    @Override
    public void hide() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void dispose() {
        fb.end();
        fb.dispose();
        nextTexture.getTexture().dispose();
    }

    /**
     * Lays out the page at the given size: letter left-aligned, mask right-aligned, both
     * vertically centered (height 600 with a 400-high sprite gives y 100), home button top-left
     * and next button top-right.
     */
    private TextureRegion createNextTexture(int width, int height) {
        Sprite letterSprite = new Sprite(game.assets.getTexture(letter.toLowerCase(Locale.ROOT) + "_letter.png", Utils.isFreeLetter(Letter.valueOf(letter.toUpperCase()))));
        World.scale(letterSprite, width);
        letterSprite.setPosition(0, (height - letterSprite.getHeight()) / 2f);

        Sprite maskSprite = new Sprite(game.assets.getTexture(letter.toLowerCase(Locale.ROOT) + "_mask.png", Utils.isFreeLetter(Letter.valueOf(letter.toUpperCase()))));
        World.scale(maskSprite, width);
        maskSprite.setPosition(width - maskSprite.getWidth(), (height - maskSprite.getHeight()) / 2f);

        Sprite homeSprite = new Sprite(game.assets.getTexture("home_btn.png", true));
        homeSprite.setSize(World.getBtnSize(height), World.getBtnSize(height));
        homeSprite.setOriginCenter();//rotate around center
        homeSprite.setCenter(World.getBtnPos(height), height - World.getBtnPos(height));


        Sprite nextSprite = new Sprite(game.assets.getTexture("next_btn.png", true));
        nextSprite.setSize(World.getBtnSize(height), World.getBtnSize(height));
        nextSprite.setOriginCenter();//rotate around center
        nextSprite.setCenter(width - World.getBtnPos(height), height - World.getBtnPos(height));


        // Drawing goes to the offscreen buffer until fb.end(); the white clear matches the
        // background render uses.
        fb.begin();
        game.batch.begin();
        Gdx.gl.glClearColor(1, 1, 1, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        letterSprite.draw(game.batch);
        maskSprite.draw(game.batch);
        homeSprite.draw(game.batch);
        nextSprite.draw(game.batch);
        game.batch.end();
        fb.end();

        return new TextureRegion(fb.getColorBufferTexture());
    }
}
