package com.zalvatra.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.glutils.GLFrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.zalvatra.desktop.DesktopHost;
import com.zalvatra.games.animation.Animator;
import com.zalvatra.games.animation.Interact;
import com.zalvatra.games.game.Game;
import com.zalvatra.testing.DesktopGame;

import org.junit.Test;
import org.lwjgl.glfw.GLFW;

import java.util.Locale;

/**
 * The letters game on the desktop host (needs a display, e.g. xvfb-run): splash, menu, a locked letter,
 * letter A, scratching, the video, tracing every stroke, the finale, the transition to B, home. Touches go
 * through the backend's own mouse callbacks, one per frame, into the scenes' input processors.
 */
public class LettersScenesDesktopTest extends DesktopGame {
    private LettersGame game;

    public LettersScenesDesktopTest() {
        super(600);
    }

    @Test(timeout = 300_000)
    public void playsTheLettersGame() throws Exception {
        start(() -> new DesktopHost(Game.LETTERS));
        game = (LettersGame) host.game;
        try {
            awaitScene("MainScene");
            tap(731, 90); // D: locked
            assertEquals(1, host.buyRequests);
            assertEquals("MainScene", scene());
            openLetterA();
            assertEquals("gdx/img/a_screen.jpg", host.cover);
            assertEquals("a", host.video);

            Vector2 bug = pathPoint(onApp(() -> this.<Vector2>field("current").x) + 0.003f);
            tap(bug.x, bug.y);
            assertEquals(Interact.JUMP, interact());
            int paths = onApp(() -> this.<Array<?>>field("paths").size);
            for (int p = 0; p < paths; p++) trace(p);
            assertEquals(Interact.FINAL, interact());
            awaitScene("TransitionScene");
            awaitScene("ScratchScene");
            assertEquals("B", field("name"));
            tap(52, 52); // home
            awaitScene("MainScene");
        } finally {
            exit();
        }
        checkFailure();
    }

    /** Leaving letter A's drawing scene by home before tracing frees its strokes' masks and their batch: the menu is back with what it had. */
    @Test(timeout = 300_000)
    public void leavingTheDrawingSceneFreesItsMasks() throws Exception {
        start(() -> new DesktopHost(Game.LETTERS));
        game = (LettersGame) host.game;
        try {
            awaitScene("MainScene");
            String menu = managed();
            openLetterA();
            tap(52, 52); // home
            awaitScene("MainScene");
            await(() -> !this.<Boolean>field("finish")); // the cards have turned back
            assertEquals(menu, managed());
        } finally {
            exit();
        }
        checkFailure();
    }

    /** On a Turkish device, where "I" lowercases to a dotless "ı", a paid letter I opens with its own pictures. */
    @Test(timeout = 300_000)
    public void aTurkishDeviceOpensLetterI() throws Exception {
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        start(() -> new DesktopHost(Game.LETTERS));
        game = (LettersGame) host.game;
        try {
            awaitScene("MainScene");
            onApp(() -> { game.setIsPremium(true); return null; }); // as a purchase reaches the game
            tap(640, 270); // I
            awaitScene("ScratchScene");
            assertEquals("gdx/img/i_screen.jpg", host.cover);
        } finally {
            Locale.setDefault(locale);
            exit();
        }
        checkFailure();
    }

    /** The GL objects that libGDX keeps for the game (frame buffers, meshes, shaders), after a frame is drawn. */
    private String managed() throws Exception {
        onApp(() -> null);
        return onApp(() -> GLFrameBuffer.getManagedStatus() + Mesh.getManagedStatus() + ShaderProgram.getManagedStatus());
    }

    /** From the menu: letter A, its picture scratched off, its video, its drawing scene ready for touches. */
    private void openLetterA() throws Exception {
        tap(274, 90); // A
        awaitScene("ScratchScene");
        touch(GLFW.GLFW_PRESS, 650, 30); // scratch the picture on the right half
        for (int y = 30; y <= 720; y += 60)
            for (int x = 650; x <= 1280; x += 40) touch(-1, x, y);
        touch(GLFW.GLFW_RELEASE, 900, 400);
        awaitScene("DrawScene");
        await(() -> Gdx.input.getInputProcessor() != null && field("bug") != null); // video given back, intro played
    }

    /** Drags the bug from its place along stroke p, then on past its end, until the stroke is done. */
    private void trace(int p) throws Exception {
        traceStroke(60, 0.04f, () -> tracing(p));
        assertTrue("stroke " + p + " traced", !onApp(() -> tracing(p)));
    }

    private boolean tracing(int p) throws Exception {
        return this.<Integer>field("currentPath") == p && !this.<Boolean>field("showingAnimation")
                && this.<Animator>field("animator").interact != Interact.FINAL;
    }

    private Interact interact() throws Exception {
        return onApp(() -> this.<Animator>field("animator").interact);
    }

    @Override
    protected Object screen() {
        return game.getScreen();
    }
}
