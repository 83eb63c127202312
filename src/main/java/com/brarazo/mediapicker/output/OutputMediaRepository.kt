/*
 * Reads audio, image and video entries from the device's MediaStore through the ContentResolver
 * and turns each cursor row into an AudioItem, ImageItem or VideoItem. List requests pass through
 * three layers: a public get method catches exceptions, a Result method checks
 * READ_EXTERNAL_STORAGE, and a ByFolder method builds a REGEXP selection from the queries, picks a
 * sort clause and parses the cursor. The selection templates are built once, at construction, from
 * format lists in the app's resources and from a path column that depends on the Android version.
 * Detail lookups match one file by folder and name and, on failure, retry with "Downloads"
 * rewritten to "Download".
 */
package com.brarazo.mediapicker.output

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import androidx.core.content.ContextCompat
import com.brarazo.mediapicker.domain.constants.SortMode
import com.brarazo.mediapicker.domain.constants.SortOrder
import com.brarazo.mediapicker.contracts.repository.MediaRepository
import com.brarazo.mediapicker.core.SortSettings
import com.brarazo.mediapicker.domain.result.FetchResult
import com.brarazo.mediapicker.domain.model.AudioItem
import com.brarazo.mediapicker.domain.model.FilterOption
import com.brarazo.mediapicker.domain.model.ImageItem
import com.brarazo.mediapicker.domain.model.MediaQuery
import com.brarazo.mediapicker.domain.model.VideoItem
import com.brarazo.mediapicker.n.getIntOrNull
import com.brarazo.mediapicker.n.getLongOrNull
import com.brarazo.mediapicker.n.getStringOrNull
import java.util.Locale
import java.util.regex.Pattern

/**
 * Uses the Context only to read resource arrays, query the ContentResolver and check the storage
 * permission; every other field is fixed at construction.
 */
