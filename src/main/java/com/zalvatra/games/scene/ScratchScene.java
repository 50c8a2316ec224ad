/*
 * A scratch-off screen for one letter: the player drags over a mask held in an offscreen frame
 * buffer to reveal the picture beneath, taps the letter to hear it and see it bounce, and taps
 * home or next to leave. The constructor loads sprites, sounds and atlases, builds the mask, and
 * installs the touch handler. Drags punch holes through eraseMask, and each release queues
 * checkErased on the render thread; once the mask is nearly clear, the art fades and next() opens
 * DrawScene. Button taps set screenState, and render then captures the frame into the game's
 * shared buffer for changeScreen to pass on. The done flag stops rendering, erasing and touch
 * handling once the scene is leaving.
 */
package com.zalvatra.games.scene;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.equations.Quad;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.GLFrameBuffer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.BufferUtils;
import com.zalvatra.core.event.VideoBackEvent;
import com.zalvatra.core.event.VideoEvent;
import com.zalvatra.games.LettersGame;
import com.zalvatra.games.fragment.Letter;
import com.zalvatra.games.fragment.World;
import com.zalvatra.games.tween.ScratchLetterAnimationHolder;
import com.zalvatra.games.tween.SpriteAccessor;
import com.zalvatra.games.utils.Utils;

import java.nio.ByteBuffer;
import java.util.Locale;

class ScratchScene implements Screen {

	/**
	 * Number of random pixels checkErased samples; each cleared sample adds 0.2 percent.
	 */
	private final static int PIXELS_TO_CHECK = 500;
	
	private final LettersGame game;
	
	private final String name;
	
	private final Sprite letter;
	private final float letterPosition;
	private final float letterPositionStep;
	private final Sprite homeBtn;
	private final Sprite nextBtn;
	
	private final OrthographicCamera camera;
	/**
	 * All layout, the camera and the mask buffer use this space, three quarters of the world size.
	 */
	private final int SCREEN_WIDTH = (int)(World.WIDTH * 0.75f);
	private final int SCREEN_HEIGHT = (int)(World.HEIGHT * 0.75f);

	private Sprite image;
	private Sprite line;
	private Sprite screen;
	
	private FrameBuffer scratchFBO;
	private TextureRegion scratchRegion;
	private TextureRegion clearBrush;
	private float clearSize;
	private Vector3 touchPosition = new Vector3();
	
	private boolean done = false;
	
	/**
	 * Stays CURRENT_SCREEN until a button tween ends or back is pressed; any other value makes
	 * render capture the frame and call changeScreen.
	 */
	private int screenState = LettersGame.CURRENT_SCREEN;
	
	private final Music scratchSound;
	
	private final Sound triple1;
	private final Sound triple2;
	private final Sound triple3;
	
	/**
	 * Counts letter taps so the three pronunciations play in turn.
	 */
	private int letterSound = 0;
	
	private boolean letterAnimating = false;
	
	private TextureRegion frameTexture;
	
	/**
	 * Video width over scene width; createMask divides the brush width by it to get the brush size
	 * in scene units.
	 */
	private float scale = World.VIDEO_WIDTH/(float)SCREEN_WIDTH;
	
