package com.brarazo.mediapicker.domain.usecase.fetch

import android.net.Uri
import com.brarazo.mediapicker.domain.model.FilterOption
import com.brarazo.mediapicker.domain.result.FetchResult
import com.brarazo.mediapicker.output.FileSource

/**
 * Reads name, size and MIME type of any file behind a content or file uri.
 */
class UriFileFetcher(private val source: FileSource) {
    fun fetch(uri: Uri): FetchResult<FilterOption> = source.getFileInfo(uri)
}
