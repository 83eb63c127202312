package com.brarazo.mediapicker.domain.usecase.media

import android.net.Uri
import com.brarazo.mediapicker.domain.model.AudioItem
import com.brarazo.mediapicker.domain.result.FetchResult
import com.brarazo.mediapicker.output.FileSource

/**
 * Reads an audio item (name, size, MIME type, duration) from a content or file uri.
 */
class MediaInfoFetcher(private val source: FileSource) {
    fun fetch(uri: Uri): FetchResult<AudioItem> = source.getAudioInfo(uri)
}
