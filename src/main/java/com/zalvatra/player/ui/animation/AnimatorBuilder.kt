/*
 * Builds an unstarted item animation for an ImageView: the view first pulses in scale, then flies
 * along a quadratic curve while growing and spinning. The flight is a ValueAnimator whose update
 * listener places the view on a Path, and its end listener cancels the whole set.
 */
package com.zalvatra.player.ui.animation

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Path
import android.graphics.PathMeasure
import android.view.animation.AccelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import kotlin.math.abs

class AnimatorBuilder {

    companion object {
        /**
         * @param x marginStart, y marginTop
         * @param w screen width
         * @param h screen height
         */
        fun createItemAnimation(iv: ImageView, x: Float, y: Float, w: Int, h: Int): AnimatorSet {
            // With REVERSE and repeatCount 3 each 300 ms pulse plays four times (1→2→1→2→1), so
            // the shake lasts 1200 ms.
            val shakeX = ObjectAnimator.ofFloat(iv, "scaleX", 1f, 2f).setDuration(300)
            shakeX.repeatMode = ValueAnimator.REVERSE
            shakeX.repeatCount = 3

            val shakeY = ObjectAnimator.ofFloat(iv, "scaleY", 1f, 2f).setDuration(300)
            shakeY.repeatMode = ValueAnimator.REVERSE
            shakeY.repeatCount = 3
            // played before the drop animation
            val shakeAnimatorSet = AnimatorSet()
            shakeAnimatorSet.play(shakeX).with(shakeY)

            // Five 490 ms turns take 2450 ms, longer than the 2100 ms drop, so the cancel at the
            // drop's end cuts the spin short.
            val spin = ObjectAnimator.ofFloat(iv, "rotation", 0f, 359f).apply {
                this.interpolator = LinearInterpolator()
                this.duration = 490
                this.repeatCount = 4
            }

            // 贝塞尔曲线die落
            val dropAnimator: ValueAnimator
            // The control x is the screen edge farther from x; with w = 1000 and x = 300, 700 >
            // 300 picks 1000.
            val bezier: Float = if (abs(w - x) > abs(0 - x)) {
                w.toFloat()
            } else 0f
            val path = Path()
            path.moveTo(x, y)
            // The curve is pulled toward 1.1 h below the screen and ends above it at (w / 2, -0.3
            // h).
            path.quadTo(bezier, h * 1.1f, (w / 2).toFloat(), h * -0.3f)
            dropAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 2100
                this.interpolator = AccelerateInterpolator()
            }
            val itemAnimatorSet = AnimatorSet()

            dropAnimator.addUpdateListener(object  : ValueAnimator.AnimatorUpdateListener {
                internal var point = FloatArray(2) { 0f }
                override fun onAnimationUpdate(animation: ValueAnimator) {
                    var frac = animation.animatedFraction
                    // Past 0.65 the view stays put for the remaining frames.
                    if(frac > 0.65f) frac = 0.65f
                    // forceClosed = true adds the segment back to (x, y) to the measured length.
                    val pathMeasure = PathMeasure(path, true)
                    val pathLength = pathMeasure.length * frac
                    pathMeasure.getPosTan(pathLength, point, null)

                    iv.x = point[0]
                    iv.y = point[1]
                }
            })
            dropAnimator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    itemAnimatorSet.cancel()  // 动画播放结束后需要主动销毁
                }
            })
            // Drop, scale-ups and spin start together only after the 1200 ms shake.
            itemAnimatorSet.play(dropAnimator).with(ObjectAnimator.ofFloat(iv, "scaleX", 1f, 2f)
                .setDuration(1900)).with(ObjectAnimator.ofFloat(iv, "scaleY", 1f, 2f)
                .setDuration(1900)).with(spin).after(shakeAnimatorSet)

            return itemAnimatorSet
        }

    }
}
