package com.zalvatra.numbers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.AbstractInput;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.glutils.GLFrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.Array;
import com.zalvatra.desktop.DesktopHost;
import com.zalvatra.games.game.Game;
import com.zalvatra.numbers.animation.Animator;
import com.zalvatra.numbers.animation.Interact;
import com.zalvatra.numbers.count.CountData;
import com.zalvatra.numbers.count.CountManager;
import com.zalvatra.numbers.ui.Number;
import com.zalvatra.testing.DesktopGame;

import org.junit.Test;
import org.lwjgl.glfw.GLFW;

import java.lang.reflect.Field;

/**
 * The numbers game on the desktop host (needs a display, e.g. xvfb-run), for a free user: splash, menu (a
 * drag along the tiles' jingle), a locked number, ONE, its voices, scratching, the video, counting, tracing every stroke, the finale, the
 * transition to TWO, next to THREE, THREE to its end (FOUR is locked: back to ONE), home. Touches go through
 * the backend's own mouse callbacks, one per frame, into the scenes' input processors.
 */
public class NumbersScenesDesktopTest extends DesktopGame {
    NumbersGame game;

    public NumbersScenesDesktopTest() {
        super(600);
    }

    @Test(timeout = 300_000)
    public void playsTheNumbersGame() throws Exception {
        start();
        try {
            awaitScene("MainScene");
            jingle();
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
            String gpu = onApp(NumbersScenesDesktopTest::shadersAndMeshes);
            count(1);
            trace();
            awaitScene("TransitionScene");
            awaitNumber("ScratchScene", Number.TWO);
            assertEquals("the tracing scene leaves no shader or mesh", gpu, onApp(NumbersScenesDesktopTest::shadersAndMeshes));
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

    @Test(timeout = 120_000)
    public void leavingTracingEarlyFreesTheScene() throws Exception {
        start();
        try {
            awaitScene("MainScene");
            String buffers = onApp(GLFrameBuffer::getManagedStatus);
            onApp(() -> {
                game.loadLevel("07");
                return null;
            });
            await(() -> this.<Boolean>field("started") && field("bug") != null); // intro played
            tap(52, 52); // home, before the first of two strokes is traced
            awaitScene("MainScene");
            assertEquals("the masks are freed", buffers, onApp(GLFrameBuffer::getManagedStatus));
            onApp(() -> {
                game.loadLevel("07");
                return null;
            });
            Field pressed = AbstractInput.class.getDeclaredField("pressedKeys");
            pressed.setAccessible(true);
            onApp(() -> { // Android's back key during the intro, for one frame
                ((boolean[]) pressed.get(Gdx.input))[Input.Keys.BACK] = true;
                game.render();
                ((boolean[]) pressed.get(Gdx.input))[Input.Keys.BACK] = false;
                return null;
            });
            assertEquals("MainScene", scene());
            assertEquals("the scene is disposed", buffers, onApp(GLFrameBuffer::getManagedStatus));
            Thread.sleep(2000); // past the intro
            tap(960, 90); // FOUR: locked
            assertEquals("the menu takes the touch", 1, host.buyRequests);
        } finally {
            stop();
        }
    }

    /** Drags to and fro along the menu's second row: after 15 tiles the jingle turns back down. */
    private void jingle() throws Exception {
        touch(GLFW.GLFW_PRESS, 100, 270);
        boolean down = false;
        for (int i = 0; i < 200 && !down; i++) {
            touch(-1, 100 + Math.abs(i % 36 - 18) * 60, 270);
            down = this.<Integer>field("soundDir") == -1;
        }
        touch(GLFW.GLFW_RELEASE, 100, 270);
        assertTrue("the jingle turns back down", down);
    }

    private static String shadersAndMeshes() {
        return ShaderProgram.getManagedStatus() + Mesh.getManagedStatus();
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
        traceStroke(100, 0.02f, () -> tracing(p));
        assertTrue("stroke " + p + " traced", !onApp(() -> tracing(p)));
    }

    private boolean tracing(int p) throws Exception {
        return "TracingScene".equals(screenName()) && this.<Integer>field("currentPath") == p
                && !this.<Boolean>field("showingAnimation") && this.<Animator>field("animator").getInteract() != Interact.FINAL;
    }

    /** Starts the game on the desktop host, unpaid, in a 1280 x 720 window. */
    void start() throws Exception {
        start(() -> new DesktopHost(Game.NUMBERS));
        game = (NumbersGame) host.game;
    }

    @Override
    protected Object screen() {
        return game.getScreen();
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

    void awaitNumber(String name, Number n) throws Exception {
        await(() -> name.equals(screenName()) && n == shownNumber());
    }

    @Override
    protected String timedOutIn() throws Exception {
        return scene() + " " + number();
    }
}
