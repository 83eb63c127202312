/*
 * Turns a picked uri into a FilterOption, AudioItem or VideoItem wrapped in a FetchResult. Each
 * public getter goes through read, which picks readFile or readContent by the uri scheme. For the
 * audio and video getters only, read then fills missing media fields from the file. Any exception
 * on that path becomes a FetchResult.Error instead of reaching the caller. Info carries the raw
 * values between these steps, with null meaning a value was not found yet.
 */
package com.brarazo.mediapicker.output

import android.content.ContentResolver
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import com.brarazo.mediapicker.domain.model.AudioItem
import com.brarazo.mediapicker.domain.model.FilterOption
import com.brarazo.mediapicker.domain.model.VideoItem
import com.brarazo.mediapicker.domain.result.FetchResult
import com.brarazo.mediapicker.n.getLongOrNull
import com.brarazo.mediapicker.n.getStringOrNull
import java.io.File

/**
 * Reads what the app needs about one picked file from its uri: a content uri is queried through
 * the ContentResolver (display name, size, MIME type, and duration, width, height, date added when
 * the provider has them), a file uri is read from the file. Duration, width and height that the
 * provider lacks, as with documents from the system picker, are read with MediaMetadataRetriever.
 * The returned items keep the uri given here.
 */
class FileSource(private val context: Context) {

    /**
     * A null duration, width or height marks a value still to be looked up; dateAdded is in
     * seconds, 0 when unknown.
     */
    private class Info(
        val name: String,
        val size: Long,
        val mimeType: String?,
        val duration: Long?,
        val width: String?,
        val height: String?,
        val dateAdded: Long,
    )

    /**
     * Passing false skips the MediaMetadataRetriever entirely. The cast makes the call pick the
     * constructor that takes the folder path, leaving it null.
     */
    fun getFileInfo(uri: Uri): FetchResult<FilterOption> = try {
        val info = read(uri, false)
        FetchResult.FetchSuccess(FilterOption(info.name, uri.toString(), info.size, info.mimeType, null as String?))
    } catch (e: Exception) {
        FetchResult.Error(e)
    }

    fun getAudioInfo(uri: Uri): FetchResult<AudioItem> = try {
        // A duration found nowhere becomes 0, and the folder is left null.
        val info = read(uri, true)
        FetchResult.FetchSuccess(
            AudioItem(info.name, uri.toString(), info.size, null, info.duration ?: 0L, info.dateAdded, info.mimeType)
        )
    } catch (e: Exception) {
        FetchResult.Error(e)
    }

    fun getVideoInfo(uri: Uri): FetchResult<VideoItem> = try {
        // Missing width or height becomes "-1", the unknown value VideoItem uses.
        val info = read(uri, true)
        FetchResult.FetchSuccess(
            VideoItem(
                info.name, uri.toString(), info.size, null, info.width ?: "-1", info.height ?: "-1",
                info.duration ?: 0L, info.dateAdded, info.mimeType
            )
        )
    } catch (e: Exception) {
        FetchResult.Error(e)
    }

    private fun read(uri: Uri, withMediaInfo: Boolean): Info {
        val info = if (uri.scheme == ContentResolver.SCHEME_FILE) readFile(uri) else readContent(uri)
        // The retriever is only opened when media info is asked for and at least one of the three
        // values is missing. For example, a provider giving duration 5000 with width "1920" and
        // height "1080" returns here.
        if (!withMediaInfo || (info.duration != null && info.width != null && info.height != null)) return info
        val retriever = MediaMetadataRetriever()
        return try {
            // This throws for uris the retriever cannot open; the catch then returns the info as
            // read, so the getters fill in their defaults.
            retriever.setDataSource(context, uri)
            Info(
                info.name, info.size, info.mimeType,
                info.duration ?: retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull(),
                info.width ?: retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH),
                info.height ?: retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT),
                info.dateAdded
            )
        } catch (e: Exception) {
            info
        } finally {
            // release runs whether or not extraction worked; runCatching keeps a failing release
            // from turning a good read into a FetchResult.Error.
            runCatching { retriever.release() }
        }
    }

    private fun readFile(uri: Uri): Info {
        // A file uri without a path, or one not naming an existing regular file, throws, and the
        // getters report that as an Error.
        val file = File(uri.path ?: throw IllegalArgumentException("No path in $uri"))
        if (!file.isFile) throw IllegalArgumentException("No such file: $file")
        // The extension is lowercased before the lookup, so "clip.MP4" is looked up as "mp4"; an
        // unknown extension leaves the MIME type null.
        val type = MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(file.extension.lowercase())
        // lastModified is in milliseconds; dividing by 1000 gives seconds like DATE_ADDED, e.g.
        // 1700000000123 becomes 1700000000.
        return Info(file.name, file.length(), type, null, null, null, file.lastModified() / 1000)
    }

    private fun readContent(uri: Uri): Info {
        // A null projection asks the provider for all of its columns; a null or empty cursor is
        // treated as unreadable.
        val cursor = context.contentResolver.query(uri, null, null, null, null)
            ?: throw IllegalArgumentException("This uri data is not available: $uri")
        return cursor.use {
            if (!it.moveToFirst()) throw IllegalArgumentException("This uri data is not available: $uri")
            // Without a display name, the last path segment is used as the name.
            val name = it.getStringOrNull(OpenableColumns.DISPLAY_NAME)
                ?: uri.lastPathSegment
                ?: throw IllegalArgumentException("No name for $uri")
            // Values the provider does not give stay null here, which is what makes read consult
            // the retriever.
            Info(
                name,
                it.getLongOrNull(OpenableColumns.SIZE) ?: 0L,
                context.contentResolver.getType(uri) ?: it.getStringOrNull(MediaStore.MediaColumns.MIME_TYPE),
                it.getLongOrNull(MediaStore.Video.VideoColumns.DURATION),
                it.getStringOrNull(MediaStore.MediaColumns.WIDTH),
                it.getStringOrNull(MediaStore.MediaColumns.HEIGHT),
                it.getLongOrNull(MediaStore.MediaColumns.DATE_ADDED) ?: 0L,
            )
        }
    }
}
