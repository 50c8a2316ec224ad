package com.zalvatra.numbers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Graphics;
import com.badlogic.gdx.math.CatmullRomSpline;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.zalvatra.desktop.DesktopHost;
import com.zalvatra.games.game.Game;
import com.zalvatra.numbers.animation.Animator;
import com.zalvatra.numbers.animation.Interact;
import com.zalvatra.numbers.count.CountData;
import com.zalvatra.numbers.count.CountManager;
import com.zalvatra.numbers.ui.Number;

import org.junit.Test;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWMouseButtonCallback;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The numbers job on the desktop host (needs a display, e.g. xvfb-run), for a free user: splash, menu, a
 * locked number, ONE, its voices, scratching, the video, counting, tracing every stroke, the finale, the
 * transition to TWO, next to THREE, THREE to its end (FOUR is locked: back to ONE), home. Touches go through
 * the backend's own mouse callbacks, one per frame, into the scenes' input processors.
 */
public class NumbersScenesDesktopTest {
    private final AtomicReference<Throwable> failure = new AtomicReference<>();
    private Thread app;
    DesktopHost host;
    NumbersGame game;

    @Test(timeout = 300_000)
    public void numbersJob() throws Exception {
        start();
        try {
            awaitScene("MainScene");
            tap(960, 90); // FOUR: locked
            assertEquals(1, host.buyRequests);
            assertEquals("MainScene", scene());
            tap(320, 90); // ONE
            awaitScene("ScratchScene");
            assertEquals("gdx/screenshots/screen_01.jpg", host.cover);
            tap(213, 360); // the number says itself
            assertEquals(1, (int) field("letterSound"));
            scratch();
            awaitScene("CountScene");
            assertEquals("01", host.video);
            count(1);
            trace();
            awaitScene("TransitionScene");
            awaitNumber("ScratchScene", Number.TWO);
            tap(1228, 52); // next
            awaitNumber("ScratchScene", Number.THREE);
            scratch();
            awaitScene("CountScene");
            count(3);
            trace();
            awaitNumber("ScratchScene", Number.ONE);
            tap(52, 52); // home
            awaitScene("MainScene");
        } finally {
            stop();
        }
    }

    /** Rubs the whole picture on the right, then lifts the finger on it. */
    void scratch() throws Exception {
        touch(GLFW.GLFW_PRESS, 480, 30);
        for (int y = 30; y <= 720; y += 60)
            for (int x = 480; x <= 1280; x += 40) touch(-1, x, y);
        touch(GLFW.GLFW_RELEASE, 900, 400);
    }

    /** Taps each object once the scene has shown them; numeral n ends the count, and its video. */
    private void count(int n) throws Exception {
        await(() -> "READY".equals(this.<Object>field("sceneState").toString()));
        assertEquals(Number.values()[n - 1], number());
        for (CountData d : CountManager.INSTANCE.getCounts().get(n)) tap(d.getX() / 1920 * 1280, d.getY() / 1080 * 720);
        assertEquals(n + 1, (int) field("counter"));
        awaitScene("TracingScene");
    }

    /** Traces every stroke of the number, which ends in the finale. */
    private void trace() throws Exception {
        await(() -> this.<Boolean>field("started") && field("bug") != null); // intro played
        int paths = onApp(() -> this.<Array<?>>field("paths").size);
        for (int p = 0; p < paths; p++) trace(p);
        assertEquals(Interact.FINAL, onApp(() -> this.<Animator>field("animator").getInteract()));
    }

    /** Drags the bug from its place along stroke p, then on past its end, until the stroke is done. */
    private void trace(int p) throws Exception {
        await(() -> tracing(p));
        float t = onApp(() -> this.<Vector2>field("current").x);
        Vector2 at = pathPoint(t + 0.003f);
        touch(GLFW.GLFW_PRESS, at.x, at.y);
        for (int i = 0; i < 100 && onApp(() -> tracing(p)); i++) {
            t += 0.02f;
            at = t <= 1 ? pathPoint(t) : pathPoint(1).add(pathPoint(1).sub(pathPoint(0.97f)).nor().scl(16 + 200 * (t - 1)));
            touch(-1, at.x, at.y);
            Thread.sleep(40);
        }
        touch(GLFW.GLFW_RELEASE, at.x, at.y);
        assertTrue("stroke " + p + " traced", !onApp(() -> tracing(p)));
    }

    private boolean tracing(int p) throws Exception {
        return "TracingScene".equals(sceneName()) && this.<Integer>field("currentPath") == p
                && !this.<Boolean>field("showingAnimation") && this.<Animator>field("animator").getInteract() != Interact.FINAL;
    }

    private Vector2 pathPoint(float t) throws Exception {
        return onApp(() -> {
            Array<CatmullRomSpline<Vector2>> paths = field("paths");
            Vector2 v = paths.get(this.<Integer>field("currentPath")).valueAt(new Vector2(), t);
            float scale = field("scaleXY");
            return new Vector2(this.<Integer>field("startX") + v.x * scale, v.y * scale - this.<Integer>field("startY"));
        });
    }

    /** Starts the game on the desktop host, unpaid, in a 1280 x 720 window. */
    void start() throws Exception {
        Gdx.app = null; // an earlier host run in this JVM leaves its application behind
        host = new DesktopHost(Game.NUMBERS);
        game = (NumbersGame) host.game;
        app = new Thread(() -> {
            try {
                host.run(false);
            } catch (Throwable t) {
                failure.set(t);
            }
        });
        app.start();
        while (!(Gdx.app instanceof Lwjgl3Application) && failure.get() == null) Thread.sleep(50);
    }

    void stop() throws Exception {
        Gdx.app.postRunnable(() -> Gdx.app.exit());
        app.join(30_000);
        if (failure.get() != null) throw new AssertionError(failure.get());
    }

    void tap(float x, float y) throws Exception {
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

    String scene() throws Exception {
        return onApp(this::sceneName);
    }

    private String sceneName() {
        return game.getScreen() == null ? null : game.getScreen().getClass().getSimpleName();
    }

    /** The number the current scene shows. */
    Number number() throws Exception {
        return onApp(this::shownNumber);
    }

    private Number shownNumber() throws Exception {
        for (Field f : game.getScreen().getClass().getDeclaredFields()) {
            if (f.getType() == Number.class) {
                f.setAccessible(true);
                return (Number) f.get(game.getScreen());
            }
        }
        return null;
    }

    void awaitScene(String name) throws Exception {
        await(() -> name.equals(sceneName()));
    }

    void awaitNumber(String name, Number n) throws Exception {
        await(() -> name.equals(sceneName()) && n == shownNumber());
    }

    void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (onApp(condition)) return;
            Thread.sleep(100);
        }
        throw new AssertionError("timed out in " + scene() + " " + number());
    }

    /** Runs on the game's thread, between frames. */
    <T> T onApp(Callable<T> call) throws Exception {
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
    <T> T field(String name) throws Exception {
        Field f = game.getScreen().getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(game.getScreen());
    }
}
