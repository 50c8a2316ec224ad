/*
 * Tracks the current Interact state for the numbers game and builds libGDX animations whose atlas
 * region names depend on that state. change switches the state and starts each of its pairs.
 * nextKid, nextBug and nextFruit advance only the pairs of one actor, then fall back to IDLE once
 * every pair has ended. kid, bug and fruit look up atlas regions by the actor's name plus the
 * ending from the current state's matching pair.
 */
package com.zalvatra.numbers.animation

import com.badlogic.gdx.graphics.g2d.Animation
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.zalvatra.numbers.utils.Utils

class Animator {
    /**
     * Assigning this directly skips the start calls that change makes.
     */
    var interact: Interact = Interact.IDLE

    fun change(interact: Interact){
        this.interact = interact
        // Reads this.interact, now the new state, so the incoming pairs are the ones started.
        interact.pairs.indices.forEach {
            this.interact.pairs[it].start()
        }
    }

    fun nextKid(){
        interact.pairs.indices.forEach {
            if(interact.pairs[it].actor == Interact.Actor.KID)
                interact.pairs[it].next()
        }
        // May switch to IDLE, which restarts IDLE's pairs.
        hasEnded()
    }

    fun nextBug(){
        interact.pairs.indices.forEach {
            if(interact.pairs[it].actor == Interact.Actor.BUG)
                interact.pairs[it].next()
        }
        hasEnded()
    }

    fun nextFruit(){
        interact.pairs.indices.forEach {
            if(interact.pairs[it].actor == Interact.Actor.FRUIT)
                interact.pairs[it].next()
        }
        hasEnded()
    }

    // falls back to the idle interaction once every pair has finished
    private fun hasEnded(){
        // A state with no pairs counts as ended, so any next call then switches to IDLE.
        var allEnded = true
        interact.pairs.indices.forEach {
            if(!interact.pairs[it].ended)
                allEnded = false
        }
        if(allEnded)
            change(Interact.IDLE)
    }

    fun kid(atlas: TextureAtlas, kid: String): Animation<TextureAtlas.AtlasRegion> {
        // Kid frames run faster than bug and fruit frames: 0.027 s against 0.033 s each.
        return Animation(KID_FRAME_DURATION, atlas.findRegions(kidName(kid)))
    }

    fun fruit(atlas: TextureAtlas, fruit: String): Animation<TextureAtlas.AtlasRegion> {
        return Animation(FRAME_DURATION, atlas.findRegions(fruitName(fruit)))
    }

    fun bug(atlas: TextureAtlas, bug: String): Animation<TextureAtlas.AtlasRegion> {
        return Animation(FRAME_DURATION, atlas.findRegions(bugName(bug)))
    }

    private fun kidName(kid: String): String {
        val camel = Utils.toCamelCaseWord(kid)
        val ending = ending(Interact.Actor.KID)
        // Region names repeat the folder name, as in "folder/folder".
        return "$camel$ending/$camel$ending"
    }

    private fun bugName(bug: String): String {
        val ending = ending(Interact.Actor.BUG)
        // With no bug pair in the state, bug "ant" gives "ant_idle/ant_idle".
        return "$bug$ending/$bug$ending"
    }

    private fun fruitName(fruit: String): String {
        // Fruit names have no folder part: "apple" with no fruit pair gives "apple_idle".
        return fruit + ending(Interact.Actor.FRUIT)
    }

    private fun ending(actor: Interact.Actor): String {
        // The first pair for the actor wins, and later pairs for the same actor are ignored.
        interact.pairs.indices.forEach {
            if(interact.pairs[it].actor == actor){
                return interact.pairs[it].ending()
            }
        }
        return "_idle"
    }

    /**
     * Like hasBug and hasKid, this looks only at the current state, which is IDLE once every pair
     * has ended.
     */
    fun hasFruit(): Boolean {
        interact.pairs.indices.forEach {
            if(interact.pairs[it].actor == Interact.Actor.FRUIT){
                return true
            }
        }
        return false
    }
    fun hasBug(): Boolean {
        interact.pairs.indices.forEach {
            if(interact.pairs[it].actor == Interact.Actor.BUG){
                return true
            }
        }
        return false
    }

    fun hasKid(): Boolean {
        interact.pairs.indices.forEach {
            if(interact.pairs[it].actor == Interact.Actor.KID){
                return true
            }
        }
        return false
    }

    companion object {
        /**
         * Seconds per frame, the unit libGDX Animation expects.
         */
        private const val FRAME_DURATION = 0.033f
        private const val KID_FRAME_DURATION = 0.027f
    }
}