class OutputMediaRepository(
    private val context: Context,

    ) : MediaRepository {
    /**
     * Read once per instance; it chooses the path column and also how extractPath and readVideo
     * handle each row.
     */
    private val isAndroidQOrAbove = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    private val displayNameColumn = MediaStore.MediaColumns.DISPLAY_NAME
    /**
     * From Android Q on, RELATIVE_PATH holds a folder path relative to the volume, such as
     * "Download/"; below Q, DATA holds the full file path. The folder part of the selection regex
     * must therefore match both shapes.
     */
    private val pathColumn =
        if (isAndroidQOrAbove) MediaStore.MediaColumns.RELATIVE_PATH else MediaStore.MediaColumns.DATA

    /**
     * Each format list becomes one alternation: entries mp3 and wav give "mp3|wav". That
     * alternation is placed inside the name regex, so each entry is read as regex text.
     */
    private val audioFormats: String =
        context.resources.getStringArray(com.brarazo.mediapicker.FormatArrays.audio).joinToString("|")

    private val imageFormats: String =
        context.resources.getStringArray(com.brarazo.mediapicker.FormatArrays.image).joinToString("|")

    private val videoFormats: String =
        context.resources.getStringArray(com.brarazo.mediapicker.FormatArrays.video).joinToString("|")

    private val fileFormats: String =
        context.resources.getStringArray(com.brarazo.mediapicker.FormatArrays.file).joinToString("|")

    /**
     * Template with one %s for the folder pattern, filled in the ByFolder methods. The path must
     * contain the folder, then at most one slash, then a last segment with no slash. Folder
     * "Download" matches "Download/" and "/storage/emulated/0/Download/a.mp3" but not
     * "/Download/sub/a.mp3". The name must match some text, a dot and one of the audio formats.
     */
    private val audioSelection =
        "$pathColumn REGEXP '(?i).*%s[\\/]?[^\\/]*$' and ${MediaStore.MediaColumns.DISPLAY_NAME} REGEXP '(?i).+\\.(${audioFormats})'"
    /**
     * Same template as audioSelection, with the image formats in place of the audio ones.
     */
    private val imageSelection =
        "$pathColumn REGEXP '(?i).*%s[\\/]?[^\\/]*$' and ${MediaStore.MediaColumns.DISPLAY_NAME} REGEXP '(?i).+\\.(${imageFormats})'"
    private val videoSelection =
        "$pathColumn REGEXP '(?i).*%s[\\/]?[^\\/]*$' and ${MediaStore.MediaColumns.DISPLAY_NAME} REGEXP '(?i).+\\.(${videoFormats})'"
    private val fileSelection =
        "$pathColumn REGEXP '(?i).*%s[\\/]?[^\\/]*$' and ${MediaStore.MediaColumns.DISPLAY_NAME} REGEXP '(?i).+\\.(${fileFormats})'"

    /**
     * Builds one parenthesized selection per MediaQuery and joins them with OR, so a row that
     * matches any query is returned. Sort defaults come from SortSettings. Each query with a
     * non-null sortMode or sortOrder overrides them, so the last such query wins. An empty list
     * leaves the selection null, which queries every row of the audio table.
     */
    private fun getAllAudioByFolder(outputFilterOptionList: List<MediaQuery>): ArrayList<AudioItem> {
        return try {
            Log.d("OutputMediaRepository", "getAllAudioByFolder: filterSize=${outputFilterOptionList.size}")
            val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            var mode = SortSettings.sortMode
            var order = SortSettings.sortOrder
            var selection: String? = null
            for (mediaQuery in outputFilterOptionList) {
                // A null folderFilter matches any folder. Single quotes are doubled so the text
                // stays inside the SQL string literal. Pattern.quote then wraps it in \Q...\E so
                // characters such as '.' are taken literally: "Tom's" becomes "\QTom''s\E".
                val folder = mediaQuery.folderFilter?.let { Pattern.quote(it.replace("'", "''")) } ?: ".*"
                // Fills the template's single %s with the quoted folder.
                val contribution = "($audioSelection)".format(Locale.US, folder)
                // Two queries for folders A and B give "(...A...) OR (...B...)".
                selection = if (selection == null) contribution else "$selection OR $contribution"
                mediaQuery.sortMode?.let { mode = it }
                mediaQuery.sortOrder?.let { order = it }
            }

            // If neither SortSettings nor any query supplies a mode and order, !! throws, and the
            // catch below rethrows it to the caller.
            val cursor = context.contentResolver.query(uri, null, selection, null, sortClause(mode!!, order!!))
            Log.d("OutputMediaRepository", "getAllAudioByFolder: selection=$selection cnt=${cursor?.count}")
            // A null cursor yields an empty list. use closes the cursor after parsing, even when
            // parsing throws.
            cursor?.use { parseAudioCursor(it) } ?: ArrayList()
        } catch (e: Exception) {
            Log.d("OutputMediaRepository", "getAllAudioByFolder:ex $e")
            throw e
        }
    }

    /**
     * Same steps as getAllAudioByFolder against the images table. Here any exception, including a
     * missing sort mode or order, is logged and turned into an empty list, so the Result wrapper
     * then reports success.
     */
    private fun getAllImageByFolder(outputFilterOptionList: List<MediaQuery>): ArrayList<ImageItem> {
        return try {
            Log.d("OutputMediaRepository", "getAllImageByFolder: filterSize=${outputFilterOptionList.size}")
            val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            var mode = SortSettings.sortMode
            var order = SortSettings.sortOrder
            var selection: String? = null
            for (mediaQuery in outputFilterOptionList) {
                val folder = mediaQuery.folderFilter?.let     { Pattern.quote(it.replace("'", "''"))}
                    ?: ".*"
                val contribution = "($imageSelection)".format(Locale.US, folder)
                selection = if (selection == null) contribution else "$selection OR $contribution"
                mediaQuery.sortMode?.let { mode = it }
                mediaQuery.sortOrder?.let { order = it }
            }

            val cursor = context.contentResolver.query(uri, null, selection, null, sortClause(mode!!, order!!))
            Log.d("OutputMediaRepository", "getAllImageByFolder: selection=$selection cnt=${cursor?.count}")
            cursor?.use { parseImageCursor(it) } ?: ArrayList()
        } catch (e: Exception) {
            Log.d("OutputMediaRepository", "getAllImageByFolder:ex $e")
            ArrayList()
        }
    }


    /**
     * Same steps against the files table. Exceptions are rethrown and end up as FetchResult.Error
     * in getVideos.
     */
    private fun getAllVideoByFolder(outputFilterOptionList: List<MediaQuery>): ArrayList<VideoItem> {
        return try {
            Log.d("OutputMediaRepository", "getAllVideoByFolder: filterSize=${outputFilterOptionList.size}")
            // The files table holds every media type, so only the display-name format filter
            // narrows the rows.
            val uri = MediaStore.Files.getContentUri("external")
            var mode = SortSettings.sortMode
            var order = SortSettings.sortOrder
            var selection: String? = null
            for (mediaQuery in outputFilterOptionList) {
                val folder = mediaQuery.folderFilter?.let { Pattern.quote(it.replace("'", "''"))  }
                    ?: ".*"
                // Videos are looked up in the files table, matched against the file formats
                val contribution = "($fileSelection)".format(Locale.US, folder)
                selection = if (selection == null) contribution else "$selection OR $contribution"
                mediaQuery.sortMode?.let { mode = it }
                mediaQuery.sortOrder?.let { order = it }
            }

            val cursor = context.contentResolver.query(uri, null, selection, null, sortClause(mode!!, order!!))
            Log.d("OutputMediaRepository", "getAllVideoByFolder: selection=$selection cnt=${cursor?.count}")
            cursor?.use { parseVideoCursor(it) } ?: ArrayList()
        } catch (e: Exception) {
            Log.d("OutputMediaRepository", "getAllVideoByFolder:ex $e")
            throw e
        }
    }

    /**
     * Returns Error without querying when READ_EXTERNAL_STORAGE is not granted. Otherwise any
     * exception from the query escapes to getAudios.
     */
    private fun getAllAudioByFolderResult(
        outputFilterOptionList: List<MediaQuery>,
    ): FetchResult<List<AudioItem>> =
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_EXTERNAL_STORAGE,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            FetchResult.Error(IllegalStateException("Permission not granted"))
        } else {
            FetchResult.FetchSuccess(getAllAudioByFolder(outputFilterOptionList))
        }

    /**
     * Same permission gate as the audio variant. Since getAllImageByFolder swallows its
     * exceptions, a granted permission always yields FetchSuccess here.
     */
    private fun getAllImageByFolderResult(
        outputFilterOptionList: List<MediaQuery>,
    ): FetchResult<List<ImageItem>> =
        if (ContextCompat.checkSelfPermission(  
                context,
                Manifest.permission.READ_EXTERNAL_STORAGE,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            FetchResult.Error(IllegalStateException("Permission not granted"))
        } else {
            FetchResult.FetchSuccess(getAllImageByFolder(outputFilterOptionList))
        }

    /**
     * Same permission gate; query exceptions escape to getVideos.
     */
    private fun getAllVideoByFolderResult(
        outputFilterOptionList: List<MediaQuery>,
    ): FetchResult<List<VideoItem>> =
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_EXTERNAL_STORAGE,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            FetchResult.Error(IllegalStateException("Permission not granted"))
        } else {
            FetchResult.FetchSuccess(getAllVideoByFolder(outputFilterOptionList))
        }

    /**
     * Maps the mode to a MediaStore column and appends the direction with a leading space: BY_SIZE
     * with DESC gives "_size DESC". Both when expressions are exhaustive, so a new enum constant
     * stops compilation until it is mapped here.
     */
    private fun sortClause(mode: SortMode, order: SortOrder): String {
        val column = when (mode) {
            SortMode.BY_TITLE -> MediaStore.MediaColumns.TITLE
            SortMode.BY_DATE_MODIFIED -> MediaStore.MediaColumns.DATE_MODIFIED
            SortMode.BY_SIZE -> MediaStore.MediaColumns.SIZE
        }
        val direction = when (order) {
            SortOrder.ASC -> " ASC"
            SortOrder.DESC -> " DESC"
        }
        return "$column$direction"
    }

    /**
     * Reads from the cursor's current position to the end. A fresh query cursor starts before the
     * first row, so every row is read.
     */
    private fun parseAudioCursor(cursor: Cursor): ArrayList<AudioItem> {
        Log.d("OutputMediaRepository", "parseAudioCursor: ")
        val items = ArrayList<AudioItem>()
        while (cursor.moveToNext()) items.add(cursor.readAudio())

        return items
    }

    private fun parseImageCursor(cursor: Cursor): ArrayList<ImageItem> {
        Log.d("OutputMediaRepository", "parseImageCursor: ")
        val items = ArrayList<ImageItem>()
        while (cursor.moveToNext()) items.add(cursor.readImage())

        return items
    }

    private fun parseVideoCursor(cursor: Cursor): ArrayList<VideoItem> {
        Log.d("OutputMediaRepository", "parseVideoCursor: ")
        val items = ArrayList<VideoItem>()
        while (cursor.moveToNext()) items.add(cursor.readVideo())

        return items
    }

    /**
     * Returns the row's folder: on Q and above, the RELATIVE_PATH value as stored; below Q, DATA
     * cut after its last '/'. A path with no '/' gives lastIndexOf -1, so substring(0, 0) yields
     * an empty string. Any exception while reading the column gives null.
     */
    private fun Cursor.extractPath(): String? {
        val path = try {
            getStringOrNull(pathColumn)
        } catch (e: Exception) {
            return null
        }

        return if (isAndroidQOrAbove) path
        else path?.substring(
            0,
            path.lastIndexOf("/") + 1
        ) // e.g.: "/storage/emulated/0/Download/File.pdf" -> "/storage/emulated/0/Download/"
    }

    /**
     * Missing values fall back to defaults: name "undefined.undefined", size and duration 0. A
     * null id produces a uri ending in /0. The uri is the audio table's content uri plus the row
     * id.
     */
    private fun Cursor.readAudio(): AudioItem {
        val id = getIntOrNull(MediaStore.Audio.Media._ID)
        val name = getStringOrNull(MediaStore.Audio.Media.DISPLAY_NAME) ?: "undefined.undefined"
        val size: Long = getLongOrNull(MediaStore.Audio.Media.SIZE) ?: 0
        val duration: Long = getLongOrNull(MediaStore.Audio.Media.DURATION) ?: 0
        val path = extractPath()
        val uri =
            ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id?.toLong() ?: 0).toString()

        return AudioItem(name, uri, size, path, duration)
    }


    /**
     * Width and height are kept as strings, with "-1" when the value is null.
     */
    private fun Cursor.readImage(): ImageItem {
        val id = getIntOrNull(MediaStore.Images.Media._ID)
        val name = getStringOrNull(MediaStore.Images.Media.DISPLAY_NAME) ?: "undefined.undefined"
        val width = getStringOrNull(
            MediaStore.Images.Media.WIDTH
        ) ?: "-1"
        val height = getStringOrNull(
            MediaStore.Images.Media.HEIGHT
        ) ?: "-1"
        val size: Long = getLongOrNull(MediaStore.Images.Media.SIZE) ?: 0
        val path = extractPath()

        val uri =
            ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id?.toLong() ?: 0).toString()

        return ImageItem(name, uri, size, path, width, height)
    }

    private fun Cursor.readVideo(): VideoItem {
        val id = getIntOrNull(MediaStore.Video.Media._ID)
        val name = getStringOrNull(MediaStore.Video.Media.DISPLAY_NAME) ?: "undefined.undefined"
        val width = getStringOrNull(MediaStore.Video.Media.WIDTH) ?: "-1"
        val height = getStringOrNull(MediaStore.Video.Media.HEIGHT) ?: "-1"
        val size: Long = getLongOrNull(MediaStore.Video.Media.SIZE) ?: 0
        val duration: Long = getLongOrNull(MediaStore.Video.Media.DURATION) ?: 0
        val path = extractPath()

        val uri =
            when {
                // On Q and above, names ending in .vob in any letter case get a files-table uri.
                // All other rows get a video-table uri with the same id.
                isAndroidQOrAbove && name.endsWith(".vob", true) ->
                    ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id?.toLong() ?: 0).toString()
                else ->
                    ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id?.toLong() ?: 0).toString()
            }

        return VideoItem(name, uri, size, path, width, height, duration)
    }

    /**
     * The cast only changes the generic type, which is erased at runtime, so the cast itself does
     * not throw. Exceptions that escape the fetch are wrapped in Error with the message "Exception
     * ".
     */
    override fun getImages(outputFilterOptionList: List<MediaQuery>): FetchResult<List<FilterOption>> {
        return try {
            getAllImageByFolderResult(outputFilterOptionList) as FetchResult<List<FilterOption>>
        } catch (e: Exception) {
            FetchResult.Error(e, "Exception ")
        }
    }

    /**
     * Audio query failures are rethrown by getAllAudioByFolder and reach this catch, unlike image
     * failures, which arrive as an empty success.
     */
    override fun getAudios(outputFilterOptionList: List<MediaQuery>):FetchResult<List<FilterOption>> {
        return try {
            getAllAudioByFolderResult(outputFilterOptionList) as FetchResult<List<FilterOption>>
        } catch (e: Exception) {
            FetchResult.Error(e, "Exception ")
        }
    }

    override fun getVideos(outputFilterOptionList: List<MediaQuery>): FetchResult<List<FilterOption>> {
        return try {
            getAllVideoByFolderResult(outputFilterOptionList) as FetchResult<List<FilterOption>>
        } catch (e: Exception) {
            FetchResult.Error(e, "Exception ")
        }
    }

    /**
     * Finds one audio row whose path matches the folder pattern and whose display name matches
     * fileFilter case-insensitively as literal text. A null fileFilter returns Error at once,
     * before the catch and its retry. Any other failure, including no match, goes to the catch.
     */
    override fun getAudioDetails(params: MediaQuery): FetchResult<AudioItem>  {
        try {
            val fileFilter = params.fileFilter ?: return FetchResult.Error(
                IllegalArgumentException("please provide file name")
            )
            val folder = params.folderFilter?.let { Pattern.quote(it.replace("'", "''"))  } ?: ".*"
            // The file name gets the same quote doubling and \Q...\E quoting as the folder, so the
            // dot in "a.mp3" is matched literally.
            val name = Pattern.quote(fileFilter.replace("'", "''"))

            val selection = "$pathColumn REGEXP '(?i).*$folder[\\/]?[^\\/]*$' and " +
                    "$displayNameColumn REGEXP '(?i)$name'"

            Log.d("OutputMediaRepository", "getAudioDetails: $selection")

            // Matches are sorted newest first, so the row read is the most recently modified
            // match. A null cursor or no matching row throws so that the catch below handles it.
            return context.contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null,
                selection, null,
                "${MediaStore.MediaColumns.DATE_MODIFIED} DESC"
            )?.use<Cursor, FetchResult.FetchSuccess<AudioItem>> {
                if (!it.moveToFirst()) throw IllegalArgumentException("This uri data is not available at mediaStore")
                FetchResult.FetchSuccess(it.readAudio())
            }
                ?: throw IllegalArgumentException("This uri data is not available at mediaStore")
        } catch (e: Exception) {
            val folder = params.folderFilter
            // Retry with the singular folder name
            if (folder != null && folder.contains("Downloads")) {
                // The rewrite is stored on the caller's params object, so the caller sees the
                // changed filter afterwards. Each rewrite shortens the string: "Music/Downloads/"
                // becomes "Music/Download/". The recursion therefore ends once no "Downloads" is
                // left.
                params.folderFilter = folder.replace("Downloads", "Download")
                return getAudioDetails(params)
            }
            return FetchResult.Error(e)
        }
    }

    /**
     * Same lookup as getAudioDetails, but over the files table unless params.uri is set.
     * fileFilter is checked first, so a null fileFilter returns Error even when a uri is given.
     */
    override fun getVideoDetails(params: MediaQuery):FetchResult<VideoItem> {
        try {
            val fileFilter = params.fileFilter ?: return FetchResult.Error(
                IllegalArgumentException("please provide file name")
            )
            val folder = params.folderFilter?.let { Pattern.quote(it.replace("'", "''"))  } ?: ".*"
            val name = Pattern.quote(fileFilter.replace("'", "''"))

            var selection: String? = "$pathColumn REGEXP '(?i).*$folder[\\/]?[^\\/]*$' and " +
                    "$displayNameColumn REGEXP '(?i)$name'"

            // A given uri is queried directly, without a selection
            val uri = if (params.uri != null) {
                selection = null
                // Whether the resolver throws on this uri or returns a null cursor, the failure
                // ends in the catch below.
                Uri.parse(params.uri)
            } else {
                MediaStore.Files.getContentUri("external")
            }

            Log.d("OutputMediaRepository", "getVideoDetails: $selection | $uri")

            return context.contentResolver.query(
                uri,
                null,
                selection, null,
                "${MediaStore.MediaColumns.DATE_MODIFIED} DESC"
            )?.use {
                if (!it.moveToFirst()) throw IllegalArgumentException("This uri data is not available at mediaStore")
                FetchResult.FetchSuccess(it.readVideo())
            }
                ?: throw IllegalArgumentException("This uri data is not available at mediaStore")
        } catch (e: Exception) {
            val folder = params.folderFilter
            // Retry with the singular folder name
            if (folder != null && folder.contains("Downloads")) {
                params.folderFilter = folder.replace("Downloads", "Download")
                return getVideoDetails(params)
            }
            // Reached when the folder has no "Downloads" left to rewrite; the last exception is
            // returned as the error.
            return FetchResult.Error(e)
        }
    }
}
