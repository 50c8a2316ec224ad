package com.zalvatra.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Graphics;
import com.badlogic.gdx.math.CatmullRomSpline;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.zalvatra.desktop.DesktopHost;
import com.zalvatra.games.animation.Animator;
import com.zalvatra.games.animation.Interact;
import com.zalvatra.games.game.Game;

import org.junit.Test;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWMouseButtonCallback;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The letters job on the desktop host (needs a display, e.g. xvfb-run): splash, menu, a locked letter,
 * letter A, scratching, the video, tracing every stroke, the finale, the transition to B, home. Touches go
 * through the backend's own mouse callbacks, one per frame, into the scenes' input processors.
 */
public class LettersScenesDesktopTest {
    private final AtomicReference<Throwable> failure = new AtomicReference<>();
    private DesktopHost host;
    private LettersGame game;

    @Test(timeout = 300_000)
    public void lettersJob() throws Exception {
        Gdx.app = null; // an earlier host run in this JVM leaves its application behind
        host = new DesktopHost(Game.LETTERS);
        game = (LettersGame) host.game;
        Thread app = new Thread(() -> {
            try {
                host.run(false);
            } catch (Throwable t) {
                failure.set(t);
            }
        });
        app.start();
        while (!(Gdx.app instanceof Lwjgl3Application) && failure.get() == null) Thread.sleep(50);
        try {
            awaitScene("MainScene");
            tap(731, 90); // D: locked
            assertEquals(1, host.buyRequests);
            assertEquals("MainScene", scene());
            tap(274, 90); // A
            awaitScene("ScratchScene");
            assertEquals("gdx/img/a_screen.jpg", host.cover);

            touch(GLFW.GLFW_PRESS, 650, 30); // scratch the picture on the right half
            for (int y = 30; y <= 720; y += 60)
                for (int x = 650; x <= 1280; x += 40) touch(-1, x, y);
            touch(GLFW.GLFW_RELEASE, 900, 400);
            awaitScene("DrawScene");
            assertEquals("a", host.video);
            await(() -> Gdx.input.getInputProcessor() != null && field("bug") != null); // video given back, intro played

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
            Gdx.app.postRunnable(() -> Gdx.app.exit());
            app.join(30_000);
        }
        if (failure.get() != null) throw new AssertionError(failure.get());
    }

    /** Drags the bug from its place along stroke p, then on past its end, until the stroke is done. */
    private void trace(int p) throws Exception {
        await(() -> tracing(p));
        float t = onApp(() -> this.<Vector2>field("current").x);
        Vector2 at = pathPoint(t + 0.003f);
        touch(GLFW.GLFW_PRESS, at.x, at.y);
        for (int i = 0; i < 60 && onApp(() -> tracing(p)); i++) {
            t += 0.04f;
            at = t <= 1 ? pathPoint(t) : pathPoint(1).add(pathPoint(1).sub(pathPoint(0.97f)).nor().scl(16 + 200 * (t - 1)));
            touch(-1, at.x, at.y);
            Thread.sleep(40);
        }
        touch(GLFW.GLFW_RELEASE, at.x, at.y);
        assertTrue("stroke " + p + " traced", !onApp(() -> tracing(p)));
    }

    private boolean tracing(int p) throws Exception {
        return this.<Integer>field("currentPath") == p && !this.<Boolean>field("showingAnimation")
                && this.<Animator>field("animator").interact != Interact.FINAL;
    }

    private Interact interact() throws Exception {
        return onApp(() -> this.<Animator>field("animator").interact);
    }

    /** The screen position of point t on the current stroke (DrawScene's own path-to-world mapping). */
    private Vector2 pathPoint(float t) throws Exception {
        return onApp(() -> {
            Array<CatmullRomSpline<Vector2>> paths = field("paths");
            Vector2 v = paths.get(this.<Integer>field("currentPath")).valueAt(new Vector2(), t);
            float scale = field("scaleXY");
            return new Vector2(this.<Integer>field("startX") + v.x * scale, v.y * scale - this.<Integer>field("startY"));
        });
    }

    private void tap(float x, float y) throws Exception {
        touch(GLFW.GLFW_PRESS, x, y);
        touch(GLFW.GLFW_RELEASE, x, y);
    }

    /** Moves the mouse (a drag while pressed) and presses or releases it, then lets a frame pass. */
    private void touch(int action, float x, float y) throws Exception {
        onApp(() -> {
            if (Gdx.input.getX() != (int) x || Gdx.input.getY() != (int) y) Gdx.input.setCursorPosition((int) x, (int) y);
            if (action >= 0) {
                long window = ((Lwjgl3Graphics) Gdx.graphics).getWindow().getWindowHandle();
                GLFWMouseButtonCallback buttons = GLFW.glfwSetMouseButtonCallback(window, null);
                GLFW.glfwSetMouseButtonCallback(window, buttons);
                buttons.invoke(window, GLFW.GLFW_MOUSE_BUTTON_LEFT, action, 0);
            }
            return null;
        });
        onApp(() -> null);
    }

    private String scene() throws Exception {
        return onApp(this::sceneName);
    }

    private String sceneName() {
        return game.getScreen() == null ? null : game.getScreen().getClass().getSimpleName();
    }

    private void awaitScene(String name) throws Exception {
        await(() -> name.equals(sceneName()));
    }

    private void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (onApp(condition)) return;
            Thread.sleep(100);
        }
        throw new AssertionError("timed out in " + scene());
    }

    /** Runs on the game's thread, between frames. */
    private <T> T onApp(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Gdx.app.postRunnable(task);
        for (int i = 0; i < 600; i++) {
            try {
                return task.get(100, TimeUnit.MILLISECONDS);
            } catch (java.util.concurrent.TimeoutException e) {
                if (failure.get() != null) throw new AssertionError(failure.get());
            }
        }
        throw new AssertionError("the game stopped");
    }

    /** A field of the current scene. */
    @SuppressWarnings("unchecked")
    private <T> T field(String name) throws Exception {
        Field f = game.getScreen().getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(game.getScreen());
    }
}
