/*
 * Four drag directions, and getSpin maps positive dx to L and positive dy to T.
 */
package com.zalvatra.player.subscription.utils

enum class DirSquare {L, R, T, B}
