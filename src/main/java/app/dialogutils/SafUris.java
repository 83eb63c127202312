/*
 * Turns document URIs into FFmpegKit SAF parameters for reading or writing. Each conversion tries
 * the FFmpegKit call up to twice and returns the first result that does not throw. After two
 * failures it reports the last exception to Crashlytics and returns the text failed_to_get_saf.
 * getWritableSafPath builds a URI for an output file and falls back to the plain path.
 */
package app.dialogutils;

import android.content.Context;
import android.net.Uri;

import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;

public class SafUris {
    public static String readSafParameter(Context context, Uri docUri) {
        Exception lastException = null;
        // A second attempt runs only if the first one throws.
        for (int i = 0; i < 2; i++) {
            try {
                return FFmpegKitConfig.getSafParameterForRead(context, docUri);
            } catch (Exception e) {
                lastException = e;
            }
        }
        FirebaseCrashlytics.getInstance().recordException(lastException);
        return "failed_to_get_saf";
    }

    public static String readSafParameterFromString(Context context, String uriString) {
        return readSafParameter(context, Uri.parse(uriString));
    }

    public static String writeSafParameter(Context context, Uri docUri) {
        Exception lastException = null;
        for (int i = 0; i < 2; i++) {
            try {
                return FFmpegKitConfig.getSafParameterForWrite(context, docUri);
            } catch (Exception e) {
                lastException = e;
            }
        }
        FirebaseCrashlytics.getInstance().recordException(lastException);
        return "failed_to_get_saf";
    }

    public static String getWritableSafPath(Context context, String outFilePath) {
        String s = "failed_to_get_saf";
        try {
            // An exception while building the File or its URI leaves s holding the failure text,
            // so the fallback below still replaces it with the path.
            File outFile = new File(outFilePath);
            s = writeSafParameter(context, AppHelper.getFileUri(context, outFile));
        } catch (Exception ignored) {}
        // When no SAF parameter could be obtained, fall back to the plain file path
        if ("failed_to_get_saf".equals(s)) {
            s = outFilePath;
        }
        return s;
    }

}
