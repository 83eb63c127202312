package com.brarazo.mediapicker.core.listeners

import android.view.MenuItem
import androidx.lifecycle.LiveData
import com.brarazo.mediapicker.domain.constants.LayoutMode
import com.brarazo.mediapicker.domain.constants.MediaType
import com.brarazo.mediapicker.domain.constants.SortMode
import com.brarazo.mediapicker.domain.constants.SortOrder
import com.brarazo.mediapicker.domain.model.FilterOption

/**
 * Host of a MediaListFragment: it answers how the list looks and keeps the selection, and the
 * list reports taps to it.
 */
interface MediaPickerListener {

    /** A tap on an item that is not selected, or on any item outside selection mode. */
    fun onItemClick(item: FilterOption)

    /** Returns true when the long press was consumed. */
    fun onItemLongClick(item: FilterOption): Boolean

    /** A tap on a selected item in selection mode. */
    fun onItemUnselected(item: FilterOption)

    fun onItemsSelected(items: List<FilterOption>)

    /** Selected items that are gone from the list after a reload. */
    fun onItemsUnselected(items: List<FilterOption>)

    /** An entry of the item menu (action_play, action_share, action_delete); true when handled. */
    fun onItemMenuClick(item: FilterOption, menuItem: MenuItem): Boolean

    /** The list is closed for good (its activity finishes). */
    fun onPickerClosed()

    /** Whether the host offers deleting; the list itself deletes nothing and shows the item menu as is. */
    fun isDeleteEnabled(): Boolean

    fun isMultiSelectEnabled(): Boolean

    fun isItemMenuEnabled(): Boolean

    fun isInSelectionMode(): Boolean

    fun getLayoutMode(): LayoutMode

    fun getSortOrder(): SortOrder

    fun getSortMode(): SortMode

    /** Null lists audio and video together. */
    fun getMediaType(): MediaType?

    fun getSelectedItems(): LiveData<List<FilterOption>>
}
