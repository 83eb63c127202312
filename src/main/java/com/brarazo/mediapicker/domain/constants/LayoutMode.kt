package com.brarazo.mediapicker.domain.constants

/**
 * LIST shows one row per item, GRID shows thumbnails in columns.
 */
enum class LayoutMode {
    LIST, GRID
}
