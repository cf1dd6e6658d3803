/*
 * Holds a time span in days, hours, minutes and seconds, filled in through Builder, and converts
 * it to milliseconds for use as a cache age.
 */
package com.lanlelor.android.utils

class QueryTimeUtils {
    private val days: Int
    private val hours: Int
    private val minutes: Int
    private val seconds: Double?

    private constructor(
        days: Int,
        hours: Int,
        minutes: Int,
        seconds: Double?,
    ) {
        this.days = days
        this.hours = hours
        this.minutes = minutes
        this.seconds = seconds
    }

    /**
     * Seconds are truncated to whole seconds and null counts as zero, so 1.9 adds 1000. Ten
     * minutes gives 600000.
     */
    fun toMillis(): Long {
        return (days * 24 * 60 * 60 * 1000L) +
                (hours * 60 * 60 * 1000L) +
                (minutes * 60 * 1000L) +
                (seconds?.let { it.toInt() * 1000L } ?: 0L)
    }


    /**
     * Only minutes and seconds have setters, so days and hours stay zero unless they are passed to
     * the constructor.
     */
    data class Builder(private var days: Int = 0, private var hours: Int = 0, private var minutes: Int = 0, private var seconds: Double? = 0.0) {

        fun build() = QueryTimeUtils(days, hours, minutes, seconds)

        fun setMinutes(minute: Int): Builder {
            this.minutes = minute
            return this
        }


        fun setSeconds(second: Double?): Builder {
            this.seconds = second
            return this
        }

    }
}
