/*
 * Serializable value with one flag telling whether select-all should be shown.
 */
package com.brarazo.mediapicker.m.b

import java.io.Serializable

data class SelectAllShowEvent(
    val shouldShow: Boolean
) : Serializable
