/*
 * Switches between a RecyclerView and an empty-state view depending on whether the RecyclerView's
 * adapter has any items.
 */
package com.lanlelor.android.adapters

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class EmptyDataObserver(rv: RecyclerView?, ev: View?) : RecyclerView.AdapterDataObserver() {
    private var recyclerView: RecyclerView? = rv
    private var emptyView: View? = ev

    /**
     * This check runs once at construction, so the adapter must already be attached. After that,
     * only onChanged re-checks; range notifications do not.
     */
    init {
        updateEmptyState()
    }

    override fun onChanged() {
        super.onChanged()
        updateEmptyState()
    }

    private fun updateEmptyState() {
        // show the empty view in place of the list while the adapter has no items
        emptyView?.let {
            recyclerView!!.adapter?.let { adapter ->
                val empty = adapter.itemCount == 0
                emptyView!!.visibility = if (empty) View.VISIBLE else View.GONE
                recyclerView!!.visibility = if (empty) View.GONE else View.VISIBLE
            }
        }
    }
}
