package app.dialogutils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draranor.audio_video_manager._enum.FileFormat;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Static file helpers; background work reports back through callbacks posted to the main looper.
 */
public class FileHelper {

    /**
     * Only the most recently started copy and save threads are tracked; starting a new one
     * replaces the reference.
     */
    private static Thread copyThread;
    private static Thread saveThread;


    /**
     * Public simple result callback for copy/save operations that run on a background thread.
     */
    public interface ResultCallback {
        /**
         * Called on the UI thread when the operation finishes.
         *
         * @param succeed true if operation succeeded
         * @param error   Throwable if failed, null on success
         */
        void onResult(boolean succeed, Throwable error);
    }

    public interface PathCallback {
        void onPathReady(boolean success, String path, Throwable error);
    }


    /**
     * Does nothing when no copy has been started or the last one has already finished.
     */
    public static void cancelCopy() {
        Thread thread = copyThread;
        if (thread != null && thread.isAlive()) {
            copyThread.interrupt();
        }
    }

    public static void cancelSave() {
        Thread thread = saveThread;
        if (thread != null && thread.isAlive()) {
            saveThread.interrupt();
        }
    }


    /**
     * Copies data from a content Uri to a file path (non-blocking).
     *
     * This method runs the copy loop on a background thread and invokes {@code callback}
     * on the main thread with the result.
     *
     * @param context   Calling context (used to access ContentResolver)
     * @param fileUri   Source content Uri
     * @param filePath  Destination file path
     * @param callback  {@link ResultCallback} invoked on main thread with success flag and optional error
     */

