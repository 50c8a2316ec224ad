package com.zalvatra.testing;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Graphics;
import com.badlogic.gdx.math.CatmullRomSpline;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.zalvatra.desktop.DesktopHost;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWMouseButtonCallback;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/**
 * Drives a game on the desktop host (needs a display, e.g. xvfb-run) for the desktop scene tests: starts it
 * on its own thread, runs tasks on the game's thread and awaits them, taps and drags through the backend's
 * own mouse callbacks, exits it. A test names the game's current screen ({@link #screen()}).
 */
public abstract class DesktopGame {
    private final AtomicReference<Throwable> failure = new AtomicReference<>();
    /** How many times {@link #onApp} waits 100 ms for its task before it gives the game up. */
    private final int onAppTries;
    private Thread app;
    public DesktopHost host;

    protected DesktopGame(int onAppTries) {
        this.onAppTries = onAppTries;
    }

    /** The game's current screen (called on the game's thread). */
    protected abstract Object screen();

    /** The simple class name of the current screen, or null without one (on the game's thread). */
    protected String screenName() {
        return screen() == null ? null : screen().getClass().getSimpleName();
    }

    /** What {@link #await} reports when it times out. */
    protected String timedOutIn() throws Exception {
        return scene();
    }

    /** Starts the game of a new host (made after an earlier run's Gdx.app is cleared) and waits for its application. */
    public void start(Supplier<DesktopHost> newHost) throws Exception {
        Gdx.app = null; // an earlier host run in this JVM leaves its application behind
        host = newHost.get();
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

    /** Asks the game to exit and waits for its thread. */
    public void exit() throws Exception {
        Gdx.app.postRunnable(() -> Gdx.app.exit());
        app.join(30_000);
    }

    /** Fails with what the game's thread threw, if it threw. */
    public void checkFailure() {
        if (failure.get() != null) throw new AssertionError(failure.get());
    }

    public void stop() throws Exception {
        exit();
        checkFailure();
    }

    public void tap(float x, float y) throws Exception {
        touch(GLFW.GLFW_PRESS, x, y);
        touch(GLFW.GLFW_RELEASE, x, y);
    }

    /** Moves the mouse (a drag while pressed) and presses or releases it, then lets a frame pass. */
    public void touch(int action, float x, float y) throws Exception {
        onApp(() -> input(action, x, y));
        onApp(() -> null);
    }

    /** On the game's thread: the mouse to window point x, y (y down), pressed or released (action >= 0). */
    public Void input(int action, float x, float y) {
        if (Gdx.input.getX() != (int) x || Gdx.input.getY() != (int) y) Gdx.input.setCursorPosition((int) x, (int) y);
        if (action >= 0) {
            long window = ((Lwjgl3Graphics) Gdx.graphics).getWindow().getWindowHandle();
            GLFWMouseButtonCallback buttons = GLFW.glfwSetMouseButtonCallback(window, null);
            GLFW.glfwSetMouseButtonCallback(window, buttons);
            buttons.invoke(window, GLFW.GLFW_MOUSE_BUTTON_LEFT, action, 0);
        }
        return null;
    }

    /**
     * Drags the bug of a tracing scene from its place along stroke p, in steps of {@code step} up to
     * {@code steps} times, then on past its end, until {@code tracing} is no more.
     */
    public void traceStroke(int steps, float step, Callable<Boolean> tracing) throws Exception {
        await(tracing);
        float t = onApp(() -> this.<Vector2>field("current").x);
        Vector2 at = pathPoint(t + 0.003f);
        touch(GLFW.GLFW_PRESS, at.x, at.y);
        for (int i = 0; i < steps && onApp(tracing); i++) {
            t += step;
            at = t <= 1 ? pathPoint(t) : pathPoint(1).add(pathPoint(1).sub(pathPoint(0.97f)).nor().scl(16 + 200 * (t - 1)));
            touch(-1, at.x, at.y);
            Thread.sleep(40);
        }
        touch(GLFW.GLFW_RELEASE, at.x, at.y);
    }

    /** The screen position of point t on the current stroke (the tracing scene's own path-to-world mapping). */
    public Vector2 pathPoint(float t) throws Exception {
        return onApp(() -> {
            Array<CatmullRomSpline<Vector2>> paths = field("paths");
            Vector2 v = paths.get(this.<Integer>field("currentPath")).valueAt(new Vector2(), t);
            float scale = field("scaleXY");
            return new Vector2(this.<Integer>field("startX") + v.x * scale, v.y * scale - this.<Integer>field("startY"));
        });
    }

    public String scene() throws Exception {
        return onApp(this::screenName);
    }

    public void awaitScene(String name) throws Exception {
        await(() -> name.equals(screenName()));
    }

    public void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (onApp(condition)) return;
            Thread.sleep(100);
        }
        throw new AssertionError("timed out in " + timedOutIn());
    }

    /** Runs on the game's thread, between frames. */
    public <T> T onApp(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Gdx.app.postRunnable(task);
        for (int i = 0; i < onAppTries; i++) {
            try {
                return task.get(100, TimeUnit.MILLISECONDS);
            } catch (java.util.concurrent.TimeoutException e) {
                if (failure.get() != null) throw new AssertionError(failure.get());
            }
        }
        throw new AssertionError("the game stopped");
    }

    /** A field of the current screen (on the game's thread). */
    @SuppressWarnings("unchecked")
    public <T> T field(String name) throws Exception {
        Object screen = screen();
        Field f = screen.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(screen);
    }
}
