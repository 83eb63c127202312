package com.brarazo.mediapicker.domain.usecase.fetch

import com.brarazo.mediapicker.contracts.repository.MediaRepository
import com.brarazo.mediapicker.domain.model.AudioItem
import com.brarazo.mediapicker.domain.model.MediaQuery
import com.brarazo.mediapicker.domain.result.FetchResult

/**
 * Looks up one audio item by folder and file name.
 */
class AudioFetcher(private val repository: MediaRepository) {
    fun fetch(query: MediaQuery): FetchResult<AudioItem> = repository.getAudioDetails(query)
}
