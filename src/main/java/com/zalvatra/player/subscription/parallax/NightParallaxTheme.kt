/*
 * Gives the parallax scene its night look: a looping sound and night drawables for the layered
 * image views in view, chosen in init by screen.ratio. Like the evening theme, init does not touch
 * stars_layout and addStars is not overridden here, so any stars come from ParallaxTheme.
 */
package com.zalvatra.player.subscription.parallax

import android.content.res.Resources
import android.view.View
import android.widget.ImageView
import com.zalvatra.player.subscription.R
import com.zalvatra.player.subscription.utils.Screen
import com.zalvatra.subscription.player.R as PlayerR

class NightParallaxTheme(screen: Screen, res: Resources, view: View) :
        ParallaxTheme(screen, res, view){

    /**
     * Fixed at construction from the inherited playMusic flag: the music loop when true, the
     * sound-effects loop otherwise.
     */
    override var music = if(playMusic) R.raw.night_loop_music else R.raw.night_loop_sfx

    override fun init()
    {
        setImage(view.findViewById(PlayerR.id.back_parallax), R.drawable.clear)
        // A ratio above 1.4, e.g. 1.78, takes the 16x9 drawables for every layer. At 1.4 or less,
        // e.g. 1.33, the mid, sky, buildings and trees layers switch to 3x4 drawables.
        if(screen.ratio > 1.4)
        {
            (view.findViewById(PlayerR.id.back) as ImageView).setImageResource(R.drawable.night_16x9)
            setImage((view.findViewById(PlayerR.id.mid) as ImageView), R.drawable.night_sereduna_16x9)
            setImage((view.findViewById(PlayerR.id.skyUp) as ImageView), R.drawable.cloud_night_up_16x9)
            setImage((view.findViewById(PlayerR.id.skyDown) as ImageView), R.drawable.cloud_night_down_16x9)
            setImage((view.findViewById(PlayerR.id.buildings) as ImageView), R.drawable.buildings_night_16x9)
            setImage((view.findViewById(PlayerR.id.trees) as ImageView), R.drawable.trees_night_16x9)
            setImage((view.findViewById(PlayerR.id.grass) as ImageView), R.drawable.grass_night_16x9)
        }
        else
        {
            (view.findViewById(PlayerR.id.back) as ImageView).setImageResource(R.drawable.night_16x9)
            setImage((view.findViewById(PlayerR.id.mid) as ImageView), R.drawable.night_sereduna_3x4)
            setImage((view.findViewById(PlayerR.id.skyUp) as ImageView), R.drawable.cloud_night_up_3x4)
            setImage((view.findViewById(PlayerR.id.skyDown) as ImageView), R.drawable.cloud_night_down_3x4)
            setImage((view.findViewById(PlayerR.id.buildings) as ImageView), R.drawable.buildings_night_3x4)
            setImage((view.findViewById(PlayerR.id.trees) as ImageView), R.drawable.trees_night_3x4)
            setImage((view.findViewById(PlayerR.id.grass) as ImageView), R.drawable.grass_night_16x9)
        }
    }
}
