package com.zalvatra.shapes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.AbstractInput;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Graphics;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.Rectangle;
import com.zalvatra.desktop.DesktopHost;
import com.zalvatra.games.game.Game;
import com.zalvatra.shapes.physics.Box2dManager;
import com.zalvatra.shapes.picture.Level;
import com.zalvatra.shapes.screen.StudyScreen;
import com.zalvatra.shapes.struct.PairHolder;

import org.junit.Test;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWMouseButtonCallback;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The shapes job on the desktop host (needs a display, e.g. xvfb-run): the menu with its locked sections,
 * two study rounds (a miss, matches, faces and physics, the next round, the menu), then as a subscriber a
 * picture (matches, finale, the next picture), the physics screen (drag, long press) and a study screen,
 * back to the menu from each. Touches go through the backend's own mouse callbacks into the screens'
 * gesture detectors.
 */
public class ShapesScreensDesktopTest {
    private final AtomicReference<Throwable> failure = new AtomicReference<>();
    private volatile boolean premium;
    private DesktopHost host;
    private ShapesGame game;

    @Test(timeout = 300_000)
    public void shapesJob() throws Exception {
        Gdx.app = null; // an earlier host run in this JVM leaves its application behind
        host = new DesktopHost(Game.SHAPES) {
            @Override
            public boolean isPremium() {
                return premium;
            }
        };
        game = (ShapesGame) host.game;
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
            awaitScreen("MenuScreen");
            menuButton(2); // locked for a non-subscriber
            assertEquals(1, host.buyRequests);
            assertEquals("MenuScreen", onApp(this::screen));

            menuButton(1);
            awaitScreen("StudyScreen");
            onApp(() -> {
                StudyScreen study = (StudyScreen) game.getShownScreen();
                study.setLevels(study.getLevels().subList(0, 2));
                return null;
            });
            for (int round = 0; round < 2; round++) {
                await(() -> this.<Boolean>field("ready") && !this.<Boolean>field("changing") && !holders().isEmpty()
                        && holders().values().stream().noneMatch(h -> h.getPair().getDone()));
                PairHolder first = onApp(() -> holders().values().iterator().next());
                if (round == 0) { // dropped away from its frame, it goes back
                    float[] frame = at(first.getFrameSprite());
                    float away = frame[0] > 640 ? -first.getFrameSprite().getWidth() : first.getFrameSprite().getWidth();
                    drag(at(first.getShapeSprite()), new float[]{frame[0] + away, frame[1]});
                    await(() -> Math.abs(first.getShapeSprite().getX() - first.getPosition().x) < 1);
                    assertFalse(first.getPair().getDone());
                }
                for (PairHolder h : onApp(() -> new ArrayList<>(holders().values()))) {
                    if (h.getPair().getNoFrame()) continue;
                    drag(at(h.getShapeSprite()), at(h.getFrameSprite()));
                    await(() -> h.getPair().getDone());
                }
                if (round == 0) await(() -> !this.<Box2dManager>field("box2D").isBodiesEmpty()); // faces woke
            }
            awaitScreen("MenuScreen"); // after the last round, unpaid

            premium = true;
            menuButton(4);
            awaitScreen("PictureScreen");
            Level picture = onApp(() -> field("level"));
            for (Level.Pair shape : picture.getPairs()) {
                Level.Pair frame = picture.getPairs().stream().filter(p -> p.getColor().equals(shape.getColor())).findFirst().get();
                drag(at(shape.getShapeSprite()), at(frame.getFrameSprite()));
                await(frame::getDone);
            }
            await(() -> field("level") != picture && field("nextLevel") == null); // finale, then the next picture
            back();

            menuButton(5);
            awaitScreen("PhysicsScreen");
            await(() -> !this.<Box2dManager>field("box2D").isBodiesEmpty());
            onApp(() -> { // a floating shape held and dragged: its body reaches the finger
                float[] c = center(holders().values().iterator().next().getShapeSprite());
                return input(GLFW.GLFW_PRESS, c[0], 720 - c[1]);
            });
            double nearest = Double.MAX_VALUE;
            for (int i = 0; i < 30; i++) {
                touch(-1, 200 + i % 2, 560); // the finger keeps moving a little
                float[] held = onApp(() -> center(holders().get(this.<Integer>field("selected")).getShapeSprite()));
                nearest = Math.min(nearest, Math.hypot(held[0] - 200, held[1] - 160));
            }
            touch(GLFW.GLFW_RELEASE, 200, 560);
            assertTrue(nearest < 100);
            Map<Integer, PairHolder> before = onApp(() -> Map.copyOf(holders()));
            touch(GLFW.GLFW_PRESS, 1200, 20); // long press: a new set
            Thread.sleep(1600);
            touch(GLFW.GLFW_RELEASE, 1200, 20);
            await(() -> !holders().isEmpty() && holders().values().stream().noneMatch(before::containsValue));
            back();

            menuButton(3);
            awaitScreen("StudyScreen");
            back();
        } finally {
            Gdx.app.postRunnable(() -> Gdx.app.exit());
            app.join(30_000);
        }
        if (failure.get() != null) throw new AssertionError(failure.get());
    }

    /** The menu's button k (MenuScreen's 1920x1080 design, scaled and centred in 1280x720). */
    private void menuButton(int k) throws Exception {
        float[][] design = {{400, 780}, {980, 780}, {1555, 780}, {676, 270}, {1250, 270}};
        float scale = 1280 / 1920f * 0.9f;
        float x = design[k - 1][0] * scale + (1280 - 1920 * scale) / 2, y = design[k - 1][1] * scale + (720 - 1080 * scale) / 2;
        touch(GLFW.GLFW_PRESS, x, 720 - y);
        touch(GLFW.GLFW_RELEASE, x, 720 - y);
    }

    /** Android's back key for one frame: every screen but the menu returns to the menu. */
    private void back() throws Exception {
        Field pressed = AbstractInput.class.getDeclaredField("pressedKeys");
        pressed.setAccessible(true);
        onApp(() -> ((boolean[]) pressed.get(Gdx.input))[Input.Keys.BACK] = true);
        onApp(() -> ((boolean[]) pressed.get(Gdx.input))[Input.Keys.BACK] = false);
        awaitScreen("MenuScreen");
    }

    /** Drags between two world points (y up) in steps of one frame each, then lets the tweens settle. */
    private void drag(float[] from, float[] to) throws Exception {
        touch(GLFW.GLFW_PRESS, from[0], 720 - from[1]);
        for (int i = 1; i <= 20; i++) {
            touch(-1, from[0] + (to[0] - from[0]) * i / 20, 720 - (from[1] + (to[1] - from[1]) * i / 20));
        }
        Thread.sleep(300);
        touch(GLFW.GLFW_RELEASE, to[0], 720 - to[1]);
    }

    /** Moves the mouse (a drag while pressed) and presses or releases it, then lets a frame pass. */
    private void touch(int action, float x, float y) throws Exception {
        onApp(() -> input(action, x, y));
        onApp(() -> null);
    }

    /** On the game's thread: the mouse to window point x, y (y down), pressed or released (action >= 0). */
    private Void input(int action, float x, float y) {
        if (Gdx.input.getX() != (int) x || Gdx.input.getY() != (int) y) Gdx.input.setCursorPosition((int) x, (int) y);
        if (action >= 0) {
            long window = ((Lwjgl3Graphics) Gdx.graphics).getWindow().getWindowHandle();
            GLFWMouseButtonCallback buttons = GLFW.glfwSetMouseButtonCallback(window, null);
            GLFW.glfwSetMouseButtonCallback(window, buttons);
            buttons.invoke(window, GLFW.GLFW_MOUSE_BUTTON_LEFT, action, 0);
        }
        return null;
    }

    /** The middle of a sprite as drawn (turned about its origin). */
    private static float[] center(Sprite s) {
        Rectangle r = s.getBoundingRectangle();
        return new float[]{r.x + r.width / 2, r.y + r.height / 2};
    }

    private Map<Integer, PairHolder> holders() throws Exception {
        return field("holders");
    }

    private float[] at(Sprite s) throws Exception {
        return onApp(() -> center(s));
    }

    private String screen() {
        return game.getShownScreen().getClass().getSimpleName();
    }

    private void awaitScreen(String name) throws Exception {
        await(() -> name.equals(screen()));
    }

    private void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (onApp(condition)) return;
            Thread.sleep(100);
        }
        throw new AssertionError("timed out in " + onApp(this::screen));
    }

    /** Runs on the game's thread, between frames. */
    private <T> T onApp(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Gdx.app.postRunnable(task);
        for (int i = 0; i < 100; i++) {
            try {
                return task.get(100, TimeUnit.MILLISECONDS);
            } catch (java.util.concurrent.TimeoutException e) {
                if (failure.get() != null) throw new AssertionError(failure.get());
            }
        }
        throw new AssertionError("the game stopped");
    }

    /** A field of the shown screen (on the game's thread). */
    @SuppressWarnings("unchecked")
    private <T> T field(String name) throws Exception {
        Object screen = game.getShownScreen();
        Field f = screen.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(screen);
    }
}
