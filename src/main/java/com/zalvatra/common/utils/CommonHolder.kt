package com.zalvatra.common.utils

/**
 * State shared by the screens for the life of the process.
 */
object CommonHolder {
    /**
     * The launcher activity that the other screens return to; set by the launcher, null until then.
     */
    var parallaxClass: Class<*>? = null

    /**
     * Whether the launcher's intro spin has already run in this process.
     */
    var spinned = false
}