	ScratchScene(final LettersGame game, final String name) {
		this.game = game;
		this.name = name;
		
		// Asset paths use the lower-cased name, and the free flag uses the Letter constant of the
		// upper-cased name; a name with no matching constant makes valueOf throw.
		letter = new Sprite(game.assets.getTexture(name.toLowerCase(Locale.ROOT) + "_letter.png", Utils.isFreeLetter(Letter.valueOf(name.toUpperCase()))));
		World.scale(letter, SCREEN_WIDTH);
		letter.setPosition(0, (SCREEN_HEIGHT-letter.getHeight())/2);
		// The origin sits at the bottom centre, so the bounce scales and turns the letter about
		// its base.
		letter.setOrigin(letter.getWidth()/2, 0);
		letterPosition = letter.getY();
		// Scales 160 of a 1080-pixel source height to the letter's height; a 540-tall letter gives
		// a step of 80.
		letterPositionStep = letter.getHeight()/1080f*160;
		
		homeBtn = new Sprite(game.assets.getTexture("home_btn.png", true));
		homeBtn.setSize(World.getBtnSize(SCREEN_HEIGHT), World.getBtnSize(SCREEN_HEIGHT));
		homeBtn.setOriginCenter();
		// Both buttons sit in the top corners, home on the left and next on the right.
		homeBtn.setCenter(World.getBtnPos(SCREEN_HEIGHT), SCREEN_HEIGHT - World.getBtnPos(SCREEN_HEIGHT));
		
		nextBtn = new Sprite(game.assets.getTexture("next_btn.png", true));
		nextBtn.setSize(World.getBtnSize(SCREEN_HEIGHT), World.getBtnSize(SCREEN_HEIGHT));
		nextBtn.setOriginCenter();
		nextBtn.setCenter(SCREEN_WIDTH - World.getBtnPos(SCREEN_HEIGHT), SCREEN_HEIGHT - World.getBtnPos(SCREEN_HEIGHT));

		camera = new OrthographicCamera(SCREEN_WIDTH, SCREEN_HEIGHT);
		camera.setToOrtho(false, SCREEN_WIDTH, SCREEN_HEIGHT);
		
		setInputProcessor(game);
		
		image = new Sprite(game.assets.getTexture(name.toLowerCase(Locale.ROOT) + "_image.png", Utils.isFreeLetter(Letter.valueOf(name.toUpperCase()))));
		World.scale(image, SCREEN_WIDTH);
		// The image is right-aligned and vertically centred; line goes to the same spot so its
		// outline overlays the picture.
		float x = SCREEN_WIDTH - image.getWidth();
		float y = (SCREEN_HEIGHT - image.getHeight())/2f;
		image.setPosition(x, y);
		
		line = new Sprite(game.assets.getTexture(name.toLowerCase(Locale.ROOT) + "_line.png", Utils.isFreeLetter(Letter.valueOf(name.toUpperCase()))));
		World.scale(line, SCREEN_WIDTH);
		line.setPosition(x, y);
		
		// createMask sizes its buffer from line, so line must be set up first.
		createMask();
		
		scratchSound = game.assets.getMusic("Erase_a3.mp3");
		
		game.music = game.assets.getMusic("Level_1_music_L.mp3");

		game.playMusic();
		
		// Sound names repeat the letter three times, so "b" loads bbb_1.mp3 to bbb_3.mp3.
		String tripleName = name.toLowerCase(Locale.ROOT)+name.toLowerCase(Locale.ROOT)+name.toLowerCase(Locale.ROOT);
		triple1 = game.assets.getSound(tripleName+"_1.mp3");
		triple2 = game.assets.getSound(tripleName+"_2.mp3");
		triple3 = game.assets.getSound(tripleName+"_3.mp3");
		
		// Bush and grass atlases are queued here, and prepareNextScene queues the fruit and letter
		// atlases; disposeNextScene later unloads only those two.
		game.assets.loadAtlas(Letter.valueOf(name.toUpperCase()).bush+".txt", Utils.isFreeLetter(Letter.valueOf(name.toUpperCase()).bush));
		game.assets.loadAtlas("grass_back_idle.txt", true);
		game.assets.loadAtlas("grass_front_idle.txt", true);
		game.assets.loadAtlas("grass_back_in.txt", true);
		game.assets.loadAtlas("grass_front_in.txt", true);
		prepareNextScene();
		
		game.listener.onPlayBack(new VideoBackEvent(name.toLowerCase(Locale.ROOT)));
	}

	private void prepareNextScene() {
		Letter l = Letter.valueOf(name.toUpperCase());
		game.assets.loadAtlas(l.fruit+".txt", Utils.isFreeLetter(l.fruit));
		game.assets.loadAtlas(l.name()+".txt", Utils.isFreeLetter(l));
	}
	
	private void disposeNextScene() {
		Letter l = Letter.valueOf(name.toUpperCase());
		game.assets.unloadAtlas(l.fruit+".txt", Utils.isFreeLetter(l.fruit));
		game.assets.unloadAtlas(l.name()+".txt", Utils.isFreeLetter(l));
	}
	
