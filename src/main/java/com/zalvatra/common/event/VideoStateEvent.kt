/*
 * Wraps a single StateHolder value in an event object.
 */
package com.zalvatra.common.event

import com.zalvatra.common.file.StateHolder

class VideoStateEvent(val stateHolder: StateHolder)
