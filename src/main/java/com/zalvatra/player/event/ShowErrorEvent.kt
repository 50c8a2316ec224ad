package com.zalvatra.player.event

/**
 * Carries the message of a failure for the screen to show, as a toast in PlayerActivity.
 */
class ShowErrorEvent(val error: String)