    public static void copyUriToFile(Context context, final Uri fileUri, final String filePath, final ResultCallback callback) {

        // Posting through this handler makes the callback run on the UI thread.
        final Handler mainHandler = new Handler(context.getMainLooper());

        // Cancel previous copy if running
        cancelCopy();

        copyThread = new Thread(new Runnable() {
            @Override
            public void run() {


                // Try-with-resources closes both streams on success and on failure alike.
                try (InputStream inputStream = context.getContentResolver().openInputStream(fileUri);
                     OutputStream outputStream = new FileOutputStream(filePath)) {


                    // Copies in 1024-byte chunks; read returns -1 at end of stream, which ends the
                    // loop.
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) > 0) {
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedIOException("Copy cancelled");
                        }
                        outputStream.write(buffer, 0, bytesRead);
                    }

                    // Success - switch to main and deliver result
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The callback is not null-checked here, so callers must pass one.
                            callback.onResult(true, null);
                        }
                    });

                } catch (final Exception e) {
                    // Failure - deliver error on main

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Any failure, including opening either stream, is reported as false
                            // with its exception.
                            callback.onResult(false, e);
                        }
                    });
                }
            }
        });
        copyThread.setName("CopyUriToFile"); // just to recognise easily
        copyThread.start();
    }

    /**
     * Always returns {@code true}, whatever the arguments are.
     *
     * @param success boolean flag
     * @param throwable ignored
     * @return always true
     */
    public static Boolean succeed(boolean success, String throwable){
        return true;
    }


    /**
     * Create app required media directories if not already exists
     */
    public static void createMediaDirectories() {
        // mkdirs leaves existing directories as they are; any exception is swallowed, so callers
        // cannot tell whether creation worked.
        try {
            File tempDir = new File(AppConstants.tempDir);
            tempDir.mkdirs();

            File cacheDir = new File(AppConstants.cacheDir);
            cacheDir.mkdirs();

            File tempCacheDir = new File(AppConstants.tempCacheDir);
            tempCacheDir.mkdirs();
            // The audio cutter copies the picked file in here.
            new File(AppConstants.hiddenDir).mkdirs();

        } catch (Exception ignored) {
        }
    }

    /**
     * Deletes a file from file system and ensures deletion from MediaStore
     *
     * @param ctx      application context
     * @param filePath absolute path of the file
     * @param isAudio  true if audio, false if video
     */
    public static void deleteFileAndEntry(Context ctx, String filePath, boolean isAudio) {
        // The file is removed before the MediaStore row, and any exception is printed and
        // swallowed.
        try {
            File file = new File(filePath);
            // step 1: delete from file system
            if (file.exists()) {
                // The delete result is ignored, so the MediaStore step runs even if this fails.
                file.delete();
            }
            // step 2: get MediaStore Uri
            Uri mediaStoreUri = AppHelper.getMediaUriForPath(ctx, filePath, isAudio);
            if (mediaStoreUri != null) {
                // step 3: delete from MediaStore
                ContentResolver contentResolver = ctx.getContentResolver();
                contentResolver.delete(mediaStoreUri, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes only direct entries of the temp directory whose absolute path contains a dot
     * anywhere, not just in the name; nothing is recursed into.
     */
    public static void clearTempFiles() {

        File tempDir = new File(AppConstants.tempDir);
        File[] files = tempDir.listFiles();
        // listFiles returns null when the directory is missing or unreadable.
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].getAbsolutePath().contains(".")) {
                    files[i].delete();
                }
            }
        }

    }

    /**
     * Returns persisted cache path based on SAF Uri
     *
     * @return persisted cache path
     */


    public static String getPersistedPath(Context context) {
        // Any exception yields null, the same as a failed check.
        try {
            DocumentFile documentFile = DocumentFile.fromTreeUri(context, AppConstants.rootUri);
            if (documentFile != null && documentFile.exists()) {
                return documentFile.getName();
            }
        } catch (Exception ex) {


        }
        return null;
    }


    /**
     * Generate an available filename for given file path
     *
     * @param context       application context
     * @param filePath      full file path
     * @param extension     file extension
     * @param processorType processor type
     * @param callback      the callback object
     */
    public static void findAvailableNameAsync(final Context context, final String filePath, final String extension, final ProcessorsFactory.ProcessorType processorType, final PathCallback callback) {

        // Results are delivered on the main thread through this handler.
        final Handler handler = new Handler(Looper.getMainLooper());

        Thread availableNameThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String availableName = null;
                    // With persisted access, names are checked against the document tree;
                    // otherwise against plain files in public directories.
                    if (hasPersistedUriAccess(context)) {
                        availableName = findAvailableName(context, filePath, extension);
                        if (availableName == null) {
                            throw new IllegalStateException("Could not resolve an available name");
                        }
                    } else {
                        availableName = buildAvailableFileName(filePath, extension, processorType);
                    }
                    // The callback is optional here; when null the result is dropped.
                    if (callback != null) {
                        final String name = availableName;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A null name from findAvailableName is reported as a failure
                                // above, so success always carries a name.
                                callback.onPathReady(true, name, null);
                            }
                        });
                    }
                } catch (final Exception e) {
                    if (callback != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onPathReady(false, null, e);
                            }
                        });
                    }
                }
            }
        });

        availableNameThread.setName("AvlblFileName");  // just to recognise easily
        // The body catches Exception, so this only sees Throwables outside it, such as Errors.
        availableNameThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {

                FirebaseCrashlytics.getInstance().log("Thread: " + t.getName());
                FirebaseCrashlytics.getInstance().recordException(e);

            }
        });
        availableNameThread.start();

    }


    /**
     * Generate available filename for given file path
     *
     * @param context   application context
     * @param filePath  full file path
     * @param extension file extension
     * @return available filename
     */
    public static String findAvailableName(Context context, String filePath, String extension) {

        String fileName = null;
        try {

            // get root document file using persisted uri
            DocumentFile documentFile = DocumentFile.fromTreeUri(context, AppConstants.rootUri);
            // Walks filePath one segment at a time; empty segments from a leading or doubled slash
            // are skipped.
            int slashIndex = filePath.indexOf('/');
            String tempPath = filePath;
            while (slashIndex != -1) {
                if (!tempPath.substring(0, slashIndex).isEmpty()) {
                    documentFile = documentFile.findFile(tempPath.substring(0, slashIndex));
                    if (documentFile == null) {
                        // When a directory segment is missing, the last path segment is returned
                        // unchanged.
                        fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
                        return fileName;
                    }
                }
                tempPath = tempPath.substring(slashIndex + 1);
                slashIndex = tempPath.indexOf('/');
            }
            // Suffixes start at _1, e.g. "clip" taken gives "clip_1", then "clip_2"; the result
            // never includes the extension.
            int version = 1;
            fileName = tempPath;
            // The extension is appended as given, so it must carry its own dot if one is wanted.
            while (documentFile.findFile(fileName + extension) != null) {
                fileName = tempPath + "_" + version;
                version++;
            }
            return fileName;
        } catch (Exception e) {
            // Any exception makes the whole lookup return null.
            return null;
        }
    }

    /**
     * Generate an available filename for an output file (non-SAF path).
     *
     * The function reads the base name from `filePath`, chooses a target directory
     * based on the processor type and extension, and increments `_n` until a
     * file with that name does not exist in the selected directory.
     *
     * @param filePath     base file path or name
     * @param extension    desired file extension
     * @param processorType processor enum to decide directory
     * @return available filename (base name)
     */

    public static String buildAvailableFileName(String filePath, String extension, ProcessorsFactory.ProcessorType processorType) {
        // The base name is the text after the last '/', or the whole string when there is none.
        String fileName;
        int lastIndex = -1;
        lastIndex = filePath.lastIndexOf("/");
        fileName = filePath.substring(lastIndex + 1);
        int goalDir;
        // Target directory: 1 is music, 2 is downloads (VOB on API 30 and up), 0 is movies; the
        // audio check wins when both apply.
        if (AppHelper.isAudioProcessor(processorType) && !extension.replace(".", "").equalsIgnoreCase(FileFormat.MP4.name())) {
            goalDir = 1;
        } else if (extension.replace(".", "").equalsIgnoreCase(FileFormat.VOB.name()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            goalDir = 2;
        } else {
            goalDir = 0;
        }
        // version is incremented before the first check, so the lowest candidate is _1; the loop
        // has no upper bound and ends at the first free name.
        int version = 0;
        StringBuilder pathBuilder = new StringBuilder();
        pathBuilder.append(fileName);
        pathBuilder.append("_");
        while (true) {
            version++;
            String tempFileName = pathBuilder.toString() + version;
            // buildOutputPath returns a path starting with the processor fragment, e.g. musicDir +
            // "/Video_Converter/AudioCutter/song_1.mp3".
            String tempPath = FileHelper.buildOutputPath(processorType,
                    tempFileName,
                    extension);
            if (goalDir == 1) {
                tempPath = AppConstants.musicDir + tempPath;
            } else if (goalDir == 2) {
                tempPath = AppConstants.downloadsDir + tempPath;
            } else {
                tempPath = AppConstants.moviesDir + tempPath;
            }
            File file = new File(tempPath);
            if (!file.exists()) {
                if (version == 0) {
                    return fileName;
                }
                // Returns the base name with its suffix but without the extension, e.g. "song_2"
                // when song_1 exists.
                return fileName + "_" + version;
            }

            pathBuilder = new StringBuilder();
            pathBuilder.append(fileName);
            pathBuilder.append("_");
        }
    }

    /**
     * Build the full output path for a processor and filename + extension.
     *
     * Ensures the target directory exists and returns directory + fileName + extension.
     *
     * @param processorType processor enum
     * @param fileName     base filename (without extension)
     * @param extension    file extension (e.g. ".mp4")
     * @return full output path
     */
    public static String buildOutputPath(ProcessorsFactory.ProcessorType processorType, String fileName, String extension) {
        // Unknown processor types fall back to an empty directory, so the result is just fileName
        // plus extension.
        String path;
        switch (processorType) {
            case AUDIO_MERGER:
                path = AppConstants.mergedAudioDir;
                break;
            case VIDEO_MERGER:
                path = AppConstants.mergedVideoDir;
                break;
            case TEMP:
                path = AppConstants.tempDir;
                break;
            case VIDEO_CONVERTER:
                path = AppConstants.videoConverterDir;
                break;
            case AUDIO_CONVERTER:
                path = AppConstants.audioConverterDir;
                // AUDIO_CONVERTER output with ".mp4" goes to the video converter directory; the
                // comparison includes the dot.
                if (extension.equalsIgnoreCase(".mp4"))
                    path = AppConstants.videoConverterDir;
                break;
            case AUDIO_CUTTER:
                path = AppConstants.audioCutterDir;
                break;
            case AUDIO_TRIMMER:
                path = AppConstants.audioTrimmerDir;
                break;
            case VIDEO_CUTTER:
                path = AppConstants.videoCutterDir;
                break;
            case VIDEO_TO_AUDIO:
                path = AppConstants.videoToAudioDir;
                break;
            default:
                path = "";
        }
        File outputDir = new File(path);
        // Creating the directory here is a side effect every caller triggers, including name
        // probing.
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }

        // Lowercasing with Locale.US keeps the extension the same on every device locale, e.g.
        // ".MP4" becomes ".mp4"; fileName keeps its case.
        String outputPath = path + fileName + extension.toLowerCase(Locale.US);
        return outputPath;
    }

    /**
     * Determine if the app has persisted SAF read and write access to the root
     * and the persisted path can be resolved.
     *
     * @param context Android context
     * @return true if persisted access exists and the persisted path is available
     */
    public static Boolean hasPersistedUriAccess(Context context) {
        // The first grant whose Uri string matches rootUri decides the result; it needs both read
        // and write.
        for (UriPermission p : context.getContentResolver().getPersistedUriPermissions()) {

            if (AppConstants.rootUri.toString().equals(p.getUri().toString()) && p.isReadPermission() && p.isWritePermission()) {
                String persistedPath = getPersistedPath(context);
                return persistedPath != null;
            }
        }
        // No matching grant means no persisted access.
        return false;

    }

    /**
     * The callback runs on the main thread exactly once per call on every branch, so it must not
     * be null.
     */
    public static void checkFileExists(final Context context, final String path, final boolean isAudio, final ExistsCallback callback) {

        final Handler handler = new Handler(Looper.getMainLooper());

        Thread fileExistsCheck = new Thread(new Runnable() {
            @Override
            public void run() {

                if (hasPersistedUriAccess(context)) {
                    try {
                        DocumentFile documentFile = DocumentFile.fromTreeUri(context, AppConstants.rootUri);

                        // The same segment walk as findAvailableName; a missing directory reports
                        // false.
                        int slashIndex = path.indexOf('/');
                        String tempPath = path;
                        while (slashIndex != -1) {
                            if (!tempPath.substring(0, slashIndex).isEmpty()) {
                                documentFile = documentFile.findFile(tempPath.substring(0, slashIndex));
                                if (documentFile == null) {

                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onExistsResult(false);
                                        }
                                    });
                                    return;
                                }
                            }

                            tempPath = tempPath.substring(slashIndex + 1);
                            slashIndex = tempPath.indexOf('/');
                        }

                        // After the walk, only the last segment is looked up in the final
                        // directory.
                        String fileName = path;
                        int lastIndexOf = path.lastIndexOf('/');
                        if (lastIndexOf != -1) {
                            fileName = path.substring(lastIndexOf + 1);
                        }
                        final DocumentFile targetFile = documentFile.findFile(fileName);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onExistsResult(targetFile != null);
                            }
                        });


                    } catch (final Exception ex) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onExistsResult(false);
                            }
                        });
                    }

                } else {
                    // Text after the last dot; with no dot the whole path is used.
                    String extension = path.substring(path.lastIndexOf(".") + 1);
                    final File file;
                    if (isAudio && !extension.equalsIgnoreCase(FileFormat.MP4.name())) {
                        file = new File(AppConstants.musicDir + path);
                    } else if (extension.equalsIgnoreCase(FileFormat.VOB.name()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        file = new File(AppConstants.downloadsDir + path);
                    } else {
                        // path is appended straight after a public directory path, so it must
                        // begin with a separator.
                        file = new File(AppConstants.moviesDir + path);
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onExistsResult(file.exists());
                        }
                    });

                }

            }
        });

        fileExistsCheck.setName("FileExistCheck");  // just to recognise easily
        fileExistsCheck.start();

    }

    public interface ExistsCallback {
        void onExistsResult(boolean isExists);
    }

    public interface CompletionCallback {
        void onComplete(boolean succeed, Throwable throwable);
    }

    /**
     * Save a temporary file into a SAF Document Uri (background thread).
     *
     * @param context  application context
     * @param tempFile source temporary file
     * @param fileUri  destination document Uri
     * @param callback ResultCallback invoked on main thread
     */
    public static void saveToDocument(Context context, final File tempFile, final Uri fileUri, final ResultCallback callback) {

        final Handler mainHandler = new Handler(context.getMainLooper());

        // Any running save is interrupted before saveThread is replaced.
        cancelSave();

        saveThread = new Thread(new Runnable() {
            @Override
            public void run() {


                // Same chunked copy as copyUriToFile, from a local file into the document Uri;
                // both streams close on every path.
                try (
                        InputStream inputStream = new FileInputStream(tempFile);
                        OutputStream outputStream = context.getContentResolver().openOutputStream(fileUri);

                ) {
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) > 0) {
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedIOException("Save cancelled");
                        }
                        outputStream.write(buffer, 0, bytesRead);
                    }

                    // Success - switch to main and deliver result
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(true, null);
                        }
                    });

                } catch (final Exception e) {
                    // Failure - deliver error on main

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(false, e);
                        }
                    });
                }
            }
        });
        saveThread.setName("SaveInDocument"); // just to recognise easily
        saveThread.start();
    }


}
