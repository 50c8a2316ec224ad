/*
 * Runs the counting animation for a scene that counts up to number. Each counted object travels
 * along a path, then its numeral pops in, and only then does its index join a queue. Numerals in
 * the queue are highlighted one at a time, each with its sound and a pulse. When a pulse ends,
 * that index is dequeued and the next one starts. After the numeral equal to number, endCallback
 * runs.
 */
package com.zalvatra.numbers.count

import aurelienribon.tweenengine.Timeline
import aurelienribon.tweenengine.Tween
import aurelienribon.tweenengine.equations.Back
import aurelienribon.tweenengine.equations.Quad

import com.badlogic.gdx.audio.Sound
import com.badlogic.gdx.graphics.g2d.Sprite
import com.zalvatra.numbers.NumbersGame
import com.zalvatra.numbers.tween.CountObjectPathAnimationHolder
import com.zalvatra.numbers.tween.SpriteAccessor

class CountEventManager(val game: NumbersGame, val number: Int, private val endCallback: () -> Unit) {

    var images = mutableMapOf<Int, Sprite>()
    private val numberSounds = mutableMapOf<Int, Sound>()
    /**
     * Indices whose numeral has finished popping in, in the order they finished; the head is the
     * one being highlighted.
     */
    private var queue = mutableListOf<Int>()
    /**
     * The index last passed through playNextTrack; it stays 0 until the first track plays.
     */
    private var current = 0

    init {
        preloadSounds()
    }

    fun addToQueue(current: Int, objImage: Sprite, numberImage: Sprite, remove: () -> Unit) {
        // A count of one skips the numeral and the queue: the path animation leads straight to the
        // single sound and endCallback.
        if(number == 1) {
            CountObjectPathAnimationHolder().createSequence(objImage)
                    .setCallback { type, source ->
                        remove()
                        animateOne()
                    }
                    .start(game.tween)
        } else {
            images[current] = numberImage
            Timeline.createSequence().beginSequence()
                    .push(CountObjectPathAnimationHolder().createSequence(objImage)
                            .setCallback { type, source ->
                                remove()
                            })
                    .push(Tween.to(numberImage, SpriteAccessor.SCALE_XY, 0.6f).target(1.0f, 1.0f).ease(Back.OUT))
                    .setCallback { type, source ->
                        queue.add(current)
                        // This starts a track only if the queue head is new; otherwise the running
                        // highlight picks up this index when it ends.
                        next()
                    }
                    .end()
                    .start(game.tween)
        }
    }

    private fun animateOne() {
        // Sounds are stored under keys 1..number
        numberSounds[1]?.play()
        endCallback()
    }

    private fun next() {
        if(queue.isEmpty()) return
        playNextTrack()
    }

    private fun removeNumberImage(number: Int) {
        if(number == 0) return
        Tween.to(images[number], SpriteAccessor.SCALE_XY, 0.33f)
                .target(0.001f, 0.001f).ease(Quad.INOUT)
                .setCallback { type, source ->
                    images.remove(number)
                }
                .start(game.tween)
    }

    private fun playNextTrack() {
        val next = queue[0]
        // This stops the head from replaying when next() is called while its highlight is still
        // running.
        if(current == next) return
        current = next

        numberSounds[next]?.play()
        // Shrink away the previous number while the new one is highlighted
        if(images.size > 1) {
            // For example, when 3 starts, numeral 2 shrinks away. With a single image nothing
            // shrinks, and removeNumberImage ignores 0.
            removeNumberImage(next - 1)
        }
        magnifyNumberImage(next)
    }

    private fun magnifyNumberImage(number: Int) {
        // The timeline is parallel, so its length is the longest child: 0.4s up plus a 0.4s yoyo
        // back is 0.8s, which outlasts both 0.63s pauses, so the callback fires after 0.8s.
        Timeline.createSequence().beginParallel()
                .pushPause(0.63f)
                .push(Tween.to(images[number], SpriteAccessor.SCALE_XY, 0.4f)
                .targetRelative(0.35f, 0.35f)
                .repeatYoyo(1, 0.0f).ease(Quad.INOUT))
                .pushPause(0.63f)
                .setCallback { type, source ->
                    queue.remove(number)
                    // The last numeral ends the scene: it shrinks away and endCallback runs. Any
                    // other numeral hands off to the next queued index.
                    if(number == this@CountEventManager.number) {
                        removeNumberImage(number)
                        endCallback()
                    } else {
                        next()
                    }
                }
                .start(game.tween)
    }

    private fun preloadSounds() {
        // For example, number 3 loads count_scene/3/3_1.mp3 through 3_3.mp3 under keys 1 to 3.
        for (i in 1..this.number)
            numberSounds[i] = game.assets.getSound("count_scene/${this.number}/${this.number}_" + i + ".mp3")
    }
}
