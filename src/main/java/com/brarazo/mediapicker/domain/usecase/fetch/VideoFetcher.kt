package com.brarazo.mediapicker.domain.usecase.fetch

import com.brarazo.mediapicker.contracts.repository.MediaRepository
import com.brarazo.mediapicker.domain.model.MediaQuery
import com.brarazo.mediapicker.domain.model.VideoItem
import com.brarazo.mediapicker.domain.result.FetchResult

/**
 * Looks up one video item by folder and file name, or by its uri.
 */
class VideoFetcher(private val repository: MediaRepository) {
    fun fetch(query: MediaQuery): FetchResult<VideoItem> = repository.getVideoDetails(query)
}
