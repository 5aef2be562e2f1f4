/*
 * Page changes run from a main-thread Handler: startAutoScroll posts nextPage, which advances one
 * page and reposts itself until stopAutoScroll removes it. A scroller swapped in by reflection
 * holds one duration factor. The factor is switched to the auto value only around each automatic
 * change and is otherwise left at the swipe value.
 */
package `in`.welroZa.wallepop.autosrollviewpager

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager
import app.utils.AppLogger

/**
 * A ViewPager that moves to the next page every interval (ms) once auto scroll is started; with
 * cycle on it goes back to the first page after the last. The duration factors stretch the page
 * change animation of an automatic and of a swiped page change.
 */
class AutoScrollViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewPager(context, attrs) {

    private var interval = 1500L
    private var cycle = false
    private var stopScrollWhenTouch = false
    private var autoScrollDurationFactor = 1.0
    private var swipeScrollDurationFactor = 1.0
    private var autoScrolling = false
    private var stoppedByTouch = false
    private val scroller = DurationScroller(context)
    private val scrollHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts even when scrollOnce stops at the last page without cycle, so the loop keeps running
     * and stays idle there.
     */
    private val nextPage: Runnable = Runnable {
        scrollOnce()
        scrollHandler.postDelayed(nextPage, interval)
    }

    init {
        // ViewPager keeps its Scroller private: this one scales the durations it is given.
        try {
            // If the field cannot be found or set, the exception is logged and the default
            // scroller stays, and then neither duration factor has any effect.
            val field = ViewPager::class.java.getDeclaredField("mScroller")
            field.isAccessible = true
            field.set(this, scroller)
        } catch (e: Exception) {
            AppLogger.logException(e)
        }
    }

    private fun scrollOnce() {
        val count = adapter?.count ?: 0
        var next = currentItem + 1
        // Example: count 5 and currentItem 4 give next 5, so nothing moves without cycle and page
        // 0 shows with it. A missing adapter counts as 0 pages.
        if (next >= count) {
            if (!cycle) return
            next = 0
        }
        scroller.factor = autoScrollDurationFactor
        setCurrentItem(next, true)
        // Set back right away, so later swipes use the swipe factor again.
        scroller.factor = swipeScrollDurationFactor
    }

    fun startAutoScroll() = startAutoScroll(interval.toInt())

    fun startAutoScroll(delay: Int) {
        autoScrolling = true
        scrollHandler.removeCallbacks(nextPage)
        scrollHandler.postDelayed(nextPage, delay.toLong())
    }

    fun stopAutoScroll() {
        autoScrolling = false
        scrollHandler.removeCallbacks(nextPage)
    }

    fun setInterval(interval: Long) {
        this.interval = interval
    }

    fun setCycle(cycle: Boolean) {
        this.cycle = cycle
    }

    fun setStopScrollWhenTouch(stopScrollWhenTouch: Boolean) {
        this.stopScrollWhenTouch = stopScrollWhenTouch
    }

    fun setAutoScrollDurationFactor(factor: Double) {
        autoScrollDurationFactor = factor
    }

    fun setSwipeScrollDurationFactor(factor: Double) {
        swipeScrollDurationFactor = factor
        scroller.factor = factor
    }

    fun moveTo(index: Int) {
        setCurrentItem(index, false)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (stopScrollWhenTouch) {
            if (ev.actionMasked == MotionEvent.ACTION_DOWN && autoScrolling) {
                stoppedByTouch = true
                // Only a press during auto scroll sets stoppedByTouch. A release therefore resumes
                // scrolling only when a touch paused it, and the next page comes a full interval
                // later.
                stopAutoScroll()
            } else if ((ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) && stoppedByTouch) {
                stoppedByTouch = false
                startAutoScroll()
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    private class DurationScroller(context: Context) : Scroller(context) {
        var factor = 1.0

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            // Example: factor 2.0 turns a 600 ms scroll into 1200 ms. The product is truncated to
            // an int.
            super.startScroll(startX, startY, dx, dy, (duration * factor).toInt())
        }
    }
}
