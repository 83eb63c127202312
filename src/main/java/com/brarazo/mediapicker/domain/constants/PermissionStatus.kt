/*
 * Storage permission result; GRANTED makes the picker list media, DENIED shows a message.
 */
package com.brarazo.mediapicker.domain.constants

enum class PermissionStatus {
    GRANTED, DENIED
}
