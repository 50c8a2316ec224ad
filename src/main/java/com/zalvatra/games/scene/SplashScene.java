/*
 * Shows the splash while the main menu loads. The constructor draws the splash once, scaled to
 * full width and vertically centred, into the game's shared frame buffer, then queues the
 * main-menu atlas for premium or free users and preloads sounds. render redraws that captured
 * texture each frame until the assets report ready and the game has started, then opens MainScene
 * and disposes this scene.
 */
package com.zalvatra.games.scene;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.zalvatra.games.LettersGame;
import com.zalvatra.games.fragment.Letter;
import com.zalvatra.games.fragment.World;

public class SplashScene implements Screen {

	private final LettersGame game;

	private final OrthographicCamera camera;

	private final float SCREEN_WIDTH;
	private final float SCREEN_HEIGHT;
	private Texture splash;
	private final TextureRegion bufferTexture;
	
	public SplashScene(final LettersGame game) {
		this.game = game;
		
		SCREEN_WIDTH = World.WIDTH;
		SCREEN_HEIGHT = World.HEIGHT;
		
		camera =  new OrthographicCamera(SCREEN_WIDTH, SCREEN_HEIGHT);
		camera.setToOrtho(false, SCREEN_WIDTH, SCREEN_HEIGHT);
		
		splash = game.assets.getTexture("splash.jpg", true);
		
		game.music = game.assets.getMusic("Start_music_L.mp3");
		
		float textureWidth = splash.getWidth();
		float textureHeight = splash.getHeight();
		// A 3840-wide texture on a 1920-wide world gives scale 2, so a 2160-tall texture draws
		// 1080 tall.
		float scale = textureWidth/SCREEN_WIDTH;
		float splashHeight = (int) (textureHeight/scale);
		
		// pre-render the splash once into the shared frame buffer
		game.createFrameBuffer();
		game.fb.begin();
		game.batch.begin();
		Gdx.gl.glClearColor(1, 1, 1, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		game.batch.draw(splash, 0, (int)((SCREEN_HEIGHT-splashHeight)/2), SCREEN_WIDTH, splashHeight);
		game.batch.end();
		game.fb.end();
		
		bufferTexture = new TextureRegion(game.fb.getColorBufferTexture());
		// Flipped on y because frame buffer textures are stored bottom-up.
		bufferTexture.flip(false, true);
		
		if (game.isPremium) {
			game.assets.loadAtlas("main_menu.txt", true);
		} else {
			game.assets.loadAtlas("main_menu_free.txt", true);
		}
		
		game.assets.preloadSound("Box_Letter.mp3");
		// Preloads numbered sounds 1 to 15 and one sound per letter, skipping EMPTY.
		for (int i = 1; i <= 15; i++) {
			game.assets.preloadSound(i + ".mp3");
		}
		for (int i = 0; i < Letter.values().length; i++) {
			Letter l = Letter.values()[i];
			if (l == Letter.EMPTY) {
				continue;
			}
			game.assets.preloadSound(l.name() + ".mp3");
		}
	}
	
	@Override
	public void render(float delta) {
		
		camera.update();
		
		game.batch.setProjectionMatrix(camera.combined);
		
		game.batch.begin();
		Gdx.gl.glClearColor(1, 1, 1, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		game.batch.draw(bufferTexture, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		game.batch.end();
		
		// Checked every frame, so the switch waits for both loading and the start signal.
		if (game.assets.mainScreenReady() && game.started) {
			game.setScreen(new MainScene(game, true));
			dispose();
		}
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
		// Unloads and disposes the splash texture; the shared frame buffer stays with the game.
		game.assets.unloadTexture("splash.jpg", true);
		splash.dispose();
	}

	@Override
	public void resize(int width, int height) {
	}

}
