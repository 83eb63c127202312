/*
 * Static store of storage paths, preference keys and mutable app-wide flags, all resolved when the
 * class first loads. The public media directories come from Environment. Each converter folder is
 * a relative path starting with a slash, which FileHelper appends to musicDir, moviesDir or
 * downloadsDir. The JSON tracker paths are built on cacheDir, which derives from
 * externalStorageRoot. The task counters are read through getters that clamp negative values to
 * zero.
 */
package app.dialogutils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.draranor.audio_video_manager._enum.FileFormat;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class AppConstants {
    /**
     * Resolved once at class load; each is an absolute path under the shared external storage
     * public directories.
     */
    public static final String musicDir = Environment
            .getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    public static final String moviesDir = Environment
            .getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();
    public static final String downloadsDir = Environment
            .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    /**
     * Relative sub-paths that start and end with a slash, e.g. "/Video_Converter/VideoConverter/"
     * on Android, so a caller can join musicDir + dir + name + extension with no extra separator.
     */
    public static final String videoConverterDir = "/Video_Converter" + File.separator + "VideoConverter/";
    public static final String audioConverterDir = "/Video_Converter" + File.separator + "AudioConverter/";
    public static final String audioCutterDir = "/Video_Converter" + File.separator + "AudioCutter/";
    public static final String videoCutterDir = "/Video_Converter" + File.separator + "VideoCutter/";
    public static final String audioTrimmerDir = "/Video_Converter" + File.separator + "AudioTrimmer/";
    public static final String videoToAudioDir = "/Video_Converter" + File.separator + "VideoToAudio/";
    public static final String mergedAudioDir = "/Video_Converter" + File.separator + "MergedAudio/";
    public static final String mergedVideoDir = "/Video_Converter" + File.separator + "MergedVideo/";
    /**
     * Not final, but rootUri, tempDir, cacheDir and the paths below copy its value during class
     * initialisation, so reassigning it later leaves them on the old root.
     */
    public static String externalStorageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * A file Uri of the storage root; FileHelper compares its string with persisted URI
     * permissions and opens it as a DocumentFile tree.
     */
    public static Uri rootUri = Uri.fromFile(new File(externalStorageRoot));
    public static String tempDir = externalStorageRoot + File.separator
            + "temp/";
    public static String cacheDir = externalStorageRoot + File.separator
            + "cache/";
    /**
     * Nested under cacheDir, giving <root>/cache/temp/.
     */
    public static String tempCacheDir = cacheDir + "temp/";
    public static String mergeProcessJsonPath = cacheDir + "merge_process.json";
    /**
     * Built from the File returned by Environment, whose string form is its path;
     * FileHelper.createMediaDirectories creates it.
     */
    public static final String hiddenDir = Environment.getExternalStorageDirectory() + "/Video_Converter" + File.separator + ".mo";
    /**
     * Both the name and the label hold the enum constant's name, "UNKNOWN".
     */
    public static final String unknownFormatName = FileFormat.UNKNOWN.name();
    public static final String unknownFormatLabel = FileFormat.UNKNOWN.name();
    /**
     * 168 hours works out to 604,800,000 milliseconds.
     */
    public static final long trialPeriodMillis = TimeUnit.HOURS.toMillis(168); // 7 days
    public static boolean isFirstLaunch = false;

    public static String subscriptionStatusKey = "subscription_status";
    public static String adFreeStatusKey = "ad_free_status";
    public static String lifetimeStatusKey = "lifetime_status";
    public static String lifetimeAdFreeStatusKey = "lifetime_status_ad_free";
    public static String trialStatusKey = "trial_status";
    public static long progressIntervalMillis = 1000L;
    public static long progressThrottleMillis = 250;
    public static int lastErrorCode = 0;
    public static int maxVideoHeight = 1080;
    public static boolean isTrialActive = false;
    public static boolean isProcessing = false;
    public static boolean isPremiumUser = false;
    public static boolean isAdsEnabled = false;
    public static boolean isLifetimeUser = false;
    public static long lastScanTime = -1;
    public static long lastCheckTime = -1;
    public static boolean isCancelled = false;
    public static boolean isStopped = false;
    public static boolean isPaused = false;
    public static boolean isRunning = false;
    public static boolean isCompleted = false;
    public static boolean isEnabledByDefault = true;
    /**
     * setActiveTaskCount and setPendingTaskCount store the raw value, so after setting -2 the
     * field stays -2 while its getter returns 0.
     */
    private static int activeTaskCount = 0;
    private static int pendingTaskCount = 0;
    private static int visibleTaskCount = 0;

    public static int getActiveTaskCount() {
        return Math.max(0, activeTaskCount);
    }

    public static void setActiveTaskCount(int activeTaskCount) {
        AppConstants.activeTaskCount = activeTaskCount;
    }

    public static int getPendingTaskCount() {
        return Math.max(0, pendingTaskCount);
    }

    public static void setPendingTaskCount(int pendingTaskCount) {
        AppConstants.pendingTaskCount = pendingTaskCount;
    }

    public static int getVisibleTaskCount() {
        return Math.max(0, visibleTaskCount);
    }

    /**
     * Unlike the other setters, this one clamps before storing. When cacheToPrefs is true it also
     * writes the clamped count through AppPrefs, and a null context just skips that write.
     */
    public static void setVisibleTaskCount(int visibleTaskCount, boolean cacheToPrefs, Context context) {
        AppConstants.visibleTaskCount = Math.max(0, visibleTaskCount);
        if (cacheToPrefs && context != null) {
            AppPrefs.setRewardProcessCount(context, getVisibleTaskCount());
        }
    }

    /**
     * JSON file paths under cacheDir, fixed from the root at class load like the directories
     * above.
     */
    public static String processingInfoTrackerPath = cacheDir + "processingInfoTracker.json";
    public static String mediaInfoPath = cacheDir + "media_info.json";
    public static String batchProcessorPath = cacheDir + "batch_processor.json";
    /**
     * Both hold the same value: the storage root followed by a separator.
     */
    public static String rootPathWithSeparator = externalStorageRoot + File.separator;
    public static String storageRootPathWithSeparator = externalStorageRoot + File.separator;
    public static String adsEnabledKey = "ads_enabled";
    public static String introShownKey = "intro_shown";
    public static String tutorialShownKey = "tutorial_shown";
    public static String guideShownKey = "guide_shown";
    public static final long DELAY_MILLIS = 2000L;
    public static boolean debugMode = false;
    public static boolean isAppInBackground = false;
    public static boolean isProcessed = false;
    public static boolean isSingleProcess = false;
    public static boolean isMergeProcessing = false;
    public static boolean newConversion = false;
    public static boolean mergeRewardGranted = false;
    public static boolean rewardedAdWatched = false;
    public static boolean premiumOverride = false;
    /**
     * Prefixes for output paths built relative to a public directory (no persisted SAF access);
     * VOB goes to Downloads on Android R and above, as in FileHelper.checkFileExists.
     */
    public static final String outputPrefix = moviesDir;
    public static final String vobOutputPrefix = downloadsDir;

    /**
     * No initializer, so each starts as null until assigned.
     */
    public static String valueQ;
    public static String valueR;
    public static String valueT;
    public static String valueU;
    public static String valueV;

}
