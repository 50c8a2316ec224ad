/*
 * Loads and caches game assets through two libGDX AssetManagers. Textures, screenshots and atlases
 * come from absolute paths under the root folder given to the constructor, while sounds and music
 * use the default resolver with "snd/" relative paths. The get methods queue a missing asset and
 * block until it finishes, so they return a usable object on the first call. Atlas unloads are
 * deferred: unloadAtlas only records a task, and update, which must be called regularly, runs
 * them; loadAtlas and getAtlas cancel a pending task for the same atlas.
 */
package com.zalvatra.numbers.storage;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.TextureLoader;
import com.badlogic.gdx.assets.loaders.resolvers.AbsoluteFileHandleResolver;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.OrderedMap;
import com.zalvatra.games.utils.Pair;

public class NumberAssetManager {

	private static final String IMG = "img/";
	private static final String SND = "snd/";
	private static final String ATLAS = "atlas/";
	private static final String SCREENSHOT = "screenshots/";
	public static final String GDX = "gdx/";
	public static final String BUG_VIOLET = "bug_violet";
	public static final String BUG_ORANGE = "bug_orange";
	public static final String BUG_BLUE = "bug_blue";
	public static final String BUG_GREEN = "bug_green";
	public static final String BUG_LADYBUG = "bug_ladybug";
	public static final String BLUE_DOT = "pin_blue";
	public static final String GREEN_DOT = "pin_green";
	public static final String ORANGE_DOT = "pin_orange";
	public static final String RED_DOT = "pin_red";
	public static final String DAVE = "dave";
	public static final String AVA = "ava";
	public static final String STRAWBERRY = "strawberry";
	public static final String APPLE = "apple";
	public static final String BLUEBERRY = "blueberry";
	public static final String ORANGE = "orange";
	public static final String RASPBERRY = "raspberry";
	public static final String LIANA = "liana";
	public static final String CLOVER = "clover";
	public static final String FLOWERS = "flowers";
	public static final String BERRY = "berry";
	public static final String GARNET = "garnet";
	public static final String ATLAS_ENDING = ".atlas";
	public static final String MENU_PACK = "main_menu_numbers.atlas";
	public static final String MENU_PACK_FREE = "main_menu_free_numbers.atlas";
	public static final String PINS = "pins.atlas";
	public final String uri;
	private AssetManager localManager = new AssetManager(new AbsoluteFileHandleResolver());
	private AssetManager soundManager = new AssetManager();
	/**
	 * Pending atlas unloads keyed by the prefixed path such as "atlas/pins.atlas"; the value holds
	 * that same prefixed path and the gdx flag.
	 */
	private OrderedMap<String, Pair<String, Boolean>> unloadTasks = new OrderedMap<String, Pair<String, Boolean>>();
	private TextureLoader.TextureParameter param;

	public NumberAssetManager(String uri) {
		this.uri = uri;
		// With a null root the constructor returns before param is created, so param stays null.
		if (uri == null)
			return;
		param = new TextureLoader.TextureParameter();
		param.magFilter = Texture.TextureFilter.Linear;
		param.minFilter = Texture.TextureFilter.Linear;
	}

	public TextureAtlas getAtlas(String uri, boolean gdx) {
		uri = ATLAS + uri;
		// Dropping a queued unload here keeps a later update from unloading the atlas this call
		// hands out.
		unloadTasks.remove(uri);
		if (!localManager.isLoaded(getUri(uri))) {
			localManager.load(getUri(uri), TextureAtlas.class);
			localManager.finishLoadingAsset(getUri(uri));
		}
		return localManager.get(getUri(uri), TextureAtlas.class);
	}

	public Texture getTexture(String uri, boolean gdx) {
		uri = IMG + uri;
		if (!localManager.isLoaded(getUri(uri))) {
			localManager.load(getUri(uri), Texture.class, param);
			localManager.finishLoadingAsset(getUri(uri));
		}
		return localManager.get(getUri(uri), Texture.class);
	}