	private void setInputProcessor(final LettersGame game) {
		Gdx.input.setInputProcessor(new InputAdapter() {

			@Override
			public boolean touchUp(int screenX, int screenY, int pointer, int button) {

				if (done) {
					return true;
				}

				if (scratchSound.isPlaying()) {
					scratchSound.pause();
				}

				// Reads the pointer from Gdx.input rather than the event arguments, then
				// unprojects it into scene units.
				touchPosition.set(Gdx.input.getX(), Gdx.input.getY(), 0);
				camera.unproject(touchPosition);

				if (homeBtn.getBoundingRectangle().contains(
						touchPosition.x, touchPosition.y)) {
					// Clearing the processor blocks further taps while the button grows by 0.1 and
					// shrinks back; the callback only sets screenState, and render acts on it.
					Gdx.input.setInputProcessor(null);
					Tween.to(homeBtn, SpriteAccessor.SCALE_XY, 0.15f).targetRelative(0.1f, 0.1f).repeatYoyo(1, 0).ease(Quad.INOUT).setCallback(new TweenCallback() {
						
						@Override
						public void onEvent(int type, BaseTween<?> source) {
							screenState = LettersGame.HOME_SCREEN;
						}
					}).start(game.tween);
					return super.touchUp(screenX, screenY, pointer, button);
				}
				
				if (nextBtn.getBoundingRectangle().contains(
						touchPosition.x, touchPosition.y)) {
					Gdx.input.setInputProcessor(null);
					Tween.to(nextBtn, SpriteAccessor.SCALE_XY, 0.15f).targetRelative(0.1f, 0.1f).repeatYoyo(1, 0).ease(Quad.INOUT).setCallback(new TweenCallback() {
						
						@Override
						public void onEvent(int type, BaseTween<?> source) {
							screenState = LettersGame.NEXT_SCREEN;
						}
					}).start(game.tween);
					return true;
				}
				
				// A tap on the letter plays its sound but does not test the mask.
				if (letter.getBoundingRectangle().contains(touchPosition.x, touchPosition.y)) {
					onLetterTouch();
					return super.touchUp(screenX, screenY, pointer, button);
				}
				
				if (done) {
					return true;
				}
				
				// checkErased reads GL pixels, so it is posted to run on the render thread.
				Gdx.app.postRunnable(new Runnable() {

					@Override
					public void run() {
						// done is checked again because several releases can queue runnables
						// before the fade ends. On success the buttons are hidden, input is cut,
						// the full-screen picture appears, and the letter, image and line fade out
						// over one second before next() runs.
						if (!done && checkErased()) {
							homeBtn.setAlpha(0);
							nextBtn.setAlpha(0);
							Gdx.input.setInputProcessor(null);
							screen = new Sprite(game.assets.getTexture(name.toLowerCase(Locale.ROOT) + "_screen.jpg", true));
							// Scales the picture to the scene width; a picture twice as wide as
							// the scene gives s = 0.5 and halves its height.
							float s = SCREEN_WIDTH/screen.getWidth();
							screen.setSize(SCREEN_WIDTH, screen.getHeight()*s);
							screen.setCenter(SCREEN_WIDTH/2, SCREEN_HEIGHT/2);
							Timeline.createSequence().beginParallel()
								.push(Tween.to(letter, SpriteAccessor.ALPHA, 1f).target(0))
								.push(Tween.to(image, SpriteAccessor.ALPHA, 1f).target(0))
								.push(Tween.to(line, SpriteAccessor.ALPHA, 1f).target(0))
								.end().setCallback(new TweenCallback() {
									
									@Override
									public void onEvent(int type, BaseTween<?> source) {
										done = true;
										next();
									}
								}).start(game.tween);
						}
					}
				});
				return true;
			}

			@Override
			public boolean touchDragged(int screenX, int screenY, int pointer) {
				if (done) {
					return super.touchDragged(screenX, screenY, pointer);
				}
				
				touchPosition.set(Gdx.input.getX(), Gdx.input.getY(), 0);
				camera.unproject(touchPosition);
				
				// Every drag point erases; the scratch sound plays only while the pointer is over
				// the image and pauses elsewhere and on release.
				eraseMask(touchPosition);
				
				if (image.getBoundingRectangle().contains(touchPosition.x, touchPosition.y)) {
					if (!scratchSound.isPlaying()) {
						scratchSound.play();
					}
				} else {
					if (scratchSound.isPlaying()) {
						scratchSound.pause();
					}
				}
				
				return true;
			}
			
			@Override
			public boolean touchDown(int screenX, int screenY, int pointer, int button) {
				return super.touchDown(screenX, screenY, pointer, button);
			}
		});
	}
	
	private void onLetterTouch() {
		if (letterAnimating) {
			return;
		}
		// Taps one to four play triple1, triple2, triple3, then triple1 again.
		switch(letterSound%3) {
		case 0:
			triple1.play(1f);
			break;
		case 1:
			triple2.play(1f);
			break;
		case 2:
			triple3.play(1f);
			break;
		}
		letterSound++;
		ScratchLetterAnimationHolder holder = new ScratchLetterAnimationHolder();
		// Passes half the step and minus a fourteenth of it; a step of 80 gives 40 and about -5.7.
		Timeline animation = holder.createSequence(letter,
				letterPositionStep/2, -letterPositionStep/14, 90);
		animation.setCallback(new TweenCallback() {

			@Override
			public void onEvent(int type, BaseTween<?> source) {
				// Only the COMPLETE event clears the flag, so taps are ignored until the whole
				// bounce ends.
				if (type == TweenCallback.COMPLETE) {
					letterAnimating = false;
				}
			}
		});
		animation.start(game.tween);
		letterAnimating = true;
	}
	
