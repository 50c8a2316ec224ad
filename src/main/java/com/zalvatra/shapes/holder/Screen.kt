/*
 * Holds screen metrics read once from Gdx.graphics on first access, so Gdx must be initialized by
 * then; the world is 100 units wide, and height, scale, ratio and pane rectangles derive from the
 * starting pixel size and never update if widthPx or heightPx are reassigned.
 */
package com.zalvatra.shapes.holder

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.math.Rectangle

object Screen {
    const val panePercentage = 0.9f
    const val panePercentageH = 0.85f
    const val framePercentage = 0.05f
    const val framePercentageH = 0.075f
    const val width = 100f
    var widthPx = Gdx.graphics.width.toFloat()

    var heightPx = Gdx.graphics.height.toFloat()

    /**
     * At 1920x1080 px, height is 56.25 units, pxPerUnit is 19.2 and ratio is 1.78, so isSquare is
     * false; both rectangles start at (96, 81) and measure 1728x918 px.
     */
    val height: Float = heightPx / widthPx * width

    val pxPerUnit: Float = widthPx / width
    val ratio = widthPx / heightPx
    val isSquare = ratio < 1.4

    val shapeBounds = Rectangle(
        framePercentage * widthPx,
        framePercentageH * heightPx,
        panePercentage * widthPx,
        panePercentageH * heightPx
    )

    val frameBounds = Rectangle(
        framePercentage * widthPx,
        framePercentageH * heightPx,
        panePercentage * widthPx,
        panePercentageH * heightPx
    )
}
