package com.brarazo.mediapicker.domain.model

/**
 * A video row. width and height are strings as read from the media store, "-1" when unknown.
 * duration is in milliseconds, dateAdded in seconds since the epoch (0 when unknown).
 */
class VideoItem(
    name: String,
    uriString: String,
    size: Long,
    folderPath: String?,
    val width: String,
    val height: String,
    val duration: Long,
    val dateAdded: Long,
    mimeType: String?,
) : FilterOption(name, uriString, size, mimeType, folderPath) {

    constructor(
        name: String, uriString: String, size: Long, folderPath: String?,
        width: String, height: String, duration: Long,
    ) : this(name, uriString, size, folderPath, width, height, duration, 0L, null)

    constructor(
        name: String, uriString: String, size: Long, duration: Long,
        width: String, height: String, dateAdded: Long,
    ) : this(name, uriString, size, null, width, height, duration, dateAdded, null)
}
