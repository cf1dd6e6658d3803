/*
 * Overrides the direction check so that the flag, not the RecyclerView's own layout direction,
 * decides the column order. It starts left to right.
 */
package com.lanlelor.android.utils;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * Grid layout manager that lays the columns out right to left when RTL is set.
 */
public class RtlGridLayoutManager extends GridLayoutManager {

    private boolean rtl = false;

    public RtlGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public void setRtl(boolean rtl) {
        this.rtl = rtl;
        // Requests a new layout so that a change shows at once.
        requestLayout();
    }

    @Override
    protected boolean isLayoutRTL() {
        return rtl;
    }
}