	/**
	 * Stops both sounds, asks the listener to play the letter's video, and opens DrawScene. Unlike
	 * changeScreen, it does not call disposeNextScene, so the fruit and letter atlases stay
	 * loaded.
	 */
	private void next() {
		game.music.stop();
		scratchSound.stop();
		done = true;
		game.listener.onPlay(new VideoEvent(name.toLowerCase(Locale.ROOT)));
		Gdx.gl.glClearColor(1, 1, 1, 0.0f);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		game.playDrawScene = false;
		game.setScreen(new DrawScene(game, name));
		dispose();
	}
	
	private void changeScreen() {
		done = true;
		if (screenState == LettersGame.NEXT_SCREEN) {
			// Steps the first character by one, so "B" becomes "C"; "Z" wraps to "A".
			String n = String.valueOf((char)(name.charAt(0)+1));
			Letter l;
			if (name.toUpperCase().equals("Z")) {
				n = "A";
				l = Letter.A;
			} else {
				l = Letter.valueOf(n.toUpperCase());
			}
			// locked letters fall back to "A"
			if ((game.assets.haveZip() || Utils.isFreeLetter(l)) 
					&& (game.isPremium || Utils.isFreeLetter(l))) {
				game.setScreen(new TransitionScene(game, n, frameTexture, 
						SCREEN_WIDTH, SCREEN_HEIGHT));
			} else {
				game.setScreen(new TransitionScene(game, "A", frameTexture, 
						SCREEN_WIDTH, SCREEN_HEIGHT));
			}
			disposeNextScene();
			dispose();
		} else if(screenState == LettersGame.HOME_SCREEN) {
			game.setScreen(new MainScene(game, frameTexture, name));
			disposeNextScene();
			dispose();
		}
	}

	// renders the letter's mask into an offscreen buffer that gets scratched away
	private void createMask() {
		clearBrush = new TextureRegion(
				game.assets.getTexture("clear.png", true));
		// Converts the brush width from video pixels to scene units.
		clearSize = clearBrush.getRegionWidth()/scale;
		// The buffer matches the line sprite's size and uses RGBA4444, giving four bits of alpha
		// per pixel.
		GLFrameBuffer.FrameBufferBuilder builder = new GLFrameBuffer.FrameBufferBuilder((int) line.getWidth(), (int) line.getHeight());
		builder.addBasicColorTextureAttachment(Pixmap.Format.RGBA4444);
		scratchFBO = builder.build();
		
		camera.update();
		game.batch.setProjectionMatrix(camera.combined);
		
		Texture tex = game.assets.getTexture(name.toLowerCase(Locale.ROOT) + "_mask.png", Utils.isFreeLetter(Letter.valueOf(name.toUpperCase())));
		scratchFBO.begin();
		game.batch.begin();
		Gdx.gl.glClearColor(1, 1, 1, 0.0f);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		// Width times w equals SCREEN_WIDTH, so the mask covers the camera's whole range, which is
		// stretched over the buffer.
		float w = (float)SCREEN_WIDTH/scratchFBO.getWidth();
		game.batch.draw(tex, 0, 0, scratchFBO.getWidth()*w, SCREEN_HEIGHT);
		game.batch.end();
		
		scratchFBO.end();
		
		scratchRegion = new TextureRegion(scratchFBO.getColorBufferTexture());
		// Flipped on y because frame buffer textures are stored bottom-up.
		scratchRegion.flip(false, true);
	}

	private void eraseMask(Vector3 touchPosition) {
		if (done) {
			return;
		}
		
		scratchFBO.begin();
		// With source factor zero and destination factor one minus source alpha, opaque brush
		// pixels leave zero alpha behind, cutting a hole shaped like the brush.
		game.batch.setBlendFunction(GL20.GL_ZERO, GL20.GL_ONE_MINUS_SRC_ALPHA);
		game.batch.enableBlending();

		game.batch.begin();

		// The touch is made relative to line's corner and shifted by half the brush to centre it,
		// then scaled from scene to buffer units; with a 1200-wide scene and a 600-wide buffer,
		// both position and size are doubled.
		game.batch.draw(clearBrush, 
				(touchPosition.x - line.getX() - clearSize / 2) * SCREEN_WIDTH/scratchFBO.getWidth(),
				(touchPosition.y - line.getY() - clearSize / 2) * SCREEN_HEIGHT/scratchFBO.getHeight(),
				clearSize * SCREEN_WIDTH/scratchFBO.getWidth(), 
				clearSize * SCREEN_HEIGHT/scratchFBO.getHeight());

		game.batch.end();
		scratchFBO.end();
	}
	
