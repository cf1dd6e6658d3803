/*
 * Caps the RecyclerView's measured height when a positive maximum is set, and otherwise measures
 * as usual.
 */
package com.lanlelor.android.widgets

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

class MaxHeightRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {
    
    private var maxHeight: Int = 0
    
    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        // The parent's height spec is replaced by AT_MOST maxHeight, so with maxHeight 600 the
        // list takes at most 600 pixels; zero or less means no cap.
        if (maxHeight > 0) {
            // Apply max height constraint
            val heightMode = MeasureSpec.AT_MOST
            val heightSize = maxHeight
            val newHeightSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode)
            super.onMeasure(widthSpec, newHeightSpec)
        } else {
            super.onMeasure(widthSpec, heightSpec)
        }
    }
    
    /**
     * requestLayout makes the new cap apply on the next measure pass.
     */
    fun setMaxHeight(maxHeight: Int) {
        this.maxHeight = maxHeight
        requestLayout()
    }
}
