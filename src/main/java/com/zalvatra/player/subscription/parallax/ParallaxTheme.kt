/*
 * Builds a rotating layered scene: scroll turns each layer by its own multiple of one angle, and
 * addStars places twinkling stars on a ring inside a square star layout. Each star loops a
 * shrink-then-grow animation. Every scheduled phase stays in the animations map under a random key
 * until the star's cycle finishes, so cancelAllAnimations can stop them all and clear the map.
 */
package com.zalvatra.player.subscription.parallax

import android.content.res.Resources
import android.graphics.Point
import android.view.LayoutInflater
import android.view.View
import android.view.ViewPropertyAnimator
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.AbsoluteLayout
import android.widget.ImageView

import com.badlogic.gdx.math.MathUtils
import com.zalvatra.player.subscription.R
import com.zalvatra.player.subscription.utils.Screen
import com.zalvatra.player.subscription.utils.Utils
import com.zalvatra.subscription.player.R as PlayerR

import java.util.UUID

open class ParallaxTheme(val screen: Screen, val res: Resources, val view : View) {
    open var music : Int = R.raw.day_loop_music
    val playMusic = Math.random() > 0.5
    private val animations : MutableMap<String, ViewPropertyAnimator> = mutableMapOf()

    open fun init() {}

    // Each layer rotates at its own rate to give the parallax effect
    open fun scroll(degree: Float, callback: () -> Unit){
        // For degree 10, grass turns +20, buildings +5, trees +1.5 and skyDown +1, while skyUp
        // turns -1 and the star layer -1.5, against the rest.
        view.findViewById<ImageView>(PlayerR.id.buildings).rotation+=0.5f*degree
        view.findViewById<ImageView>(PlayerR.id.grass).rotation+=2*degree
        view.findViewById<ImageView>(PlayerR.id.trees).rotation+=0.15f*degree
        view.findViewById<ImageView>(PlayerR.id.skyUp).rotation+=-0.1f*degree
        view.findViewById<AbsoluteLayout>(PlayerR.id.stars_layout).rotation+=-0.15f*degree
        view.findViewById<ImageView>(PlayerR.id.skyDown).rotation+=degree*0.1f
    }

    fun setImage(iv : ImageView, i : Int){
        Utils.setImage(iv, i, screen, res)
    }

    fun cancelAllAnimations(){
        // A cancelled ViewPropertyAnimator skips its withEndAction, so cancelling also ends each
        // star's restart loop.
        for (entry in animations) entry.value.cancel()
        animations.clear()
    }

    // Shrinks and fades the star, then grows it back and starts over
    private fun animateStars(star : ImageView){
        val nameStart = UUID.randomUUID().toString()
        val nameEnd = UUID.randomUUID().toString()
        // The start delay is 200 ms times a random 0 to 40, so up to 8 s, which keeps the stars
        // out of step.
        val startAnim = star.animate().scaleX(0f).scaleY(0f).alpha(0.1f).setDuration(450).setStartDelay((200*MathUtils.random(0, 40)).toLong()).setInterpolator(AccelerateInterpolator()).withEndAction {
            val endAnim = star.animate().scaleX(1f).scaleY(1f).alpha(1f).setStartDelay(10).setDuration(450).setInterpolator(DecelerateInterpolator()).withEndAction {
                animations.remove(nameStart)
                animations.remove(nameEnd)
                animateStars(star)
            }
            animations[nameEnd] = endAnim
            endAnim.start()
        }
        animations[nameStart] = startAnim
        startAnim.start()
    }

    open fun addStars(inflater: LayoutInflater){

        // Width 1000 gives radius 350 and spread 65, so stars sit 285 to 480 px from the center.
        val radius = screen.width * 0.35
        val radiusSpread = screen.width * 0.065
        val center = Point(screen.width / 2, screen.width / 2)
        lateinit var starView : ImageView
        val layoutParams = view.findViewById<AbsoluteLayout>(PlayerR.id.stars_layout).layoutParams
        layoutParams.width = screen.width
        layoutParams.height = screen.width
        view.findViewById<AbsoluteLayout>(PlayerR.id.stars_layout).layoutParams = layoutParams
        view.findViewById<AbsoluteLayout>(PlayerR.id.stars_layout).x = 0f
        // The layout is a width-by-width square centred vertically: height 2000 and width 1000
        // give y = 500.
        view.findViewById<AbsoluteLayout>(PlayerR.id.stars_layout).y = ((screen.height - screen.width) / 2).toFloat()
        for (i in 0 until 71) {
            inflater.inflate(R.layout.view_image, view.findViewById<AbsoluteLayout>(PlayerR.id.stars_layout))
            // Indexing by i assumes the layout started empty, so child i is the view just
            // inflated.
            starView = view.findViewById<AbsoluteLayout>(PlayerR.id.stars_layout).getChildAt(i) as ImageView
            // random(1, 5) is inclusive: 1 picks star1, 2 picks star2, and 3 to 5 pick star_3.
            when(MathUtils.random(1, 5)){
                1->{setImage(starView, R.drawable.star1)}
                2->{setImage(starView, R.drawable.star2)}
                else ->{setImage(starView, R.drawable.star_3)}
            }
            // Steps of 5.142857° take i = 0..70 from 0° to about 360°, so the first and last stars
            // share an angle at different radii.
            val p = Utils.getPosition(center, MathUtils.random(-radiusSpread.toFloat(), radiusSpread.toFloat()*2) + radius.toFloat(), i * 5.142857f)
            // These positions replace the centring done by setImage.
            starView.x = p.x.toFloat()
            starView.y = p.y.toFloat()
            animateStars(starView)
        }
    }
}
