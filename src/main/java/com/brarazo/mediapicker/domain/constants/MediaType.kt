package com.brarazo.mediapicker.domain.constants

/**
 * Which media a list shows. A null MediaType means audio and video together.
 */
enum class MediaType {
    AUDIO, VIDEO
}
