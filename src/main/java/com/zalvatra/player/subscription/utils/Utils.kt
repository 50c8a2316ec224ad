/*
 * Screen-geometry and image-sizing helpers: getPosition puts a point on a circle, and getSpin
 * turns a drag into a signed spin amount via ScreenSquare and DirSquare. setImage scales a
 * drawable to screen width using bounds read by getResourceDimension, then centres it.
 * normalizeDegree folds angles into the range -180 to 180.
 */
package com.zalvatra.player.subscription.utils

import android.content.res.Resources
import android.graphics.BitmapFactory
import android.graphics.Point
import android.util.Log
import android.widget.ImageView
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

object Utils {

    fun getResourceDimension(res : Resources, id : Int) : Point{
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        // With inJustDecodeBounds only the size is decoded and no pixels are allocated.
        BitmapFactory.decodeResource(res, id, options)
        return Point(options.outWidth, options.outHeight)
    }

    fun getPosition(center : Point, radius : Float, angle : Float) : Point{
        // Angle 0 points up and grows clockwise because screen y runs down: center (500, 500) with
        // radius 100 gives (500, 400) at 0° and (600, 500) at 90°.
        return  Point((center.x+(radius* sin(Math.toRadians(angle.toDouble())))).toInt(), (center.y + (radius * cos(Math.toRadians(angle.toDouble())) * -1)).toInt())
    }

    // Spin sign depends on the touched screen quarter and the drag direction
    fun getSpin(screen: Screen, p: Point, dx: Int, dy: Int): Float {
        // Points on either midline fall through to RB.
        val touchedQuarter =
            if (p.x < screen.width / 2 && p.y < screen.height / 2) ScreenSquare.LT
            else if (p.x > screen.width / 2 && p.y < screen.height / 2) ScreenSquare.RT
            else if (p.x < screen.width / 2 && p.y > screen.height / 2) ScreenSquare.LB
            else ScreenSquare.RB
        // Ties count as horizontal.
        val dragDirection =
            if (Math.abs(dx) >= Math.abs(dy)) if (dx >= 0) DirSquare.L else DirSquare.R
            else if (dy >= 0) DirSquare.T else DirSquare.B

        // Example: in LT, dx -8 and dy 3 give R, which is not listed for LT, so the result is -8.
        if(touchedQuarter == ScreenSquare.LT && (dragDirection == DirSquare.B || dragDirection == DirSquare.L) ||
            touchedQuarter == ScreenSquare.LB && (dragDirection == DirSquare.B || dragDirection == DirSquare.R) ||
            touchedQuarter == ScreenSquare.RB && (dragDirection == DirSquare.T || dragDirection == DirSquare.R) ||
            touchedQuarter == ScreenSquare.RT && (dragDirection == DirSquare.T || dragDirection == DirSquare.L))
        {
            // The logged angle does not affect the result.
            Log.d("DIRECTION", " angle: "+getAngle(p, dx, dy))
                        return Math.max(Math.abs(dx), Math.abs(dy)) * 1f
                    }
                    Log.d("DIRECTION", " angle: "+getAngle(p, dx, dy))
                    return Math.max(Math.abs(dx), Math.abs(dy)) * -1f
                }

    fun getAngle(p: Point, x: Int, y: Int): Float {
        val d = Math.toDegrees(atan2((y-p.y).toDouble(), (x-p.x).toDouble())).toFloat()
        // Negative results get 360 added, so -90 becomes 270.
        return if(d<0) 360 + d else d
    }

                fun setImage(iv : ImageView, id: Int, screen: Screen, res : Resources) {
                    iv.setImageResource(id)
                    val orig_size = getResourceDimension(res, id)

                    val width_screen = screen.width
                    val height_screen = screen.height

                        // Images are scaled relative to a 2000px wide reference screen
                        val referenceWidth = 2000

                        // Width 1080 gives 0.54, so a 400 px image becomes 216 px.
                        val factor = (width_screen/ referenceWidth.toFloat())

                        val params = iv.layoutParams
                        params.width = (orig_size.x*factor).toInt()
                        params.height = (orig_size.y*factor).toInt()

                        iv.layoutParams = params
                        iv.invalidate()
                        // Centres the view in a screen-sized area measured from the parent's
                        // origin.
                        iv.x = ((width_screen - params.width) / 2).toFloat()
                        iv.y = ((height_screen - params.height) / 2).toFloat()
                }

                fun normalizeDegree(d : Float) : Float{
                    // The double modulo handles negatives: -190 gives 170, 270 gives -90, and 180
                    // stays 180.
                    val a = ((d % 360) + 360) % 360
                    return if(a>180) a-360 else a
                }
            }