	// samples random mask pixels and reports whether most of them are transparent
	private boolean checkErased() {
		// Binding the buffer makes glReadPixels read from the mask.
		scratchFBO.begin();
		ByteBuffer buffer = BufferUtils.newByteBuffer(4);
		int cleared = 0;

		for (int i = 0; i < PIXELS_TO_CHECK; i++) {
			int x = MathUtils.random(0, scratchFBO.getWidth() - 1);
			int y = MathUtils.random(0, scratchFBO.getHeight() - 1);
			Gdx.gl.glReadPixels(x, y, 1, 1, GL20.GL_RGBA,
					GL20.GL_UNSIGNED_BYTE, buffer);
			// Byte 3 is alpha; zero means the brush has cleared that pixel.
			if (buffer.get(3) == 0) {
				cleared++;
			}
		}

		scratchFBO.end();
		float percent = ((float) cleared / (float) PIXELS_TO_CHECK) * 100f;
		Gdx.app.log("Cleared: ", String.valueOf(percent) + " compared: " + String.valueOf(PIXELS_TO_CHECK));
		// Needs at least 476 of 500 clear samples, since 475 gives exactly 95.
		return percent > 95;
	}

	@Override
	public void render(float delta) {
		if (done) {
			return;
		}
		
		// Tweens advance first, so button scaling and fades show in this frame.
		game.tween.update(delta);
		// When leaving, this frame is drawn into the shared buffer instead of the screen.
		if (screenState != LettersGame.CURRENT_SCREEN) {
			game.fb.begin();
			game.fbUse = true;
		}
		
		Gdx.gl.glClearColor(1, 1, 1, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		camera.update();
		game.batch.setProjectionMatrix(camera.combined);

		// eraseMask leaves the zero-alpha blend set, so normal alpha blending is restored before
		// drawing.
		game.batch.setBlendFunction(GL20.GL_SRC_ALPHA,
				GL20.GL_ONE_MINUS_SRC_ALPHA);
		game.batch.enableBlending();
		game.batch.begin();
		game.batch.setColor(Color.WHITE);
		if (screen != null)
			screen.draw(game.batch);
		image.draw(game.batch);
		line.draw(game.batch);
		// The mask is drawn over image and line, so only its cleared holes show them; the letter
		// and buttons stay on top.
		game.batch.draw(scratchRegion, line.getX(), line.getY());
		letter.draw(game.batch);
		homeBtn.draw(game.batch);
		nextBtn.draw(game.batch);
		game.batch.end();
		
		// Draws the captured frame to the screen, then hands it to changeScreen.
		if (game.fbUse) {
			game.fbUse = false;
			game.fb.end();

			frameTexture = new TextureRegion(game.fb.getColorBufferTexture());
			frameTexture.flip(false, true);
			game.batch.begin();
			game.batch.draw(frameTexture, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			game.batch.end();
			changeScreen();
		}
		
		// The back key only sets the state; the change happens on the next frame.
		if (Gdx.input.isKeyPressed(Keys.BACK) && !done) {
			screenState = LettersGame.HOME_SCREEN;
		}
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
		// Stops the sounds, frees the mask buffer and its texture, and unloads this letter's
		// image, mask and letter sound.
		game.stopMusic();
		game.assets.unloadSound("Level_1_music_L.mp3");
		scratchSound.stop();
		game.assets.unloadSound("Erase_a3.mp3");
		scratchRegion.getTexture().dispose();
		scratchFBO.end();
		scratchFBO.dispose();
		game.batch.flush();
		game.assets.unloadTexture(name.toLowerCase(Locale.ROOT) + "_image.png", Utils.isFreeLetter(Letter.valueOf(name.toUpperCase())));
		game.assets.unloadTexture(name.toLowerCase(Locale.ROOT) + "_mask.png", Utils.isFreeLetter(Letter.valueOf(name.toUpperCase())));
		game.assets.unloadSound(name.toUpperCase() + ".mp3");
	}

}
