/*
 * Holds four mutable category switches for the dashboard. The show* properties are computed from
 * them on every read, so setting a switch changes its show* value at once.
 */
package com.lanlelor.android.data

/**
 * Which notifications the dashboard shows; all categories are on by default. pending, closed,
 * rejected and general are the switches; the show* names read the same switches (requests,
 * green = closed, red = rejected, general).
 */
data class DashboardFilter(
    var pending: Boolean = true,
    var closed: Boolean = true,
    var rejected: Boolean = true,
    var general: Boolean = true,
) {
    val showRequests: Boolean get() = pending
    val showGreen: Boolean get() = closed
    val showRed: Boolean get() = rejected
    val showGeneral: Boolean get() = general
}
