/*
 * Carries the outcome of a backend call as a value that callers branch on by subtype. Error
 * extends ApiCallResult<Nothing>, which lets it stand for any ApiCallResult<T> through the
 * covariant out parameter.
 */
package com.lanlelor.android.data

import com.parse.ParseException

/**
 * Result of a backend call: Success with its data, or Error with the ParseException (null when
 * the failure has none, e.g. an empty answer).
 */
sealed class ApiCallResult<out T> {

    /**
     * The cast in getCastedData is unchecked, so a wrong R shows up only where the value is used
     * as that type, as a ClassCastException.
     */
    data class Success<out T>(val data: T?) : ApiCallResult<T>() {
        /** Same as [data]. */
        val result: T? get() = data

        /** The data cast to the type the caller expects. */
        @Suppress("UNCHECKED_CAST")
        fun <R> getCastedData(): R = data as R
    }

    data class Error(val exception: ParseException?) : ApiCallResult<Nothing>() {
        /** Same as [exception]. */
        val error: ParseException? get() = exception

        /** The exception cast to the type the caller expects. */
        @Suppress("UNCHECKED_CAST")
        fun <E> getCastedError(): E? = exception as E?
    }
}
