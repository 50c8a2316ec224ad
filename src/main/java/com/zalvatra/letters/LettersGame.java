/*
 * Runs the libGDX side of the letters game and holds the state its scenes share: sprite batch,
 * asset manager, tween manager, music, and a frame buffer created only when createFrameBuffer is
 * called. If loadLevel set a level name before create runs, create goes straight to a DrawScene.
 * Otherwise it sets up World, the batch and the tween accessors, loads the main menu atlas that
 * matches the premium state and shows the splash scene. Each render call updates the asset manager
 * before the current screen draws.
 */
package com.zalvatra.letters;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.GLFrameBuffer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.zalvatra.core.GdxBridge;
import com.zalvatra.core.event.VideoEventListener;
import com.zalvatra.core.video.VideoPlayerDelegate;
import com.zalvatra.letters.fragment.Card;
import com.zalvatra.letters.fragment.World;
import com.zalvatra.letters.scene.DrawScene;
import com.zalvatra.letters.scene.MainScene;
import com.zalvatra.letters.scene.SplashScene;
import com.zalvatra.letters.storage.LettersAssetManager;
import com.zalvatra.letters.tween.CardAccessor;
import com.zalvatra.letters.tween.CardsAccessor;
import com.zalvatra.letters.tween.SpriteAccessor;
import com.zalvatra.letters.tween.Vector2Accessor;

public class LettersGame extends Game implements GdxBridge {
    public static final int CURRENT_SCREEN = 0;
    public static final int NEXT_SCREEN = 1;
    public static final int HOME_SCREEN = 2;

    public final VideoEventListener listener;
    public final VideoPlayerDelegate playerDelegate;

    /**
     * Built only by createFrameBuffer, at the World size, and released in dispose.
     */
    public FrameBuffer fb;
    public boolean fbUse = false;


    public SpriteBatch batch;
    public LettersAssetManager assets;
    public boolean started;
    public Music music;
    public Sound boxBackSound;
    public TweenManager tween;
    public boolean isPremium;

    private String name;
    public boolean playDrawScene;

    public LettersGame(VideoEventListener listener, String path, boolean isPremium, VideoPlayerDelegate playerDelegate) {
        super();

        this.playerDelegate = playerDelegate;
        this.listener = listener;
        assets = new LettersAssetManager(path);
        this.isPremium = isPremium;
    }


    @Override
    public void create() {
        // Returning early skips World.init and the creation of the batch, tween manager and
        // back-box sound, so a DrawScene started this way runs without them.
        if (name != null) {
            setScreen(new DrawScene(this, name));
            return;
        }
        World.init(this);
        batch = new SpriteBatch();
        tween = new TweenManager();
        // Each tween gets at most three waypoints, and accessors are registered so that sprites,
        // cards, card arrays and vectors can be animated.
        Tween.setWaypointsLimit(3);
        Tween.registerAccessor(Sprite.class, new SpriteAccessor());
        Tween.registerAccessor(Card.class, new CardAccessor());
        Tween.registerAccessor(Array.class, new CardsAccessor());
        Tween.registerAccessor(Vector2.class, new Vector2Accessor());
        // The back key is caught so that it reaches the game and does not close the app.
        Gdx.input.setCatchBackKey(true);

        if (name != null) {
            setScreen(new DrawScene(this, name));
        } else {
            // The menu atlas is chosen once, from the premium state at startup.
            if (isPremium) {
                assets.getAtlas("main_menu.txt", true);
            } else {
                assets.getAtlas("main_menu_free.txt", true);
            }
            setScreen(new SplashScene(this));
        }

        boxBackSound = assets.getSound("Box_Letter_Back.mp3");

        assets.loadAtlas("grass_back_idle.txt", true);
        assets.loadAtlas("grass_front_idle.txt", true);
    }

    public void createFrameBuffer() {
        // Returns if the buffer already exists, so it is built only once.
        if (fb != null) return;
        try {
            GLFrameBuffer.FrameBufferBuilder frameBufferBuilder = new GLFrameBuffer.FrameBufferBuilder(World.WIDTH, World.HEIGHT);
            frameBufferBuilder.addBasicColorTextureAttachment(Pixmap.Format.RGBA8888);
            fb = frameBufferBuilder.build();

        } catch (java.lang.IllegalStateException e) {
            // Fall back to a lower-precision colour format when RGBA8888 is not supported
            GLFrameBuffer.FrameBufferBuilder frameBufferBuilder = new GLFrameBuffer.FrameBufferBuilder(World.WIDTH, World.HEIGHT);
            frameBufferBuilder.addBasicColorTextureAttachment(Pixmap.Format.RGBA4444);
            fb = frameBufferBuilder.build();

        }
    }

    @Override
    public void pause() {
        super.pause();
    }

    @Override
    public void resume() {
        super.resume();
    }

    @Override
    public void render() {
        // Updating the asset manager before each draw lets queued loads, such as the grass
        // atlases, make progress.
        assets.update();
        super.render();
    }

    @Override
    public void dispose() {
        super.dispose();
        if (fb != null)
            fb.dispose();
        batch.dispose();
        assets.dispose();
    }

    public void playMusic() {
        // music must have been set beforehand; unlike stopMusic there is no null check here.
        music.play();
        music.setLooping(true);
    }

    public void stopMusic() {
        if (music != null)
            music.stop();
    }

    @Override
    public void loadLevel(String name) {
        // Storing the name makes a later create open this level directly.
        this.name = name;
        setScreen(new DrawScene(this, name));
    }

    @Override
    public void setIsPremium(Boolean isPremium) {
        // The letters are opened only when premium goes from false to true while the main scene is
        // showing.
        if (!this.isPremium && isPremium && getScreen() instanceof MainScene) {
            ((MainScene) getScreen()).openLetters();
        }
        this.isPremium = isPremium;
    }

    @Override
    public void startDrawScene() {
        // Only sets a flag for the game's scenes to read.
        playDrawScene = true;
    }

    @Override
    public void setStarted(boolean started) {
        this.started = started;
    }
}
