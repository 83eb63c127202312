package com.brarazo.mediapicker.domain.result

/**
 * Outcome of a media store fetch: FetchSuccess with the data, or Error with the cause.
 */
sealed class FetchResult<out T> {

    class FetchSuccess<out T>(val data: T) : FetchResult<T>()

    class Error<out T>(val exception: Throwable, val message: String? = null) : FetchResult<T>() {
        val error: Throwable
            get() = exception
    }
}
