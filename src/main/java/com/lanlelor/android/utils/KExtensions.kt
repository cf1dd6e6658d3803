/*
 * Helpers for URI endpoints and rounding.
 */
package com.lanlelor.android.utils

import android.net.Uri

inline fun Uri.extractUriPath(): String {
    val endPoint = toString().split("?").first().split("=").first()
    return endPoint ?: path!!
}

fun Int.roundToNearestTen(): Int {
    // Integer division: 14 gives 10, 15 gives 20.
    return ((this + 5) / 10) * 10
}
