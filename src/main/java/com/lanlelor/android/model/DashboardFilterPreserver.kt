/*
 * Holds one DashboardFilter per process, created lazily by load and dropped by clear; callers
 * share that same object, so a change one of them makes to it is what the next load returns.
 */
package com.lanlelor.android.model

import com.lanlelor.android.data.DashboardFilter

/**
 * Keeps the dashboard filter for the whole process, so each dashboard view model starts from the
 * filter the user chose last, like ProfFilterPreserver does for the professional lists.
 */
object DashboardFilterPreserver {
    private var instance: DashboardFilter? = null

    /**
     * Creates the shared filter (everything shown) on first access.
     */
    fun load(): DashboardFilter {
        return instance ?: DashboardFilter().also { instance = it }
    }

    /**
     * The next load starts from a new default filter.
     */
    fun clear() {
        instance = null
    }
}
