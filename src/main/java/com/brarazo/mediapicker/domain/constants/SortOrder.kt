/*
 * Direction of the sort column, carried in MediaQuery beside SortMode.
 */
package com.brarazo.mediapicker.domain.constants

enum class SortOrder {
    ASC, DESC
}
