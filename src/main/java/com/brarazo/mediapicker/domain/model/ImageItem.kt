package com.brarazo.mediapicker.domain.model

/**
 * An image row. width and height are strings, "-1" when unknown.
 */
class ImageItem(
    name: String,
    uriString: String,
    size: Long,
    folderPath: String?,
    val width: String,
    val height: String,
) : FilterOption(name, uriString, size, null, folderPath)
