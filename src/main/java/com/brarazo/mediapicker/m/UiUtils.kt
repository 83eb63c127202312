/*
 * Extension helpers for views and display text. Booleans map to VISIBLE or GONE, Glide loads a URL
 * into an ImageView with a placeholder, and byte counts and millisecond durations become short
 * strings, with null shown as "--".
 */
package com.brarazo.mediapicker.m

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import java.text.DecimalFormat

object UiUtils {

    fun Boolean.toVisibility(): Int = if (this) View.VISIBLE else View.GONE

    fun View.show() {
        this.visibility = View.VISIBLE
    }

    fun View.hide() {
        this.visibility = View.GONE
    }

    fun View.setVisible(visible: Boolean) {
        if (visible) show() else hide()
    }

    fun ImageView.loadImage(url: String, placeholder: Int) {
        Glide.with(this)
            .load(url)
            .placeholder(placeholder)
            .fitCenter()
            .into(this)
    }

    fun Long?.formatFileSize(): String {
        if (this == null) return "--"
        val df = DecimalFormat("0.00")
        if (this == 0L) return ""
        // Each threshold picks the unit, so 1536 becomes "1.50 KB". Zero returns an empty string,
        // and 1 TiB or more gives "--".
        return when {
            this < 1048576f -> df.format(this / 1024f) + " KB"
            this < 1073741824f -> df.format(this / 1048576f) + " MB"
            this < 1099511627776f -> df.format(this / 1073741824f) + " GB"
            else -> "--"
        }
    }

    @SuppressLint("DefaultLocale")
    fun Long?.formatDuration(): String {
        if (this == null) return "--"
        if (this < 0) return "00:00:00"
        // For example, 3,725,000 ms gives hour 1, min 2 and sec 5, which prints "1:02:05".
        val hour = (this / 3600000) % 24
        val min = (this / 60000) % 60
        val sec = (this / 1000) % 60
        return String.format("%d:%02d:%02d", hour, min, sec)
    }
}
