package com.zalvatra.numbers;

import static org.junit.Assert.assertEquals;

import com.zalvatra.numbers.ui.Number;

import org.junit.Test;

/**
 * The rules the numbers game rests on, on the desktop host (needs a display), for a free user: "next" from
 * a free number whose next one is locked starts again at ONE, and a game handed back a played video's name
 * ("07") opens that number's tracing.
 */
public class NumbersNextNumberDesktopTest {
    private final NumbersScenesDesktopTest ui = new NumbersScenesDesktopTest();

    @Test(timeout = 120_000)
    public void nextFromScratchingThreeGoesToOne() throws Exception {
        ui.start();
        try {
            ui.awaitScene("MainScene");
            ui.tap(746, 90); // THREE
            ui.awaitNumber("ScratchScene", Number.THREE);
            ui.tap(1228, 52); // next: FOUR is locked
            ui.awaitScene("TransitionScene");
            assertEquals(Number.ONE, ui.number());
        } finally {
            ui.stop();
        }
    }

    @Test(timeout = 120_000)
    public void nextFromCountingThreeGoesToOne() throws Exception {
        ui.start();
        try {
            ui.awaitScene("MainScene");
            ui.tap(746, 90); // THREE
            ui.awaitNumber("ScratchScene", Number.THREE);
            ui.scratch();
            ui.awaitScene("CountScene");
            ui.await(() -> "READY".equals(ui.<Object>field("sceneState").toString())); // the objects are in
            ui.tap(1228, 52); // next: FOUR is locked
            ui.awaitScene("TransitionScene");
            assertEquals(Number.ONE, ui.number());
        } finally {
            ui.stop();
        }
    }

    @Test(timeout = 120_000)
    public void loadLevelTakesTheVideoName() throws Exception {
        ui.start();
        try {
            ui.awaitScene("MainScene");
            ui.onApp(() -> {
                ui.game.loadLevel("07");
                return null;
            });
            assertEquals("TracingScene", ui.scene());
            assertEquals(Number.SEVEN, ui.number());
        } finally {
            ui.stop();
        }
    }
}
