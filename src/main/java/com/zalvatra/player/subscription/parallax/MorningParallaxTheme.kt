/*
 * Gives the parallax scene its morning look: a looping sound and morning drawables for the layered
 * image views in view. init puts sun art on the sky layers, choosing a 16x9 or 3x4 set by
 * screen.ratio, and then empties stars_layout.
 */
package com.zalvatra.player.subscription.parallax

import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.widget.AbsoluteLayout
import android.widget.ImageView
import com.zalvatra.player.subscription.R
import com.zalvatra.player.subscription.utils.Screen
import com.zalvatra.subscription.player.R as PlayerR

class MorningParallaxTheme(screen: Screen, res: Resources, view: View) :
        ParallaxTheme(screen, res, view) {

    /**
     * Chosen once, at construction, from the inherited playMusic flag: the music loop if true,
     * else the sound-effects loop. Changing playMusic afterwards does not update it.
     */
    override var music = if(playMusic) R.raw.morning_loop_music else R.raw.morning_loop_sfx

    override fun init()
    {
        setImage(view.findViewById(PlayerR.id.back_parallax), R.drawable.clear)
        // A ratio above 1.4, e.g. 1.78, takes the 16x9 drawables; 1.4 or less, e.g. 1.33, takes
        // the 3x4 ones. The buildings, trees and grass layers reuse the same drawables as the day
        // theme. Only the back, mid and sky layers differ.
        if(screen.ratio > 1.4)
        {
            (view.findViewById(PlayerR.id.back) as ImageView).setImageResource(R.drawable.morning_16x9)
            setImage((view.findViewById(PlayerR.id.mid) as ImageView), R.drawable.morning_sereduna_16x9)
            setImage((view.findViewById(PlayerR.id.skyUp) as ImageView), R.drawable.sun_up_16x9)
            setImage((view.findViewById(PlayerR.id.skyDown) as ImageView), R.drawable.sun_down_16x9)
            setImage((view.findViewById(PlayerR.id.buildings) as ImageView), R.drawable.buildings_16x9)
            setImage((view.findViewById(PlayerR.id.trees) as ImageView), R.drawable.trees_16x9)
            setImage((view.findViewById(PlayerR.id.grass) as ImageView), R.drawable.grass_16x9)
        }
        else
        {
            (view.findViewById(PlayerR.id.back) as ImageView).setImageResource(R.drawable.morning_3x4)
            setImage((view.findViewById(PlayerR.id.mid) as ImageView), R.drawable.morning_sereduna_3x4)
            setImage((view.findViewById(PlayerR.id.skyUp) as ImageView), R.drawable.sun_up_3x4)
            setImage((view.findViewById(PlayerR.id.skyDown) as ImageView), R.drawable.sun_down_3x4)
            setImage((view.findViewById(PlayerR.id.buildings) as ImageView), R.drawable.buildings_3x4)
            setImage((view.findViewById(PlayerR.id.trees) as ImageView), R.drawable.trees_3x4)
            setImage((view.findViewById(PlayerR.id.grass) as ImageView), R.drawable.grass_3x4)
        }
        (view.findViewById(PlayerR.id.stars_layout) as AbsoluteLayout).removeAllViews()
    }

    /**
     * Adds nothing. Together with the removeAllViews call at the end of init, this keeps
     * stars_layout empty for the morning theme.
     */
    override fun addStars(inflater: LayoutInflater)
    {
    }
}
