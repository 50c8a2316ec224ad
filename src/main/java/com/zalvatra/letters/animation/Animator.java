/*
 * Runs a step-by-step animation state for three actors (kid, bug, fruit) over the Interact enum,
 * and builds libGDX animations from atlas regions named after each actor's current step. change()
 * picks an Interact and rewinds its pairs. nextKid, nextBug and nextFruit advance only the
 * matching pairs, and once every pair has ended the animator falls back to IDLE. The kid, bug and
 * fruit builders read the step through ending(), so call them after the matching next or change
 * call.
 */
package com.zalvatra.letters.animation;

import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.zalvatra.games.utils.Utils;

public class Animator {

    /**
     * The step counters live in the enum constant's Pair objects, so every Animator pointing at
     * the same constant shares that progress.
     */
    public Interact interact = Interact.IDLE;

    /**
     * 0.033 s per frame is about 30 frames per second; the kid's 0.027 s is about 37.
     */
    private final static float FRAME_DURATION = 0.033f;
    private final static float KID_FRAME_DURATION = 0.027f;

    public Animator() {
    }

    public void change(Interact interact) {
        this.interact = interact;
        for (int i = 0; i < this.interact.pairs.length; i++) {
            this.interact.pairs[i].start();
        }
    }

    public void nextKid() {
        for (int i = 0; i < interact.pairs.length; i++) {
            if (interact.pairs[i].actor == Interact.Actor.KID)
                interact.pairs[i].next();
        }
        // For example, NO ends after one nextKid and one nextBug, since each of its pairs holds a
        // single one-shot step.
        hasEnded();
    }

    public void nextBug() {
        for (int i = 0; i < interact.pairs.length; i++) {
            if (interact.pairs[i].actor == Interact.Actor.BUG)
                interact.pairs[i].next();
        }
        hasEnded();
    }

    public void nextFruit() {
        for (int i = 0; i < interact.pairs.length; i++) {
            if (interact.pairs[i].actor == Interact.Actor.FRUIT)
                interact.pairs[i].next();
        }
        hasEnded();
    }

    /**
     * Every pair must be ended, including those never advanced; change(IDLE) then rewinds IDLE's
     * counters.
     */
    private void hasEnded() {
        boolean ended = true;
        for (int i = 0; i < interact.pairs.length; i++) {
            if (!interact.pairs[i].ended)
                ended = false;
        }
        if (ended)
            change(Interact.IDLE);
    }

    public Animation<TextureAtlas.AtlasRegion> kid(TextureAtlas textureAtlas, String name) {
        return new Animation<>(KID_FRAME_DURATION, textureAtlas.findRegions(kidName(name)));
    }

    public Animation<TextureAtlas.AtlasRegion> fruit(TextureAtlas textureAtlas, String name) {
        return new Animation<>(FRAME_DURATION, textureAtlas.findRegions(fruitName(name)));
    }

    public Animation<TextureAtlas.AtlasRegion> bug(TextureAtlas textureAtlas, String name) {
        return new Animation<>(FRAME_DURATION, textureAtlas.findRegions(bugName(name)));
    }

    /**
     * Kid regions sit in a folder named like the region: the camel-cased name X during APPEAR
     * gives "X_walk/X_walk".
     */
    private String kidName(String name) {
        name = Utils.toCamelCaseWord(name);
        String end = ending(Interact.Actor.KID);
        return name + end + "/" + name + end;
    }

    /**
     * The bug name is used as given, so "bug_violet" during JUMP gives
     * "bug_violet_jump/bug_violet_jump".
     */
    private String bugName(String name) {
        String end = ending(Interact.Actor.BUG);
        return name + end + "/" + name + end;
    }

    /**
     * Fruit regions have no folder, e.g. "apple_in".
     */
    private String fruitName(String name) {
        String end = ending(Interact.Actor.FRUIT);
        return name + end;
    }

    /**
     * Used when the current Interact has no pair for the actor, as NO and YES have no fruit.
     */
    private String ending(Interact.Actor actor) {
        for (int i = 0; i < interact.pairs.length; i++) {
            if (interact.pairs[i].actor == actor)
                return interact.pairs[i].ending();
        }
        return "_idle";
    }

    public boolean hasFruit() {
        for (int i = 0; i < interact.pairs.length; i++) {
            if (interact.pairs[i].actor == Interact.Actor.FRUIT)
                return true;
        }
        return false;
    }

    public boolean hasBug() {
        for (int i = 0; i < interact.pairs.length; i++) {
            if (interact.pairs[i].actor == Interact.Actor.BUG)
                return true;
        }
        return false;
    }

    public boolean hasKid() {
        for (int i = 0; i < interact.pairs.length; i++) {
            if (interact.pairs[i].actor == Interact.Actor.KID)
                return true;
        }
        return false;
    }

}
