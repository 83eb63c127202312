package com.brarazo.mediapicker.domain.usecase.media

import com.brarazo.mediapicker.contracts.repository.MediaRepository
import com.brarazo.mediapicker.domain.model.MediaQuery
import com.brarazo.mediapicker.domain.model.VideoItem
import com.brarazo.mediapicker.domain.result.FetchResult

/**
 * Looks up one output item by folder and file name. The lookup runs on the media store's files
 * table, so it finds any file type and reads it as a video row.
 */
class FetchMediaUseCase(private val repository: MediaRepository) {
    fun execute(query: MediaQuery): FetchResult<VideoItem> = repository.getVideoDetails(query)
}
