/*
 * Runs the letters game as a libGDX Game that the Android side drives through GdxBridge. create
 * sets up the world, the batch, the tween accessors and the first screen, with a premium or free
 * menu atlas. loadLevel can switch to a DrawScene at any time and also decides what a later create
 * shows. render advances the asset manager before each screen render. setIsPremium unlocks letters
 * on the main scene when premium becomes true.
 */
package com.zalvatra.games;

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
import com.zalvatra.games.fragment.Card;
import com.zalvatra.games.fragment.World;
import com.zalvatra.games.scene.DrawScene;
import com.zalvatra.games.scene.MainScene;
import com.zalvatra.games.scene.SplashScene;
import com.zalvatra.games.storage.LettersAssetManager;
import com.zalvatra.games.tween.CardAccessor;
import com.zalvatra.games.tween.CardsAccessor;
import com.zalvatra.games.tween.SpriteAccessor;
import com.zalvatra.games.tween.Vector2Accessor;

public class LettersGame extends Game implements GdxBridge {
    public static final int CURRENT_SCREEN = 0;
    public static final int NEXT_SCREEN = 1;
    public static final int HOME_SCREEN = 2;
    public boolean started;
    public boolean playDrawScene;
    private String name;
    public SpriteBatch batch;
    public TweenManager tween;
    public LettersAssetManager assets;
    public FrameBuffer fb;
    public Music music;
    public Sound boxBackSound;
    public boolean fbUse = false;
    public boolean isPremium;
    /**
     * The Android video delegate and event listener, kept for the scenes to reach the host.
     */
    public final VideoPlayerDelegate playerDelegate;
    public final VideoEventListener listener;
    public LettersGame(VideoEventListener listener,String path,boolean isPremium,
                       VideoPlayerDelegate videoPlayerDelegate) {
        this.playerDelegate = videoPlayerDelegate;
        this.listener = listener;
        this.assets = new LettersAssetManager(path);
        this.isPremium = isPremium;
    }



    @SuppressWarnings("unchecked")
    @Override
    public void create() {
        // If loadLevel set a name first, create opens the draw scene and returns. It skips
        // World.init, the batch, the tween setup and the sound loading, so those fields stay
        // unset.
        if (name != null) {
            setScreen(new DrawScene(this, name));
            return;
        }
        World.init(this);
        batch = new SpriteBatch();
        tween = new TweenManager();
        // The waypoint limit and the accessors are static Tween registrations; they must be in
        // place before any scene builds tweens on sprites, cards, card arrays or vectors.
        Tween.setWaypointsLimit(3);
        Tween.registerAccessor(Sprite.class, new SpriteAccessor());
        Tween.registerAccessor(Card.class, new CardAccessor());
        Tween.registerAccessor(Array.class, new CardsAccessor());
        Tween.registerAccessor(Vector2.class, new Vector2Accessor());
        // Catching the back key keeps Android from closing the app and leaves back handling to the
        // scenes.
        Gdx.input.setCatchBackKey(true);
        if (name != null) {
            setScreen(new DrawScene(this, name));
        } else {
            // The premium menu atlas is requested before SplashScene is created.
            if (isPremium)
                assets.getAtlas("main_menu.txt",true);
            else
                assets.getAtlas("main_menu_free.txt",true);
            setScreen(new SplashScene(this));
        }
        boxBackSound = assets.getSound("Box_Letter_Back.mp3");
        assets.loadAtlas("grass_back_idle.txt",true);
        assets.loadAtlas("grass_front_idle.txt",true);
    }

    /**
     * Does nothing once a buffer exists. If both RGBA8888 and RGBA4444 fail to build, fb stays
     * null, so users of fb must check it.
     */
    public void createFrameBuffer() {
        if (fb != null) {
            return;
        }
        try {
            GLFrameBuffer.FrameBufferBuilder frameBufferBuilder = new GLFrameBuffer.FrameBufferBuilder(
                    World.WIDTH, World.HEIGHT);
            frameBufferBuilder.addBasicColorTextureAttachment(Pixmap.Format.RGBA8888);
            fb = frameBufferBuilder.build();
        } catch (IllegalStateException e) {
            // Fall back to a lower colour depth when RGBA8888 is not supported
            try {
                GLFrameBuffer.FrameBufferBuilder frameBufferBuilder = new GLFrameBuffer.FrameBufferBuilder(
                        World.WIDTH, World.HEIGHT);
                frameBufferBuilder.addBasicColorTextureAttachment(Pixmap.Format.RGBA4444);
                fb = frameBufferBuilder.build();
            } catch (IllegalStateException e1) {

            }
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
    public void startDrawScene(){
        // Only raises the flag; the screen is not switched here.
        playDrawScene = true;
    }

    @Override
    public void render() {
        // Asset loading advances once per frame, before the current screen renders.
        assets.update();
        super.render();
    }

    @Override
    public void dispose() {
        if (fb != null) {
            fb.dispose();
        }
        batch.dispose();
        assets.dispose();
    }

    public void playMusic() {
        // Expects music to be set already; unlike stopMusic it does not check for null.
        music.play();
        music.setLooping(true);
    }

    public void stopMusic() {
        if (music != null) {
            music.stop();
        }
    }

    @Override
    public void loadLevel(String name) {
        // Kept so a later create opens this level directly.
        this.name = name;
        setScreen(new DrawScene(this, name));
    }

    @Override
    public void setStarted(boolean started) {
        this.started = started;
    }

    @Override
    public void setIsPremium(final Boolean isPremium) {
        // Letters are unlocked only when premium goes from false to true while the main scene is
        // on screen; the new value is stored in every case.
        if (!this.isPremium) {
            if (isPremium) {
                if (getScreen() instanceof MainScene) {
                    ((MainScene) getScreen()).openLetters();
                }
            }
        }
        this.isPremium = isPremium;
    }
}
