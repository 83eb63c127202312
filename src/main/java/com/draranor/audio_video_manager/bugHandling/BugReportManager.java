/*
 * Gathers diagnostics for the current process in one shared instance and turns them into reports.
 * Callers set the process id, type and file size and append command, error and file-info entries.
 * submitBugReport copies these into a BugReport, hands it to the shared ReportManager only when
 * both the command and error logs are non-empty, and then clears all state. reportMediaApiError
 * builds a MediaApiReport with device and codec details from the same state and writes it to the
 * database on a new thread, leaving state untouched. The remaining public methods pass stored
 * reports to ReportManager with the bug-report path, app name and database version.
 */
package com.draranor.audio_video_manager.bugHandling;

import android.content.Context;
import android.os.Build;

import com.arthenica.ffmpegkit.R;
import com.google.common.base.Joiner;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.draranor.audio_video_manager.feedback.FirebaseDatabaseKey;
import com.draranor.audio_video_manager.module.converter.VideoConverter;
import com.draranor.bugreport.model.BugReport;
import com.linkedin.android.litr.exception.MediaSourceException;
import com.linkedin.android.litr.exception.MediaTargetException;

import app.bugreport.core.ReportManager;
import app.dialogutils.AppHelper;
import app.shared.common.utils.DeviceInfo;

public class BugReportManager {
    private static BugReportManager instance;
    private String processId;
    private String processType;

    private String fileInfoLog;
    private String commandLogBuffer;
    private String errorLogBuffer;

    private final String productionBugReportPath;
    private final String bugReportPath;
    private final String productionMediaApiPath;
    private final String mediaApiReportPath;

    private String fileSize;
    private String email;
    private String userMessage;


    public BugReportManager() {
        // Debug paths are built, but reports always go to the production paths.
        productionBugReportPath = FirebaseDatabaseKey.PRODUCTION_ROOT.getValue() + FirebaseDatabaseKey.BUG_REPORT.getValue();
        String debugBugReportPath = FirebaseDatabaseKey.DEBUG_ROOT.getValue() + FirebaseDatabaseKey.BUG_REPORT.getValue();
        bugReportPath = productionBugReportPath;

        productionMediaApiPath = FirebaseDatabaseKey.PRODUCTION_ROOT.getValue() + FirebaseDatabaseKey.MEDIA_API_REPORT.getValue();
        String debugMediaApiPath = FirebaseDatabaseKey.DEBUG_ROOT.getValue() + FirebaseDatabaseKey.MEDIA_API_REPORT.getValue();
        mediaApiReportPath = productionMediaApiPath;

        fileInfoLog = "";
        commandLogBuffer = "";
        errorLogBuffer = "";
    }

    private String getSdkVersion() {
        return String.valueOf(android.os.Build.VERSION.SDK_INT);
    }

    /**
     * Strips every run of whitespace so the name can serve as a database path segment, e.g. "My
     * App" becomes "MyApp".
     */
    private String getAppName(Context context) {
        String appName = context.getString(R.string.app_name);
        appName = appName.replaceAll("\\s+", "");
        return appName;
    }

    private String getDeviceBrand() {
        return Build.BRAND;
    }

    private String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Creates the instance on the first call and returns that same instance on every later call,
     * so all callers share one set of logs.
     */
    public static BugReportManager getInstance() {
        if (instance == null) {
            instance = new BugReportManager();
        }
        return instance;
    }

    /**
     * Fixed segment placed in every database path this class builds.
     */
    private String getDatabaseVersion() {
        return "v4";
    }

    /**
     * Writes under mediaApiReportPath, then app name, then "v4", then the current date; push()
     * adds a generated child key so several reports on one day sit side by side instead of
     * overwriting. Any exception is dropped.
     */
    private void uploadMediaApiReport(String appName, MediaApiReport report) {
        try {
            FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
            DatabaseReference databaseReference = firebaseDatabase.getReference();

            DatabaseReference reference = databaseReference
                    .child(mediaApiReportPath)
                    .child(appName)
                    .child(getDatabaseVersion())
                    .child(AppHelper.currentDateString());

            reference.push().setValue(report);
        } catch (Exception e) {
        }
    }

    /**
     * Each entry ends with a blank line, so appending "a" then "b" gives "a\n\nb\n\n".
     */
    public synchronized void appendCommand(String message) {
        commandLogBuffer += message + "\n\n";
    }

    public void appendErrorMessage(String message) {
        errorLogBuffer += message + "\n\n";
    }

    public void appendFileInfo(String fileInfo) {
        fileInfoLog += fileInfo + "\n\n";
    }

