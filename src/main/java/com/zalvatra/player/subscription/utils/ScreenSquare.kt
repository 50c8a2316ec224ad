/*
 * Screen quarters by corner, and getSpin puts points on a midline in RB.
 */
package com.zalvatra.player.subscription.utils

enum class ScreenSquare {LT, RT, LB, RB}
