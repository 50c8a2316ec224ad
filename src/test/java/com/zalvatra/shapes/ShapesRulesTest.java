/*
 * Checks, for every Level on every Background, that the pairs LevelFactory builds never use white,
 * and that each shape's colour and figure name an ActionSnd constant.
 */
package com.zalvatra.shapes;

import static org.junit.Assert.assertNotEquals;

import com.zalvatra.shapes.assets.ActionSnd;
import com.zalvatra.shapes.assets.Background;
import com.zalvatra.shapes.assets.ShapeColor;
import com.zalvatra.shapes.generate.LevelFactory;
import com.zalvatra.shapes.level.Level;
import com.zalvatra.shapes.struct.ShapePair;
import java.util.Collections;
import org.junit.Test;

/** Rules the shapes screens rest on. */
public class ShapesRulesTest {

    /**
     * A matched shape speaks "colour_figure" (StudyScreen.playColorFigureSnd, ActionSnd.valueOf): shapes are
     * never painted white, for every level on every background.
     */
    @Test
    public void shapesAreNeverWhiteAndEachHasItsSpokenName() {
        // Repeats the whole sweep 20 times, so a colour that turns up only on some calls still
        // gets many chances to appear.
        for (int round = 0; round < 20; round++) {
            for (Level level : Level.values()) {
                for (Background back : Background.values()) {
                    for (ShapePair pair : LevelFactory.INSTANCE.levelToPairs(level, back.name(), Collections.emptyList())) {
                        ShapeColor color = pair.getShape().getPaint().getPattern();
                        assertNotEquals(level + " on " + back, ShapeColor.white, color);
                        // valueOf throws IllegalArgumentException when no constant is named colour
                        // + "_" + figure, which fails the test without an assert.
                        ActionSnd.valueOf(color.name() + "_" + pair.getShape().getType().getFigure().name());
                    }
                }
            }
        }
    }
}
