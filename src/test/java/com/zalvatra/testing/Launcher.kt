package com.zalvatra.testing

import android.Manifest
import android.os.Looper
import com.zalvatra.player.subscription.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone

/** The launcher as a user reaches it, and the clean-up of every activity a test started through here. */
object Launcher {
    private val started = mutableListOf<ActivityController<*>>()
    private var zone: TimeZone? = null

    /** MainActivity created, shown and settled (Play Billing's answers delivered), storage access granted. */
    fun start(): MainActivity {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        return track(Robolectric.buildActivity(MainActivity::class.java)).setup().get().also { idle(100) }
    }

    /**
     * Closes the activity after the test, so it leaves no EventBus subscriber behind. It runs by day: the launcher's
     * theme follows the hour, and the evening and night stars twinkle forever, which Robolectric's idle() would follow.
     */
    fun <T : ActivityController<*>> track(controller: T): T {
        atHour(14)
        return controller.also { started += it }
    }

    /** The local time zone is chosen so that the clock shows this hour now (until closeAll). */
    fun atHour(hour: Int) {
        if (zone == null) zone = TimeZone.getDefault()
        // -11 .. +12: java.time takes offsets up to 18 hours only
        val offset = Math.floorMod(hour - ZonedDateTime.now(ZoneOffset.UTC).hour + 11, 24) - 11
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%+d".format(offset)))
    }

    fun closeAll() {
        started.forEach { it.close() }
        started.clear()
        zone?.let { TimeZone.setDefault(it) }
        zone = null
    }

    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}
