/*
 * Sends two kinds of file-extraction reports to the database from one shared instance. Callers
 * accumulate an error log and FFmpeg status lines and set retry counts; reportTimeout copies all
 * of that into a FileExtractionReport, uploads it on a new thread and then resets the accumulated
 * state. reportNoStreamError builds its report from its arguments alone and leaves that state
 * untouched. Each upload goes under its own path, then app name, current date and database
 * version, with a generated key per report.
 */
package com.draranor.audio_video_manager.bugHandling;

import android.content.Context;
import android.os.Build;

import com.arthenica.ffmpegkit.R;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.draranor.audio_video_manager.feedback.FirebaseDatabaseKey;

import app.dialogutils.AppHelper;

public class FileExtractionReporter {
    private static FileExtractionReporter instance;

    private final String productionTimeoutPath;
    private final String timeoutReportPath;
    private final String productionNoStreamPath;
    private final String noStreamReportPath;

    /**
     * Accumulated between timeout reports and cleared by reset(); errorLog and ffmpegLog start as
     * empty strings so appends never begin with "null".
     */
    private String errorLog;
    private int retryCount;
    private int manualRetryCount;
    private String ffmpegLog;

    public FileExtractionReporter() {
        // Debug paths are built, but reports always go to the production paths.
        productionTimeoutPath = FirebaseDatabaseKey.PRODUCTION_ROOT.getValue() + FirebaseDatabaseKey.FILE_EXTRACTION_TIMEOUT_REPORT.getValue();
        String debugTimeoutPath = FirebaseDatabaseKey.DEBUG_ROOT.getValue() + FirebaseDatabaseKey.FILE_EXTRACTION_TIMEOUT_REPORT.getValue();
        timeoutReportPath = productionTimeoutPath;
        productionNoStreamPath = FirebaseDatabaseKey.PRODUCTION_ROOT.getValue() + FirebaseDatabaseKey.FILE_EXTRACTION_NO_STREAM_REPORT.getValue();
        String debugNoStreamPath = FirebaseDatabaseKey.DEBUG_ROOT.getValue() + FirebaseDatabaseKey.FILE_EXTRACTION_NO_STREAM_REPORT.getValue();
        noStreamReportPath = productionNoStreamPath;
        errorLog = "";
        ffmpegLog = "";
    }

    private String getSdkVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    private String getAppName(Context context) {
        String appName = context.getString(R.string.app_name);
        appName = appName.replaceAll("\\s+", "");
        return appName;
    }

    private String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Lazily created on the first call; every later call returns the same instance, and thus the
     * same accumulated logs and counters.
     */
    public static FileExtractionReporter getInstance() {
        if (instance == null) {
            instance = new FileExtractionReporter();
        }
        return instance;
    }

    private String getDatabaseVersion() {
        return "v4";
    }

    /**
     * Unlike the media API upload, the date segment comes before the version here; push() gives
     * each report its own key so same-day reports do not overwrite each other. Exceptions are
     * dropped.
     */
    private void pushNoStreamReport(String appName, FileExtractionReport report) {
        try {
            FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
            DatabaseReference databaseReference = firebaseDatabase.getReference();

            databaseReference.child(noStreamReportPath)
                    .child(appName)
                    .child(AppHelper.currentDateString())
                    .child(getDatabaseVersion())
                    .push()
                    .setValue(report);

        } catch (Exception e) {
        }

    }

    /**
     * Same layout as the no-stream upload, but rooted at the timeout path.
     */
    private void pushTimeoutReport(String appName, FileExtractionReport report) {
        try {
            FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
            DatabaseReference databaseReference = firebaseDatabase.getReference();

            databaseReference.child(timeoutReportPath)
                    .child(appName)
                    .child(AppHelper.currentDateString())
                    .child(getDatabaseVersion())
                    .push()
                    .setValue(report);

        } catch (Exception e) {
        }
    }

    public void appendErrorLog(String message) {
        errorLog += message + "\n\n";
    }

    /**
     * Adds one status line, e.g. true and 3 give "isFFmpegRunning: true | FFmpegQueueSize: 3"
     * followed by a blank line.
     */
    public void appendFFmpegStatus(boolean isFFmpegRunning, int fFmpegQueueSize) {
        ffmpegLog += "isFFmpegRunning: " + isFFmpegRunning + " | FFmpegQueueSize: " + fFmpegQueueSize + "\n\n";
    }

    /**
     * Retry counts, FFmpeg information and device info are left unset in this report.
     */
    public void reportNoStreamError(Context context, String processType, String errorMessage) {
        FileExtractionReport report = new FileExtractionReport();
        report.setDeviceModel(getDeviceModel());
        report.setApiVersion(getSdkVersion());
        report.setTimeStamp(AppHelper.currentDateTimeString());
        report.setProcessType(processType);
        report.setErrorMessage(errorMessage);

        // Resolved on the calling thread so the worker only needs this name and the built report.
        String appName = getAppName(context);
        Runnable runnable = () -> {
            pushNoStreamReport(appName, report);
        };
        Thread thread = new Thread(runnable);
        thread.setName("FENSReport");
        thread.start();
    }

    public void reportTimeout(Context context) {
        FileExtractionReport report = new FileExtractionReport();
        report.setDeviceModel(getDeviceModel());
        report.setApiVersion(getSdkVersion());
        report.setTimeStamp(AppHelper.currentDateTimeString());
        report.setRetryCount(retryCount);
        report.setManualRetryCount(manualRetryCount);
        // The whole error log, blank-line-separated entries included, becomes the report's error
        // message.
        report.setErrorMessage(errorLog);
        report.setFFmpegInformation(ffmpegLog);

        String appName = getAppName(context);
        Runnable runnable = () -> {
            pushTimeoutReport(appName, report);
        };
        Thread thread = new Thread(runnable);
        thread.setName("FETReport");
        thread.start();
        // Clearing here does not change the upload, because the report already holds its own
        // references to the strings and copies of the counts.
        reset();
    }

    /**
     * Returns both logs to empty strings and both counters to zero.
     */
    public void reset() {
        errorLog = "";
        retryCount = 0;
        manualRetryCount = 0;
        ffmpegLog = "";
    }

    public void setManualRetryCount(int manualRetryCount) {
        this.manualRetryCount = manualRetryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }
}
