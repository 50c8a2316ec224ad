/*
 * Top-level libGDX game for numbers, also implementing GdxBridge's level, premium and state calls.
 * create() sets up the shared batch, tween manager, accessors and frame buffer, then shows the
 * splash scene. If loadLevel stored a level earlier, create() goes straight to CountScene instead.
 * render() updates the asset manager before drawing the current screen.
 */
package com.zalvatra.numbers;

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
import com.zalvatra.numbers.scene.CountScene;
import com.zalvatra.numbers.scene.MainScene;
import com.zalvatra.numbers.scene.SplashScene;
import com.zalvatra.numbers.scene.TracingScene;
import com.zalvatra.numbers.storage.NumberAssetManager;
import com.zalvatra.numbers.tween.CardAccessor;
import com.zalvatra.numbers.tween.CardsAccessor;
import com.zalvatra.numbers.tween.SpriteAccessor;
import com.zalvatra.numbers.tween.Vector2Accessor;
import com.zalvatra.numbers.ui.Card;
import com.zalvatra.numbers.ui.World;

public class NumbersGame extends Game implements GdxBridge {

	public static final int CURRENT_SCREEN = 0;
	public static final int NEXT_SCREEN = 1;
	public static final int HOME_SCREEN = 2;
	
	public SpriteBatch batch;
	public Music music;
	public Sound boxBackSound;
	public FrameBuffer fb;
    public boolean fbUse = false;
	public TweenManager tween;
	public final VideoEventListener listener;
	public NumberAssetManager assets;
	public boolean resumed;
	public boolean started;
	public boolean isPremium;
	public final VideoPlayerDelegate playerDelegate;

	private String name;

	public NumbersGame(final VideoEventListener listener, String assetPath, boolean premium,  VideoPlayerDelegate playerDelegate) {
		super();
		this.listener = listener;
		this.assets = new NumberAssetManager(assetPath);
		this.isPremium=premium;
		this.playerDelegate=playerDelegate;
	}
	
	@Override
	public void create() {
		// This path sets only CountScene and returns, so the batch, tween manager, accessors and
		// frame buffer are not created here.
		if(name!=null) {
            setScreen(new CountScene(this, com.zalvatra.numbers.ui.Number.valueOf(name)));
			return;
		}
		
		World.init(this);
		batch = new SpriteBatch();
		tween = new TweenManager();
		// Allows up to three waypoints per tween.
		Tween.setWaypointsLimit(3);
		createFrameBuffer();
		
		// Each accessor must be registered before any tween targets its class. Array.class matches
		// every libGDX Array, so all tweened Arrays use the same accessor.
		Tween.registerAccessor(Sprite.class, new SpriteAccessor());
		Tween.registerAccessor(Card.class, new CardAccessor());
		Tween.registerAccessor(Array.class, new CardsAccessor());
		Tween.registerAccessor(Vector2.class, new Vector2Accessor());

		Gdx.input.setCatchBackKey(true);
		if(name!=null) {
			setScreen(new CountScene(this, com.zalvatra.numbers.ui.Number.valueOf(name)));
        } else {
	        // Premium and free builds request different main-menu atlases before SplashScene is
	        // shown.
	        if(isPremium){
				assets.getAtlas("main_menu_numbers.atlas", true);
            }else{
                assets.getAtlas("main_menu_free_numbers.atlas", true);
            }
			setScreen(new SplashScene(this));
        }
		boxBackSound = assets.getSound("Box_Letter_Back.mp3");

		assets.loadAtlas("grass_back_idle.atlas", true);
		assets.loadAtlas("grass_front_idle.atlas", true);
		
	}
	
	/**
	 * Builds an off-screen buffer the size of World.WIDTH by World.HEIGHT with one colour texture,
	 * and does nothing if one already exists. If RGBA8888 throws IllegalStateException it retries
	 * with RGBA4444; if that also fails, fb stays null, which dispose() checks for.
	 */
	public void createFrameBuffer() {
		if (fb != null) {
			return;
		}
		try {
			GLFrameBuffer.FrameBufferBuilder fbBuilder = new GLFrameBuffer.FrameBufferBuilder(World.WIDTH, World.HEIGHT);
			fbBuilder.addBasicColorTextureAttachment(Pixmap.Format.RGBA8888);
			fb = fbBuilder.build();
		} catch(IllegalStateException e) {
			// fall back to a lower colour depth
			try {
				GLFrameBuffer.FrameBufferBuilder fbBuilder = new GLFrameBuffer.FrameBufferBuilder(World.WIDTH, World.HEIGHT);
				fbBuilder.addBasicColorTextureAttachment(Pixmap.Format.RGBA4444);
				fb = fbBuilder.build();
			} catch(IllegalStateException ex) {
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
	public void render() { 
		assets.update();
		// The asset manager is updated every frame before the current screen renders.
		super.render(); 
	}
	
	@Override
	public void dispose() {
		if (fb != null)
			fb.dispose();
		batch.dispose();
    }

	public void playMusic(){
		// music must already be assigned; unlike stopMusic, this does not check for null.
		music.play();
		music.setLooping(true);
	}
	public void stopMusic(){
		if(music!=null) {
			music.stop();
		}
	}


	@Override
	public void loadLevel(String levelName) {
		// Remembered so that a later create() opens CountScene instead of the splash screen. The
		// level comes as the video name, the number padded to two digits ("07"), and is kept as
		// that Number's name ("SEVEN").
		name=com.zalvatra.numbers.ui.Number.values()[Integer.parseInt(levelName) - 1].name();
		// Number.values() is zero-based, so "01" gives the first constant. A non-numeric level
		// throws NumberFormatException, and one out of range throws
		// ArrayIndexOutOfBoundsException. The level opens in TracingScene now.
		setScreen(new TracingScene(this,com.zalvatra.numbers.ui.Number.valueOf(name)));
	}

	@Override
	public void setIsPremium(Boolean isPremium) {
		// openLetters() is called only on a change from free to premium while MainScene is
		// showing. The flag is stored in every case, and a null Boolean throws
		// NullPointerException when it is unboxed.
		if(!this.isPremium) {
			if(isPremium) {
				if(getScreen() instanceof MainScene) {
					((MainScene)getScreen()).openLetters();
				}
			}
		}
		this.isPremium=isPremium;
	}

	@Override
	public void startDrawScene() {
		resumed=true;
	}

	@Override
	public void setStarted(boolean started) {
		this.started = started;
	}
}
