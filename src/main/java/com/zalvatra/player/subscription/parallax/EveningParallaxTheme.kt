/*
 * Gives the parallax scene its evening look: a looping sound and evening drawables for the layered
 * image views in view, picked in init by screen.ratio. Unlike the day and morning themes, init
 * leaves stars_layout as it is and addStars is not overridden, so star handling is left to
 * ParallaxTheme.
 */
package com.zalvatra.player.subscription.parallax

import android.content.res.Resources
import android.view.View
import android.widget.ImageView
import com.zalvatra.player.subscription.R
import com.zalvatra.player.subscription.utils.Screen
import com.zalvatra.subscription.player.R as PlayerR

class EveningParallaxTheme(screen: Screen, res: Resources, view: View) :
        ParallaxTheme(screen, res, view) {

    /**
     * Fixed at construction from the inherited playMusic flag: the music loop when true, the
     * sound-effects loop otherwise.
     */
    override var music = if(playMusic) R.raw.evening_loop_music else R.raw.evening_loop_sfx

    override fun init()
    {
        setImage((view.findViewById(PlayerR.id.back_parallax)), R.drawable.clear)
        // Above a ratio of 1.4, e.g. 1.78, the wide set is used, and both sky layers get
        // R.drawable.clear through setImageResource instead of cloud art. At 1.4 or below, e.g.
        // 1.33, the 3x4 set puts night cloud drawables on skyUp and skyDown.
        if(screen.ratio > 1.4)
        {
            (view.findViewById(PlayerR.id.back) as ImageView).setImageResource(R.drawable.vechir_16x9)
            (view.findViewById(PlayerR.id.skyUp) as ImageView).setImageResource(R.drawable.clear)
            (view.findViewById(PlayerR.id.skyDown) as ImageView).setImageResource(R.drawable.clear)
            setImage((view.findViewById(PlayerR.id.buildings) as ImageView), R.drawable.buildings_night_16x9)
            setImage((view.findViewById(PlayerR.id.mid) as ImageView), R.drawable.vechir_sereduna_16x9)
            setImage((view.findViewById(PlayerR.id.trees) as ImageView), R.drawable.trees_night_16x9)
            setImage((view.findViewById(PlayerR.id.grass) as ImageView), R.drawable.grass_night_16x9)
        }
        else
        {
            (view.findViewById(PlayerR.id.back) as ImageView).setImageResource(R.drawable.vechir_3x4)
            setImage((view.findViewById(PlayerR.id.mid) as ImageView), R.drawable.vechir_sereduna_3x4)
            setImage((view.findViewById(PlayerR.id.skyUp) as ImageView), R.drawable.cloud_night_up_3x4)
            setImage((view.findViewById(PlayerR.id.skyDown) as ImageView), R.drawable.cloud_night_down_3x4)
            setImage((view.findViewById(PlayerR.id.buildings) as ImageView), R.drawable.buildings_night_3x4)
            setImage((view.findViewById(PlayerR.id.trees) as ImageView), R.drawable.trees_night_3x4)
            setImage((view.findViewById(PlayerR.id.grass) as ImageView), R.drawable.grass_night_16x9)
        }
    }
}
