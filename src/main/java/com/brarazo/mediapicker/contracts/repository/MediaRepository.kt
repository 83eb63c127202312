/*
 * Declares five synchronous queries, each returning a FetchResult. Three take a list of MediaQuery
 * and give FilterOption lists of images, audios or videos. The other two take one MediaQuery and
 * give a single AudioItem or VideoItem.
 */
package com.brarazo.mediapicker.contracts.repository

import com.brarazo.mediapicker.domain.model.AudioItem
import com.brarazo.mediapicker.domain.model.FilterOption
import com.brarazo.mediapicker.domain.model.MediaQuery
import com.brarazo.mediapicker.domain.model.VideoItem
import com.brarazo.mediapicker.domain.result.FetchResult

/**
 * Media store access: lists by folder queries, and single items by folder and file name.
 */
interface MediaRepository {
    fun getImages(outputFilterOptionList: List<MediaQuery>): FetchResult<List<FilterOption>>
    fun getAudios(outputFilterOptionList: List<MediaQuery>): FetchResult<List<FilterOption>>
    fun getVideos(outputFilterOptionList: List<MediaQuery>): FetchResult<List<FilterOption>>
    fun getAudioDetails(params: MediaQuery): FetchResult<AudioItem>
    fun getVideoDetails(params: MediaQuery): FetchResult<VideoItem>
}
