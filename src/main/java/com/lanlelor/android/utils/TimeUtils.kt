/*
 * Every read goes through currentTime, which adds the elapsed time since the last anchor to the
 * wall time taken at that anchor.
 */
package com.lanlelor.android.utils

import android.os.SystemClock
import java.util.Date

/**
 * The app's clock. It is set from the device clock at start and whenever a push arrives, and
 * moves on with the monotonic clock in between, so a changed device clock does not shift it.
 */
object TimeUtils {

    private var baseTime = System.currentTimeMillis()
    private var baseElapsed = SystemClock.elapsedRealtime()

    fun init() {
        updateCurrentTime()
    }

    fun updateCurrentTime() {
        baseTime = System.currentTimeMillis()
        baseElapsed = SystemClock.elapsedRealtime()
    }

    /**
     * Example: anchored at wall time 1,000,000 ms with elapsed 500, a later elapsed of 2,500 gives
     * 1,002,000. This holds until the next updateCurrentTime.
     */
    fun currentTime(): Long = baseTime + (SystemClock.elapsedRealtime() - baseElapsed)

    fun currentDate(): Date = Date(currentTime())

    val currentTime: Date
        get() = currentDate()

    /** Seconds since the epoch, as the call logs store it. */
    val nstTimestamp: Long
        get() = currentTime() / 1000
}
