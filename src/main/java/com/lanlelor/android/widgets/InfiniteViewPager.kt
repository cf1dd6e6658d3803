/*
 * Wraps a ViewPager2 and a scrolling dot indicator in a LinearLayout, and adds timed page rotation
 * and tap detection. One Handler on the main looper holds at most one pending rotation Runnable.
 * startRotation replaces it, stopRotation removes it, and each tick schedules the next one while
 * rotationEnabled stays true. Touches on the pager's inner RecyclerView pause rotation on down and
 * resume it on up or cancel. An up with no move before it counts as a click. Rotation also stops
 * on detach and resumes on attach when it is enabled.
 */
package com.lanlelor.android.widgets

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.lanlelor.android.adapters.BannerAdapter
import com.lanlelor.android.basirly.R
import ru.tinkoff.scrollingpagerindicator.ScrollingPagerIndicator

class InfiniteViewPager(context: Context, attrs: AttributeSet) :
    LinearLayout(context, attrs) {

    private lateinit var viewPager: ViewPager2
    private lateinit var indicator: ScrollingPagerIndicator
    private var onClickCallback: (() -> Unit)? = null
    /**
     * Read at each tick, so setting it to false lets the pending tick run without advancing or
     * rescheduling.
     */
    var rotationEnabled: Boolean = false
    /**
     * Milliseconds between page advances; it changes only through enableRotation.
     */
    private var rotationDelay: Long = 5000
    /**
     * Set by any ACTION_MOVE and cleared on down, so on ACTION_UP it tells a swipe from a tap.
     */
    private var touching = false

    private val handler = Handler(Looper.getMainLooper())
    private var rotationRunnable: Runnable? = null

    init {
        initViews()
    }
    private fun initViews() {
        inflate(context, R.layout.widget_view_pager, this)
        viewPager = findViewById(R.id.view_pager_2)
        indicator = findViewById(R.id.indicator)
        with(viewPager) {
            // Listening on the pager's first child, cast to RecyclerView, sees every touch without
            // taking over the pager's own swipe handling.
            this.getChildAt(0).let {
                (it as RecyclerView).addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
                    override fun onInterceptTouchEvent(
                        rv: RecyclerView,
                        e: MotionEvent
                    ): Boolean {
                        // A move between down and up marks a swipe, not a click
                        when (e.action) {
                            MotionEvent.ACTION_DOWN -> {
                                touching = false
                                stopRotation()
                            }
                            MotionEvent.ACTION_UP -> {
                                // Rotation restarts on every up even when rotationEnabled is
                                // false; the scheduled tick then does nothing.
                                startRotation()
                                if (!touching) {
                                    this@InfiniteViewPager.performClick()
                                    onClickCallback?.invoke()
                                } else {
                                    touching = false
                                }
                            }
                            MotionEvent.ACTION_CANCEL -> {
                                startRotation()
                                touching = false
                            }
                            MotionEvent.ACTION_MOVE -> {
                                touching = true
                            }
                            else -> {}
                        }
                        // Returning false never intercepts, so the RecyclerView still scrolls
                        // pages as usual.
                        return false
                    }

                    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

                    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
                })
            }
        }
    }

    private fun advancePage() {
        viewPager.adapter?.let { adapter ->
            val itemCount = adapter.itemCount
            // Wraps around: with 4 items, page 3 goes back to 0, while pages 0 to 2 step forward
            // by one.
            if (viewPager.currentItem == itemCount - 1) {
                viewPager.setCurrentItem(0, true)
            } else {
                viewPager.setCurrentItem(viewPager.currentItem + 1, true)
            }
        } ?: run {
            viewPager.setCurrentItem(viewPager.currentItem + 1, true)
        }
    }

    private fun startRotation() {
        // Clearing first keeps only one Runnable queued, so repeated calls never stack up and
        // speed up rotation.
        stopRotation()
        rotationRunnable = Runnable {
            runRotationTick()
        }.also { handler.postDelayed(it, rotationDelay) }
    }

    /**
     * Advancing and then rescheduling forms the repeating chain; when rotationEnabled is false the
     * chain ends here.
     */
    private fun runRotationTick() {
        if (rotationEnabled) {
            advancePage()
            startRotation()
        }
    }

    private fun stopRotation() {
        rotationRunnable?.let(handler::removeCallbacks)
        rotationRunnable = null
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (rotationEnabled) {
            startRotation()
        }
    }

    override fun onDetachedFromWindow() {
        stopRotation()
        super.onDetachedFromWindow()
    }

    fun enableRotation(delay: Long?) {
        rotationEnabled = true
        // A null delay keeps the previous interval, which is 5000 ms by default.
        delay?.let {
            rotationDelay = delay
        }
        startRotation()
    }

    /**
     * Clears the adapter and restarts the rotation if enabled
     */
    fun clearAdapter() {
        viewPager.adapter = null
        if (rotationEnabled) {
            stopRotation()
            startRotation()
        }
    }

    fun setAdapter(infinitePagerAdapter: BannerAdapter) {
        // When rotation is enabled the timer restarts here, so the new pages stay for a full delay
        // before the first advance.
        clearAdapter()
        viewPager.adapter = infinitePagerAdapter
        // With zero or one item the indicator is left unconfigured and is not attached to the
        // pager.
        if (infinitePagerAdapter.itemCount > 1) {
            if (infinitePagerAdapter.itemCount % 2 == 0) {
                indicator.setVisibleDotCount(infinitePagerAdapter.itemCount - 1)
            } else {
                indicator.setVisibleDotCount(infinitePagerAdapter.itemCount)
            }
            indicator.setDotColor(
                ContextCompat.getColor(
                    context,
                    android.R.color.darker_gray
                )
            )
            indicator.setSelectedDotColor(
                ContextCompat.getColor(
                    context,
                    R.color.edit_profile_save_text_color
                )
            )
            indicator.setVisibleDotCount(5)
            indicator.attachToPager(viewPager)
        }
    }
}
