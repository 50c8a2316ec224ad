/*
 * Gives the parallax scene its day look: a looping sound and day drawables for the layered image
 * views inside view. init fills each layer from a wide 16x9 set or a narrower 3x4 set, chosen by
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

class DayParallaxTheme(screen: Screen, res: Resources, view: View) :
        ParallaxTheme(screen, res, view) {

    /**
     * Chosen once, when the theme is constructed, from the inherited playMusic flag: the music
     * loop if true, else the sound-effects loop. A later change to playMusic does not change this
     * value.
     */
    override var music = if(playMusic) R.raw.day_loop_music else R.raw.day_loop_sfx

    override fun init()
    {
        setImage(view.findViewById(PlayerR.id.back_parallax), R.drawable.clear)
        // A ratio above 1.4, e.g. 1.78, takes the 16x9 drawables; 1.4 itself or less, e.g. 1.33,
        // takes the 3x4 ones. Both branches fill the same seven layers. The back layer is set with
        // setImageResource, the rest through setImage.
        if(screen.ratio > 1.4)
        {
            (view.findViewById(PlayerR.id.back) as ImageView).setImageResource(R.drawable.day_cloud_16x9)
            setImage((view.findViewById(PlayerR.id.mid) as ImageView), R.drawable.day_sereduna_16x9)
            setImage((view.findViewById(PlayerR.id.skyUp) as ImageView), R.drawable.cloud_up_16x9)
            setImage((view.findViewById(PlayerR.id.skyDown) as ImageView), R.drawable.cloud_down_16x9)
            setImage((view.findViewById(PlayerR.id.buildings) as ImageView), R.drawable.buildings_16x9)
            setImage((view.findViewById(PlayerR.id.trees) as ImageView), R.drawable.trees_16x9)
            setImage((view.findViewById(PlayerR.id.grass) as ImageView), R.drawable.grass_16x9)
        }
        else
        {
            (view.findViewById(PlayerR.id.back) as ImageView).setImageResource(R.drawable.day_cloud_3x4)
            setImage((view.findViewById(PlayerR.id.mid) as ImageView), R.drawable.day_sereduna_3x4)
            setImage((view.findViewById(PlayerR.id.skyUp) as ImageView), R.drawable.cloud_up_3x4)
            setImage((view.findViewById(PlayerR.id.skyDown) as ImageView), R.drawable.cloud_down_3x4)
            setImage((view.findViewById(PlayerR.id.buildings) as ImageView), R.drawable.buildings_3x4)
            setImage((view.findViewById(PlayerR.id.trees) as ImageView), R.drawable.trees_3x4)
            setImage((view.findViewById(PlayerR.id.grass) as ImageView), R.drawable.grass_3x4)
        }
        (view.findViewById(PlayerR.id.stars_layout) as AbsoluteLayout).removeAllViews()
    }

    /**
     * Adds nothing, so together with the removeAllViews call at the end of init, stars_layout
     * stays empty while this theme is used.
     */
    override fun addStars(inflater: LayoutInflater)
    {
    }
}
