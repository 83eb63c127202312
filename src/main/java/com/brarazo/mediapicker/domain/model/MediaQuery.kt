package com.brarazo.mediapicker.domain.model

import com.brarazo.mediapicker.domain.constants.SortMode
import com.brarazo.mediapicker.domain.constants.SortOrder

/**
 * What to look up in the media store. A null folderFilter matches every folder. fileFilter is the
 * display name for single-item lookups. A null sortMode or sortOrder leaves the SortSettings
 * default in place.
 */
class MediaQuery(
    val uri: String? = null,
    var folderFilter: String? = null,
    val fileFilter: String? = null,
    val sortMode: SortMode? = null,
    val sortOrder: SortOrder? = null,
)
