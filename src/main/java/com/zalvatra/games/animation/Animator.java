/*
 * Steps the actors of the current Interact through their animation suffixes, and builds libGDX
 * atlas animations whose region names carry the current step's suffix. A caller starts a script
 * with change. When that actor's clip finishes, the caller calls nextKid, nextBug or nextFruit,
 * then fetches the new clip with kid, bug or fruit. Once every pair of the script has ended, the
 * animator switches back to IDLE and restarts it, so IDLE loops. Step state lives in the Pair
 * objects of the enum constants, so every Animator instance shares it.
 */
package com.zalvatra.games.animation;

import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.zalvatra.games.utils.Utils;

public class Animator {

    /**
     * Seconds per frame: 0.033 gives about 30 frames per second for bugs and fruit, and the kid's
     * 0.027 gives about 37.
     */
    private static final float FRAME_DURATION = 0.033f;
    private static final float KID_FRAME_DURATION = 0.027f;

    public Interact interact = Interact.IDLE;

    /**
     * Rewinds every pair of the new script, because the enum's Pair objects keep their position
     * from the last time that script ran.
     */
    public void change(Interact interact){
        this.interact = interact;
        for(int i = 0; i < this.interact.pairs.length; i++){
            this.interact.pairs[i].start();
        }
    }

    /**
     * Advances only kid pairs and then checks for the end of the whole script; nextBug and
     * nextFruit do the same for their actor.
     */
    public void nextKid() {
        for(int i = 0; i < interact.pairs.length; i++){
            if(interact.pairs[i].actor == Interact.Actor.KID)
                interact.pairs[i].next();
        }
        hasEnded();
    }

    public void nextBug() {
        for(int i = 0; i < interact.pairs.length; i++){
            if(interact.pairs[i].actor == Interact.Actor.BUG)
                interact.pairs[i].next();
        }
        hasEnded();
    }

    public void nextFruit() {
        for(int i = 0; i < interact.pairs.length; i++){
            if(interact.pairs[i].actor == Interact.Actor.FRUIT)
                interact.pairs[i].next();
        }
        hasEnded();
    }

    /**
     * Needs every pair ended, so a script lasts as long as its slowest actor, and pairs that
     * finish early report _idle meanwhile.
     */
    private void hasEnded(){
        boolean result = true;
        for(int i = 0; i < interact.pairs.length; i++){
            if(!interact.pairs[i].ended){
                result = false;
            }
        }
        if(result) change(Interact.IDLE);
    }

    public Animation<TextureAtlas.AtlasRegion> kid(TextureAtlas atlas, String name) {
        return new Animation<>(KID_FRAME_DURATION, atlas.findRegions(kidName(name)));
    }

    public Animation<TextureAtlas.AtlasRegion> fruit(TextureAtlas atlas, String name) {
        return new Animation<>(FRAME_DURATION, atlas.findRegions(fruitName(name)));
    }

    public Animation<TextureAtlas.AtlasRegion> bug(TextureAtlas atlas, String name) {
        return new Animation<>(FRAME_DURATION, atlas.findRegions(bugName(name)));
    }

    /**
     * Builds a folder/region path from the camel-cased name and the kid's current suffix. bugName
     * uses the raw name the same way, while fruitName has no folder: bug_violet during IN gives
     * bug_violet_in/bug_violet_in, apple gives apple_in.
     */
    private String kidName(String name) {
        final String n = Utils.toCamelCaseWord(name);
        final String e = ending(Interact.Actor.KID);
        return n + e + "/" + n + e;
    }

    private String  bugName (String name) {
        final String e = ending(Interact.Actor.BUG);
        return name + e + "/" + name + e;
    }

    private String fruitName(String name) {
        final String e = ending(Interact.Actor.FRUIT);
        return name + e;
    }

    /**
     * Uses the first pair for the actor, or _idle when the script has no pair for it, as JUMP has
     * none for the kid.
     */
    private String ending(Interact.Actor actor){
        for(int i = 0; i < interact.pairs.length; i++){
            if(interact.pairs[i].actor == actor)
                return interact.pairs[i].ending();
        }
        return End.IDLE;
    }

    public boolean hasFruit(){
        for(int i = 0; i < interact.pairs.length; i++){
            if (interact.pairs[i].actor == Interact.Actor.FRUIT)
                return true;
        }
        return false;
    }

    public boolean hasBug(){
        for(int i = 0; i < interact.pairs.length; i++){
            if (interact.pairs[i].actor == Interact.Actor.BUG)
                return true;
        }
        return false;
    }

    public boolean hasKid(){
        for(int i = 0; i < interact.pairs.length; i++){
            if (interact.pairs[i].actor == Interact.Actor.KID)
                return true;
        }
        return false;
    }

}
