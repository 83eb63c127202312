package com.brarazo.mediapicker.domain.usecase.media

import android.net.Uri
import com.brarazo.mediapicker.domain.model.VideoItem
import com.brarazo.mediapicker.domain.result.FetchResult
import com.brarazo.mediapicker.output.FileSource

/**
 * Reads a video item (name, size, MIME type, duration, width, height) from a content or file uri.
 */
class VideoInfoFetcher(private val source: FileSource) {
    fun fetch(uri: Uri): FetchResult<VideoItem> = source.getVideoInfo(uri)
}
