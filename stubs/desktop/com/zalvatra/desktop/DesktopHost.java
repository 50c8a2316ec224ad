// Stand-in host for the Android side (games.GameActivity with games.fragment.GameFragment): libGDX's
// Android backend cannot draw here, so this runs a game's scenes on the desktop backend (LWJGL3, e.g.
// under Xvfb). It builds the game as GameFragment does (expansion-file folder src/main/obb as the
// path, unpaid), calls setStarted(true) and startDrawScene(), and answers the host callbacks the way
// GameActivity does: a played video gives the game back with startDrawScene(), back closes the game.
// Gdx.files.internal reads the APK assets folder src/main/assets.
// usage: DesktopHost LETTERS|NUMBERS|SHAPES [no-audio]
package com.zalvatra.desktop;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3FileHandle;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Files;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Timer;
import com.zalvatra.core.GdxBridge;
import com.zalvatra.core.event.BuyPremiumEvent;
import com.zalvatra.core.event.VideoBackEvent;
import com.zalvatra.core.event.VideoEvent;
import com.zalvatra.core.event.VideoEventListener;
import com.zalvatra.games.LettersGame;
import com.zalvatra.games.game.Game;
import com.zalvatra.numbers.NumbersGame;
import com.zalvatra.shapes.ShapesGame;
import com.zalvatra.shapes.common.AndroidBridge;

import java.io.File;
import java.util.Arrays;

public class DesktopHost implements VideoEventListener, AndroidBridge {
    /** The placeholder clips last one second; MovieFragment gives the game back at their end. */
    static final float VIDEO_SECONDS = 1f;
    static File assets;

    public final Game type;
    public final ApplicationListener game;
    public final File obb = folder("src/main/obb");
    public volatile int buyRequests;
    public volatile String video, cover;
    public volatile boolean buttons;

    public static void main(String[] args) {
        new DesktopHost(Game.valueOf(args[0])).run(!Arrays.asList(args).contains("no-audio"));
    }

    public DesktopHost(Game type) {
        this.type = type;
        assets = folder("src/main/assets");
        String path = obb.getAbsolutePath();
        if (type == Game.NUMBERS) {
            game = new NumbersGame(this, path, false, new DesktopVideoPlayer());
        } else if (type == Game.SHAPES) {
            // The shapes game's background pick cuts file paths at their first '_' (Randomizer.oneOf) and loops
            // for ever when the folder's path has one: it gets the folder through a link whose path has none.
            game = new ShapesGame(this, path.contains("_") ? link(obb) : path);
        } else {
            game = new LettersGame(this, path, false, new DesktopVideoPlayer());
        }
        ((GdxBridge) game).setStarted(true);
        ((GdxBridge) game).startDrawScene();
    }

    /** Runs the game until its window closes or Gdx.app.exit(). */
    public void run(boolean audio) {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle(type + " (desktop host)");
        config.setWindowedMode(1280, 720);
        config.setWindowPosition(0, 0);
        config.setResizable(false);
        config.disableAudio(!audio);
        new Lwjgl3Application(game, config) {
            @Override
            protected Files createFiles() {
                return new AssetFiles();
            }
        };
    }

    /** A link to the folder, in a new temporary folder (e.g. /tmp/shapes123/obb). */
    static String link(File target) {
        File link = new File(temporaryFolder("shapes"), "obb");
        try {
            java.nio.file.Files.createSymbolicLink(link.toPath(), target.toPath());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        link.deleteOnExit();
        return link.getPath();
    }

    /** A new folder in java.io.tmpdir (e.g. /tmp), named prefix and digits. */
    static File temporaryFolder(String prefix) {
        try {
            File dir = java.nio.file.Files.createTempDirectory(prefix).toFile();
            dir.deleteOnExit();
            return dir;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The folder below the working directory or one of its parents, e.g. app/../src/main/obb. */
    static File folder(String path) {
        for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            if (new File(dir, path).isDirectory()) return new File(dir, path);
        }
        throw new IllegalStateException(path + " not found from " + new File("").getAbsolutePath());
    }

    @Override
    public void onPlay(VideoEvent videoEvent) {
        video = videoEvent.getName();
        Gdx.app.log("DesktopHost", "video " + new File(obb, "gdx/video/" + video + ".m4v"));
        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                ((GdxBridge) game).startDrawScene();
            }
        }, VIDEO_SECONDS);
    }

    @Override
    public void onPlayBack(VideoBackEvent videoBackEvent) {
        String name = videoBackEvent.getName().toLowerCase();
        cover = type == Game.NUMBERS ? "gdx/screenshots/screen_" + name + ".jpg" : "gdx/img/" + name + "_screen.jpg";
        Gdx.app.log("DesktopHost", "cover " + new File(obb, cover) + (new File(obb, cover).exists() ? "" : " (missing)"));
    }

    @Override
    public void onBuyPremium(BuyPremiumEvent buyPremiumEvent) {
        buyRequests++;
        Gdx.app.log("DesktopHost", "subscription view (unpaid)");
    }

    @Override
    public void onBackPressedEvent() {
        Gdx.app.exit();
    }

    @Override
    public void onShowBtns(boolean visible) {
        buttons = visible;
    }

    @Override
    public void showBtns(boolean show) {
        onShowBtns(show);
    }

    @Override
    public void onBuyPremium() {
        onBuyPremium(new BuyPremiumEvent());
    }

    @Override
    public void onBack() {
        onBackPressedEvent();
    }

    @Override
    public boolean isPremium() {
        return false;
    }

    /** Desktop files whose internal ones are the APK assets, and local ones (the app's own folder on Android)
     * in java.io.tmpdir/desktop-host-local rather than the working directory. */
    static class AssetFiles implements Files {
        private final Lwjgl3Files files = new Lwjgl3Files();
        private final File localFolder = new File(System.getProperty("java.io.tmpdir"), "desktop-host-local");

        @Override
        public FileHandle getFileHandle(String path, FileType type) {
            return type == FileType.Internal ? internal(path) : type == FileType.Local ? local(path) : files.getFileHandle(path, type);
        }

        @Override
        public FileHandle internal(String path) {
            return new Lwjgl3FileHandle(new File(assets, path), FileType.Internal);
        }

        @Override
        public FileHandle classpath(String path) {
            return files.classpath(path);
        }

        @Override
        public FileHandle external(String path) {
            return files.external(path);
        }

        @Override
        public FileHandle absolute(String path) {
            return files.absolute(path);
        }

        @Override
        public FileHandle local(String path) {
            return new Lwjgl3FileHandle(new File(localFolder, path), FileType.Absolute);
        }

        @Override
        public String getExternalStoragePath() {
            return files.getExternalStoragePath();
        }

        @Override
        public boolean isExternalStorageAvailable() {
            return files.isExternalStorageAvailable();
        }

        @Override
        public String getLocalStoragePath() {
            return localFolder.getPath() + File.separator;
        }

        @Override
        public boolean isLocalStorageAvailable() {
            return files.isLocalStorageAvailable();
        }
    }
}