    public void submitBugReport() {

        BugReport report = new BugReport();
        report.setProcessId(processId);
        report.setDeviceModel(getDeviceModel());
        report.setApiVersion(getSdkVersion());
        report.setTimeStamp(AppHelper.currentDateTimeString());
        report.setProcessType(processType);
        report.setFileSize(fileSize);
        report.setFileInfo(fileInfoLog);
        report.setCommand(commandLogBuffer);
        report.setErrorMessage(errorLogBuffer);
        report.setEmail(email);
        report.setUserMessage(userMessage);
        // A report lacking either a command entry or an error entry is discarded rather than
        // queued.
        if (commandLogBuffer != null && !commandLogBuffer.isEmpty()
                && errorLogBuffer != null && !errorLogBuffer.isEmpty()) {
            ReportManager.Companion.getSharedInstance().addReport(report);

        }
        // Runs whether or not the report was queued, so the next process starts from empty logs.
        clearFields();
    }

    public String getCommandLog() {
        return "" + commandLogBuffer;
    }

    public String getFileInfo() {
        return "" + fileInfoLog;
    }

    /**
     * Requires a non-null videoConverter, whose toString() text is stored; a null throwable leaves
     * the exception field unset. The upload runs on its own thread, and the collected state is not
     * cleared here.
     */
    public void reportMediaApiError(Context context, String inputFilePath, VideoConverter videoConverter,
                                    Throwable throwable) {
        MediaApiReport report = new MediaApiReport();
        report.setProcessId(processId);
        report.setApiVersion(getSdkVersion());
        report.setDeviceModel(getDeviceModel());
        report.setDeviceBrand(getDeviceBrand());
        report.setDeviceInfo(DeviceInfo.getDeviceInfo());
        report.setAvcDecoderCapabilities(DeviceInfo.getAvcDecoderCapabilities());
        report.setAvcEncoderCapabilities(DeviceInfo.getAvcEncoderCapabilities());
        report.setCodecList(DeviceInfo.getCodecList());
        report.setTimeStamp(AppHelper.currentDateTimeString());
        // Prefixes the type with the input path, e.g. "/a/b.mp4" and "convert" give
        // "/a/b.mp4_convert".
        report.setProcessType(inputFilePath + "_" + processType);
        report.setFileSize(fileSize);
        report.setFileInfo(fileInfoLog);
        report.setMediaApiConverter(videoConverter.toString());
        // Exception text is one header line followed by one stack frame per line;
        // MediaTargetException contributes its toString() as the header, the other cases their
        // getMessage().
        if (throwable instanceof MediaSourceException) {
            report.setException(((MediaSourceException) throwable).getMessage() + "\n"
                    + Joiner.on("\n").join(throwable.getStackTrace()));
        } else if (throwable instanceof MediaTargetException) {
            report.setException(((MediaTargetException) throwable).toString() + "\n"
                    + Joiner.on("\n").join(throwable.getStackTrace()));
        } else if (throwable != null) {
            report.setException(throwable.getMessage() + "\n"
                    + Joiner.on("\n").join(throwable.getStackTrace()));
        }
        report.setEmail(email);
        report.setUserMessage(userMessage);

        // Resolved before the thread starts, so the worker only uses this name and the finished
        // report.
        String appName = getAppName(context);

        Runnable runnable = () -> {
            uploadMediaApiReport(appName, report);
        };
        Thread thread = new Thread(runnable);
        thread.setName("MASReport");
        thread.start();
    }

    /**
     * Resets the logs to empty strings rather than null, because the append methods use += and
     * would otherwise begin each log with "null".
     */
    public void clearFields() {
        processId = null;
        processType = null;
        fileSize = null;
        fileInfoLog = "";
        commandLogBuffer = "";
        errorLogBuffer = "";
        email = null;
        userMessage = null;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    /**
     * Passes every report ReportManager currently holds to reportBugs, along with the bug-report
     * path, app name and database version.
     */
    public void saveCurrentBugReport(Context context) {
        ReportManager.Companion.getSharedInstance().reportBugs(context,
                bugReportPath, getAppName(context), getDatabaseVersion(),
                ReportManager.Companion.getSharedInstance().getAllReports());
    }

    /**
     * Looks up the queued report by process id and uploads it only if one exists; an unknown id
     * does nothing.
     */
    public void uploadBugReport(Context context, String jobId) {
        BugReport bugReport = ReportManager.Companion.getSharedInstance().findReportByProcessId(jobId);
        if (bugReport != null) {
            ReportManager.Companion.getSharedInstance().reportBug(context,
                    bugReportPath, getAppName(context), getDatabaseVersion(),
                    bugReport);
        }

    }

    /**
     * Only delegates to ReportManager.loadReports with the context.
     */
    public void sendPendingReports(Context context) {
        ReportManager.Companion.getSharedInstance().loadReports(context);
    }

    public void deleteBugReport(String jobId) {
        ReportManager.Companion.getSharedInstance().removeReportByProcessId(jobId);
    }

    /**
     * Only delegates to ReportManager.persistReports with the context.
     */
    public void clearAllBugReports(Context context) {
        ReportManager.Companion.getSharedInstance().persistReports(context);
    }

}
