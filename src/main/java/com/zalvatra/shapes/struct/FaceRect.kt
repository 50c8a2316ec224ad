package com.zalvatra.shapes.struct

import com.badlogic.gdx.math.Circle

/**
 * Where each figure's face puts its eyes. Values are in the figure art's own pixels, measured from
 * the lower-left corner of the image with y up, for art Type.h pixels high: Box2dManager places a
 * body at the sprite's lower-left corner and scales these by sprite height / Type.h.
 *
 * r is the pupil radius. pupils holds, for faces 1 to 5, the eye socket of each eye: its centre
 * and radius. A pupil hangs on a rope of socket radius minus three pupil radii, so every socket is
 * more than three pupils wide. The placeholder faces share one geometry, with both eyes in the
 * upper middle of the figure, for art of these sizes (width x height): circle 220 x 220, square
 * 195 x 195, triangle 246 x 213 (point up), ellipse 200 x 293, heart 230 x 206, star 262 x 250
 * (point up), diamond 210 x 305, rectangle 290 x 148.
 */
enum class FaceRect(val r: Float, val pupils: Map<Int, Pupils>) {
    CIRCLE(7f, sockets(80f, 140f, 125f, 26f)),
    SQUARE(7f, sockets(70f, 125f, 110f, 24f)),
    TRIANGLE(5f, sockets(93f, 153f, 85f, 20f)),
    ELLIPSE(7f, sockets(70f, 130f, 165f, 24f)),
    HEART(7f, sockets(85f, 145f, 120f, 24f)),
    STAR(4f, sockets(113f, 149f, 122f, 16f)),
    DIAMOND(6f, sockets(80f, 130f, 170f, 22f)),
    RECTANGLE(7f, sockets(115f, 175f, 85f, 24f));

    data class Pupils(val leftPupil: PupilPositions, val rightPupil: PupilPositions)

    /**
     * circle.x and circle.y are the socket centre, circle.radius its radius.
     */
    data class PupilPositions(val circle: Circle)
}

// Top-level rather than in a companion, which is not yet built while the entries are.
private fun sockets(leftX: Float, rightX: Float, y: Float, radius: Float): Map<Int, FaceRect.Pupils> =
    (1..5).associateWith {
        FaceRect.Pupils(
            FaceRect.PupilPositions(Circle(leftX, y, radius)),
            FaceRect.PupilPositions(Circle(rightX, y, radius))
        )
    }
