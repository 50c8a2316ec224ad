package com.zalvatra.shapes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.AbstractInput;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.utils.Array;
import com.zalvatra.desktop.DesktopHost;
import com.zalvatra.games.game.Game;
import com.zalvatra.shapes.physics.Box2dManager;
import com.zalvatra.shapes.picture.Level;
import com.zalvatra.shapes.screen.StudyScreen;
import com.zalvatra.shapes.struct.PairHolder;
import com.zalvatra.testing.DesktopGame;

import org.junit.Test;
import org.lwjgl.glfw.GLFW;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The shapes game on the desktop host (needs a display, e.g. xvfb-run): the menu with its locked sections,
 * two study rounds (a miss, matches, faces and physics, the next round, the menu), then as a subscriber a
 * picture (matches, finale, the next picture), the physics screen (left and opened again, drag, long press)
 * and a study screen, back to the menu from each. Touches go through the backend's own mouse callbacks into the screens'
 * gesture detectors.
 */
public class ShapesScreensDesktopTest extends DesktopGame {
    private volatile boolean premium;
    private ShapesGame game;

    public ShapesScreensDesktopTest() {
        super(100);
    }

    @Test(timeout = 300_000)
    public void playsTheShapesGame() throws Exception {
        start(() -> new DesktopHost(Game.SHAPES) {
            @Override
            public boolean isPremium() {
                return premium;
            }
        });
        game = (ShapesGame) host.game;
        try {
            awaitScene("MenuScreen");
            menuButton(2); // locked for a non-subscriber
            assertEquals(1, host.buyRequests);
            assertEquals("MenuScreen", scene());

            menuButton(1);
            awaitScene("StudyScreen");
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
            awaitScene("MenuScreen"); // after the last round, unpaid

            premium = true;
            menuButton(4);
            awaitScene("PictureScreen");
            Level picture = onApp(() -> field("level"));
            for (Level.Pair shape : picture.getPairs()) {
                Level.Pair frame = picture.getPairs().stream().filter(p -> p.getColor().equals(shape.getColor())).findFirst().get();
                drag(at(shape.getShapeSprite()), at(frame.getFrameSprite()));
                await(frame::getDone);
            }
            await(() -> field("level") != picture && field("nextLevel") == null); // finale, then the next picture
            back();

            menuButton(5);
            awaitScene("PhysicsScreen");
            await(() -> !this.<Box2dManager>field("box2D").isBodiesEmpty());
            back(); // left before the push 1.5 s after the bodies: it reaches no later body
            menuButton(5);
            awaitScene("PhysicsScreen");
            await(() -> !this.<Box2dManager>field("box2D").isBodiesEmpty());
            for (long t = System.nanoTime(); System.nanoTime() - t < 1_000_000_000L; Thread.sleep(50)) {
                assertTrue("no body moves before its own push", onApp(this::bodiesStill));
            }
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
            awaitScene("StudyScreen");
            back();
        } finally {
            exit();
        }
        checkFailure();
    }

    /** The menu's button k (MenuScreen's 1920x1080 design, scaled and centred in 1280x720). */
    private void menuButton(int k) throws Exception {
        float[][] design = {{400, 780}, {980, 780}, {1555, 780}, {676, 270}, {1250, 270}};
        float scale = 1280 / 1920f * 0.9f;
        float x = design[k - 1][0] * scale + (1280 - 1920 * scale) / 2, y = design[k - 1][1] * scale + (720 - 1080 * scale) / 2;
        tap(x, 720 - y);
    }

    /** Android's back key for one frame: every screen but the menu returns to the menu. */
    private void back() throws Exception {
        Field pressed = AbstractInput.class.getDeclaredField("pressedKeys");
        pressed.setAccessible(true);
        onApp(() -> ((boolean[]) pressed.get(Gdx.input))[Input.Keys.BACK] = true);
        onApp(() -> ((boolean[]) pressed.get(Gdx.input))[Input.Keys.BACK] = false);
        awaitScene("MenuScreen");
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

    /** The middle of a sprite as drawn (turned about its origin). */
    private static float[] center(Sprite s) {
        Rectangle r = s.getBoundingRectangle();
        return new float[]{r.x + r.width / 2, r.y + r.height / 2};
    }

    /** Whether every body of the physics screen's world is still. */
    private boolean bodiesStill() throws Exception {
        Array<Body> bodies = new Array<>();
        this.<Box2dManager>field("box2D").getWorld().getBodies(bodies);
        for (Body b : bodies) if (!b.getLinearVelocity().isZero() || b.getAngularVelocity() != 0) return false;
        return true;
    }

    private Map<Integer, PairHolder> holders() throws Exception {
        return field("holders");
    }

    private float[] at(Sprite s) throws Exception {
        return onApp(() -> center(s));
    }

    @Override
    protected Object screen() {
        return game.getShownScreen();
    }

    /** Never null: the shown screen's simple class name. */
    @Override
    protected String screenName() {
        return game.getShownScreen().getClass().getSimpleName();
    }
}