	public Sound getSound(String uri) {
		uri = SND + uri;
		if (!soundManager.isLoaded(uri)) {
			soundManager.load(uri, Sound.class);
			soundManager.finishLoadingAsset(uri);
		}
		return soundManager.get(uri, Sound.class);
	}

	/**
	 * Only queues the load, which completes during later update calls; a following getSound blocks
	 * only if it is still unfinished.
	 */
	public void preloadSound(String uri) {
		uri = SND + uri;
		if (!soundManager.isLoaded(uri)) {
			soundManager.load(uri, Sound.class);
		}
	}

	public Music getMusic(String uri) {
		uri = SND + uri;
		if (!soundManager.isLoaded(uri)) {
			soundManager.load(uri, Music.class);
			soundManager.finishLoadingAsset(uri);
		}
		return soundManager.get(uri, Music.class);
	}

	public void unloadTexture(String uri, boolean gdx) {
		uri = IMG + uri;
		if (localManager.isLoaded(getUri(uri))) {
			localManager.unload(getUri(uri));
		}
	}

	public void update() {
		// localManager.update returns true only once its load queue is empty, so unloads wait for
		// queued atlas loads, and at most one unload runs per call.
		if (localManager.update() && unloadTasks.size != 0) {
			// Array.peek returns the last element, so the most recently queued unload runs first.
			String key = unloadTasks.orderedKeys().peek();
			Pair<String, Boolean> task = unloadTasks.remove(key);
			// The task already holds the "atlas/" prefix, which is why unloadAtlasInternal adds
			// none.
			unloadAtlasInternal(task.first, task.second);
		}
		soundManager.update();
	}

	public Texture getTextureScreenshot(String uri, boolean gdx) {
		uri = SCREENSHOT + uri;
		if (!localManager.isLoaded(getUri(uri))) {
			localManager.load(getUri(uri), Texture.class, param);
			localManager.finishLoadingAsset(getUri(uri));
		}
		return localManager.get(getUri(uri), Texture.class);
	}

	public void dispose() {
		localManager.dispose();
		soundManager.dispose();
	}

	public void loadAtlas(String uri, boolean gdx) {
		// The queued key carries the prefix, but loadAtlasInternal adds it itself, so the bare
		// name is passed on.
		unloadTasks.remove(ATLAS + uri);
		loadAtlasInternal(uri, gdx);
	}

	public void unloadAtlas(String uri, boolean gdx) {
		uri = ATLAS + uri;
		// An atlas that is not loaded, or is already queued, gets no new task, so repeated calls
		// queue it once.
		if (!unloadTasks.containsKey(uri) && localManager.isLoaded(getUri(uri))) {
			unloadTasks.put(uri, new Pair<String, Boolean>(uri, gdx));
		}
	}

	private void loadAtlasInternal(String uri, boolean gdx) {
		uri = ATLAS + uri;
		if (!localManager.isLoaded(getUri(uri))) {
			localManager.load(getUri(uri), TextureAtlas.class);
		}
	}

	private void unloadAtlasInternal(String uri, boolean gdx) {
		localManager.unload(getUri(uri));
	}

	public void unloadSound(String uri) {
		uri = SND + uri;
		if (soundManager.isLoaded(uri)) {
			soundManager.unload(uri);
		}
	}

	public boolean haveZip() {
		return localManager != null;
	}

	/**
	 * Polling this also advances localManager's loading; unlike update, it runs no queued unloads
	 * and does not advance sounds.
	 */
	public boolean mainScreenReady() {
		return localManager.update();
	}

	/**
	 * Example: root "/data" and "img/a.png" give "/data/gdx/img/a.png".
	 */
	private String getUri(String uri) {
		return this.uri + "/" + GDX + uri;
	}

	/**
	 * Resolves under the root folder, whereas getVideoAsset reads "gdx/video/" from the files
	 * bundled with the app.
	 */
	public FileHandle getVideo(String uri) {
		return Gdx.files.getFileHandle(getUri("video/" + uri), Files.FileType.Absolute);
	}

	public FileHandle getVideoAsset(String uri) {
		return Gdx.files.getFileHandle(GDX + "video/" + uri, Files.FileType.Internal);
	}
}
