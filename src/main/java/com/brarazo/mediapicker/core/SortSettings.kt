package com.brarazo.mediapicker.core

import com.brarazo.mediapicker.domain.constants.SortMode
import com.brarazo.mediapicker.domain.constants.SortOrder

/**
 * Default order of media store lists, used when a MediaQuery sets none: newest first.
 */
object SortSettings {
    var sortMode: SortMode = SortMode.BY_DATE_MODIFIED
    var sortOrder: SortOrder = SortOrder.DESC
}
