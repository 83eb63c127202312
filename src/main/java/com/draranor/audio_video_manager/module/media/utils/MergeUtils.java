package com.draranor.audio_video_manager.module.media.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.PowerManager;

import java.io.File;
import java.util.Locale;

/**
 * Small helpers of the video merge screens and service.
 */
public class MergeUtils {

    private MergeUtils() {
    }

    /**
     * True when the app is still subject to battery optimisation (API 23+), so asking for the
     * exemption lets a merge keep running in the background.
     */
    public static boolean canRunInBackground(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && !powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * Makes a merged file that was written to a plain path visible to the media store.
     */
    public static void handleOutput(Context context, String path) {
        if (path == null || !new File(path).exists())
            return;
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
    }

    /**
     * Milliseconds as "hh:mm:ss".
     */
    public static String formatTime(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /**
     * Bytes in the largest unit that keeps the number at least 1, e.g. "12.34 MB".
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024)
            return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f %s", value, units[unit]);
    }
}
