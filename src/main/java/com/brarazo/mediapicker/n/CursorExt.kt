/*
 * Cursor readers that return null when the value is SQL NULL or when the named column is missing.
 * runCatching turns the getColumnIndexOrThrow exception, or any other read failure, into null.
 */
package com.brarazo.mediapicker.n

import android.database.Cursor

fun Cursor.getIntOrNull(column: String): Int? = runCatching {
    this.getColumnIndexOrThrow(column).let { index ->
        if (!isNull(index)) getInt(index) else null
    }
}.getOrNull()

fun Cursor.getLongOrNull(column: String): Long? = runCatching {
    this.getColumnIndexOrThrow(column).let { index ->
        if (!isNull(index)) getLong(index) else null
    }
}.getOrNull()

fun Cursor.getStringOrNull(column: String): String? = runCatching {
    this.getColumnIndexOrThrow(column).let { index ->
        if (!isNull(index)) getString(index) else null
    }
}.getOrNull()
