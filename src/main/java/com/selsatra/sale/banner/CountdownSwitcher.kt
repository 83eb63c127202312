/*
 * Runs a two-digit countdown in a TextSwitcher on the main looper, one tick per delay. The
 * constructor installs a TextView factory and gives the in and out animations the same duration.
 * start resets count and end and posts the first tick at once, and stop cancels pending ticks.
 * Each tick steps down by one, so end is reached only from a start count that is not below it.
 */
package com.selsatra.sale.banner

import android.os.Handler
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.TextSwitcher
import android.widget.TextView

internal class CountdownSwitcher(
    private val switcher: TextSwitcher,
    private val delay: Long = 1000L,
    private val listener: ((count: Int) -> Unit)? = null,
    duration: Long = 300L,
    var onFinish: (() -> Unit)? = null
) {
    var count = 0
    var end = 0
        private set

    // Shows the current count, then re-posts itself until the end value has been shown.
    private val handler: Handler by lazy {
        // Example: start(3, 0) shows 03, 02, 01 and 00, then calls onFinish; the listener sees 2,
        // 1, 0 and -1, because it runs after each decrement.
        Handler(Looper.getMainLooper(), Handler.Callback {
            val formatted = String.format("%02d", count)
            switcher.setText(formatted)
            if (count == end) {
                onFinish?.invoke()
            } else {
                handler.sendEmptyMessageDelayed(0, delay)
            }
            count--
            listener?.invoke(count)
            return@Callback true
        })
    }

    init {
        switcher.setFactory { createView() }
        val startAnimation = AnimationUtils.loadAnimation(switcher.context, AttrIds.attrStart)
        val endAnimation = AnimationUtils.loadAnimation(switcher.context, AttrIds.attrEnd)
        startAnimation.duration = duration
        endAnimation.duration = duration
        switcher.inAnimation = startAnimation
        switcher.outAnimation = endAnimation
    }

    private fun createView(): View {
        return TextView(
            ContextThemeWrapper(switcher.context, StyleIds.styleBody),
            null,
            0
        )
    }

    fun start(count: Int, end: Int) {
        // Clears ticks left from an earlier start so that two countdowns never interleave.
        handler.removeCallbacksAndMessages(null)
        this.count = count
        this.end = end
        handler.sendEmptyMessage(0)
    }

    fun stop() {
        handler.removeCallbacksAndMessages(null)
    }
}
