package com.brarazo.mediapicker.domain.constants

/**
 * Media store sort column. Posting one on the EventBus makes every shown MediaListFragment reload
 * its list in that mode.
 */
enum class SortMode {
    BY_TITLE, BY_DATE_MODIFIED, BY_SIZE
}
