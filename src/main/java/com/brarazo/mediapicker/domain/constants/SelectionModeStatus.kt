package com.brarazo.mediapicker.domain.constants

/**
 * Posted on the EventBus when the host enters or leaves selection mode, so lists redraw their
 * selection marks.
 */
enum class SelectionModeStatus {
    IN_SELECTION_MODE, NOT_SELECTION_MODE
}
