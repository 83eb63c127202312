package com.brarazo.mediapicker.domain.model

/**
 * One media row of the picker and of the outputs list. AudioItem, VideoItem and ImageItem extend
 * it. The name is also read as fileName and displayName, the uri string as uri and path, and the
 * folder as directory. folderPath is null when the folder is unknown, and otherwise ends with a
 * separator, so folderPath + fileName gives the full path.
 *
 * Two items are equal when they are of the same class and have the same uri string.
 */
open class FilterOption(
    val name: String,
    val uriString: String,
    val size: Long,
    val mimeType: String?,
    val folderPath: String?,
) {
    /**
     * Only set through the five-argument constructor. The picker itself keeps selections in its
     * listener's list, not here.
     */
    var isSelected: Boolean = false

    constructor(name: String, uriString: String, size: Long, mimeType: String?, isSelected: Boolean) :
            this(name, uriString, size, mimeType, null) {
        this.isSelected = isSelected
    }

    val fileName: String
        get() = name

    val displayName: String
        get() = name

    val uri: String
        get() = uriString

    val path: String
        get() = uriString

    val directory: String?
        get() = folderPath

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || other.javaClass != javaClass) return false
        return uriString == (other as FilterOption).uriString
    }

    override fun hashCode(): Int = uriString.hashCode()

    override fun toString(): String = "${javaClass.simpleName}(name=$name, uri=$uriString, size=$size)"
}
