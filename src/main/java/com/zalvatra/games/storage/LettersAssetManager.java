/*
 * Wraps two libGDX AssetManagers: one resolves absolute paths under uri + "/gdx/" for textures and
 * atlases, the other uses the default resolver for sounds and music under "snd/". The get methods
 * load synchronously when needed, while loadAtlas and preloadSound only queue loads that advance
 * on update. Atlas unloads are deferred: unloadAtlas records a task, and update performs at most
 * one task per call, and only once the local manager reports all queued loads finished. Loading or
 * getting an atlas cancels its pending unload, so update must be called every frame for queued
 * work to progress.
 */
package com.zalvatra.games.storage;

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

public class LettersAssetManager {
    public static final String MENU_PACK = "main_menu.txt";
    public static final String MENU_PACK_FREE = "main_menu_free.txt";
    public static final String PINS = "pins.txt";

    private static final String ALPHABET = "gdx/";
    private static final String IMG = "img/";
    private static final String ATLAS = "atlas/";
    private static final String SND = "snd/";

    public static final String RED_DOT = "pin_red";
    public static final String ORANGE_DOT = "pin_orange";
    public static final String GREEN_DOT = "pin_green";
    public static final String BLUE_DOT = "pin_blue";
    public static final String BLUE_DARK_DOT = "pin_darkblue";

    public static final String AVA = "ava";
    public static final String DAVE = "dave";
    public static final String LIANA = "flowers";
    public static final String BERRY = "berry";
    public static final String APPLE = "apple";
    public static final String CLOVER = "clover";
    public static final String BUG_BLUE = "bug_blue";
    public static final String BUG_ORANGE = "bug_orange";
    public static final String BUG_LADYBUG = "bug_ladybug";
    public static final String BUG_GREEN = "bug_green";
    public static final String BUG_VIOLET = "bug_violet";
    public static final String FLOWERS = LIANA;
    public static final String PEAR = "pear";
    public static final String ORANGE = "orange";
    public static final String GARNET = "garnet";
    public static final String STRAWBERRY = "strawberry";
    public static final String BLUEBERRY = "blueberry";

    /**
     * Linear filtering for both minification and magnification; built only when uri is non-null.
     */
    private TextureLoader.TextureParameter param;
    private AssetManager localManager = new AssetManager(new AbsoluteFileHandleResolver());
    private AssetManager soundManager = new AssetManager();

    /**
     * Keyed by the "atlas/"-prefixed path; the pair holds that same path and the localLoad flag.
     */
    private OrderedMap<String, Pair<String, Boolean>> unloadTasks = new OrderedMap<String, Pair<String, Boolean>>();

    public static final String TXT = ".txt";
    private final String uri;

    public LettersAssetManager(String uri) {
        this.uri = uri;
        if (uri == null)
            return;
        param = new TextureLoader.TextureParameter();
        param.magFilter = Texture.TextureFilter.Linear;
        param.minFilter = Texture.TextureFilter.Linear;
    }

    public TextureAtlas getAtlas(String path, boolean localLoad) {
        path = ATLAS + path;

        // Cancels any pending unload so the atlas returned here is not freed on a later update.
        unloadTasks.remove(path);

        if (!localManager.isLoaded(getUri(path))) {
            localManager.load(getUri(path), TextureAtlas.class);
            // Blocks until this asset is ready.
            localManager.finishLoadingAsset(getUri(path));
        }
        return localManager.get(getUri(path), TextureAtlas.class);
    }

    public Texture getTexture(String path, boolean localLoad) {
        path = IMG + path;

        if (!localManager.isLoaded(getUri(path))) {
            localManager.load(getUri(path), Texture.class, param);
            localManager.finishLoadingAsset(getUri(path));
        }
        return localManager.get(getUri(path), Texture.class);
    }

    public Sound getSound(String soundName) {
        String name = SND + soundName;
        if (!soundManager.isLoaded(name)) {
            soundManager.load(name, Sound.class);
            soundManager.finishLoadingAsset(name);
        }
        return soundManager.get(name, Sound.class);
    }

    /**
     * Only queues the load; it completes through update calls or a later getSound, which finishes
     * it.
     */
    public void preloadSound(String soundName) {
        String name = SND + soundName;
        if (!soundManager.isLoaded(name)) {
            soundManager.load(name, Sound.class);
        }
    }

    public Music getMusic(String musicName) {
        String name = SND + musicName;
        if (!soundManager.isLoaded(name)) {
            soundManager.load(name, Music.class);
            soundManager.finishLoadingAsset(name);
        }
        return soundManager.get(name, Music.class);
    }

    public void unloadTexture(String path, boolean localLoad) {
        path = IMG + path;
        if (localManager.isLoaded(getUri(path)))
            localManager.unload(getUri(path));
    }

    public void update() {
        try {
            // Short-circuiting means unloads wait until every queued local load has finished; peek
            // takes the last key, so the most recently queued unload runs first.
            if (localManager.update() && unloadTasks.size != 0) {
                String key = unloadTasks.orderedKeys().peek();
                Pair<String, Boolean> entry = unloadTasks.remove(key);
                unloadAtlasInternal(entry.first, entry.second);
            }
            soundManager.update();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dispose() {
        localManager.dispose();
        soundManager.dispose();
    }

    public void loadAtlas(String path, boolean localLoad) {
        // Removing the task first means an unload quickly followed by a load keeps the atlas.
        unloadTasks.remove(ATLAS + path);
        loadAtlasInternal(path, localLoad);
    }

    public void unloadAtlas(String path, boolean localLoad) {
        path = ATLAS + path;
        if (unloadTasks.containsKey(path)) //don't create duplicate tasks
            return;
        // An atlas still queued for loading is not yet loaded, so no unload task is recorded for
        // it.
        if (localManager.isLoaded(getUri(path))) {
            unloadTasks.put(path, new Pair<String, Boolean>(path, localLoad));
        }
    }

    private void loadAtlasInternal(String path, boolean localLoad) {
        path = ATLAS + path;
        if (!localManager.isLoaded(getUri(path))) {
            localManager.load(getUri(path), TextureAtlas.class);
        }
    }

    /**
     * path already carries the "atlas/" prefix, added by unloadAtlas, unlike loadAtlasInternal,
     * which adds it itself.
     */
    private void unloadAtlasInternal(String path, boolean localLoad) {
        localManager.unload(getUri(path));
    }

    public void unloadSound(String soundName) {
        String name = SND + soundName;
        if (soundManager.isLoaded(name))
            soundManager.unload(name);
    }

    public boolean haveZip() {
        return localManager != null;
    }

    /**
     * Advances the local load queue one step and reports whether everything queued so far is
     * loaded, so it is meant to be polled.
     */
    public boolean mainScreenReady() {
        return localManager.update();
    }

    /**
     * For example, uri "/data/x" and path "img/a.png" give "/data/x/gdx/img/a.png".
     */
    public String getUri(String path) {
        return uri + "/" + ALPHABET + path;
    }

    public FileHandle getVideo(String fileName) {
        return Gdx.files.getFileHandle(getUri("video/" + fileName), Files.FileType.Absolute);
    }

    /**
     * Unlike getVideo, resolves inside the internal assets without the uri prefix.
     */
    public FileHandle getVideoAsset(String fileName) {
        return Gdx.files.getFileHandle(ALPHABET + "video/" + fileName, Files.FileType.Internal);
    }
}
