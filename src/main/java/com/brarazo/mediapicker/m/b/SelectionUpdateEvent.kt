/*
 * Serializable selection counts. isAllSelected is true whenever both counts match, including zero
 * of zero.
 */
package com.brarazo.mediapicker.m.b

import java.io.Serializable

data class SelectionUpdateEvent(
    val total: Int,
    val selected: Int
) : Serializable {

    val isAllSelected: Boolean
        get() = total == selected
}
