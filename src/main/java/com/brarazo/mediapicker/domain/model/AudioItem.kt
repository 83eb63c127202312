package com.brarazo.mediapicker.domain.model

/**
 * An audio row. duration is in milliseconds, dateAdded in seconds since the epoch (0 when unknown).
 */
class AudioItem(
    name: String,
    uriString: String,
    size: Long,
    folderPath: String?,
    val duration: Long,
    val dateAdded: Long,
    mimeType: String?,
) : FilterOption(name, uriString, size, mimeType, folderPath) {

    /**
     * The fourth argument is stored as the folder.
     */
    constructor(name: String, uriString: String, size: Long, folderPath: String?, duration: Long) :
            this(name, uriString, size, folderPath, duration, 0L, null)

    constructor(name: String, uriString: String, size: Long, duration: Long, dateAdded: Long) :
            this(name, uriString, size, null, duration, dateAdded, null)
}
