/*
 * Drives the merge progress screen. In onStart it binds to MergerService and registers itself as
 * the service's MergeListener. Once connected, it resumes a running task, starts a merge, or asks
 * a ComponentFactory for merge info when no task exists yet. Service and info callbacks update the
 * current MergeTask and reach the ProcessingController through onTaskUpdated, onMergeSuccess and
 * onMergeFailure, while progress updates are posted to the shared Handler. For free users it also
 * loads a native ad and shows interstitials during and after processing. It handles product and
 * offer deep links by observing billing products, and setUi must be called before onCreateView and
 * onStart because both use the view.
 */
package com.draranor.audio_video_manager.module.videoMergerModule.processingScreen;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selsatra.sale.banner.BannerPayload;
import com.selsatra.sale.banner.SaleBannerDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draranor.adhelper.util.AdType;
import com.draranor.audio_video_manager._enum.FfmpegErrors;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.adController.AdListener;
import com.draranor.audio_video_manager.adController.AdLoader;
import com.draranor.audio_video_manager.adController.AdManager;
import com.draranor.audio_video_manager.adController.RemoteConfigManager;
import com.draranor.audio_video_manager.bugHandling.BugReportManager;
import com.draranor.audio_video_manager.feedback.FeedbackActivity;
import com.draranor.audio_video_manager.module.media.component.ComponentFactory;
import com.draranor.audio_video_manager.module.media.model.MergeTask;
import com.draranor.audio_video_manager.module.media.utils.MergeUtils;
import com.draranor.audio_video_manager.module.merge.MergeCommandBuilder;
import com.draranor.audio_video_manager.module.videoMergerModule.dependencyInjection.ComponentProvider;
import com.draranor.audio_video_manager.module.videoMergerModule.processorFactory.ProcessStatus;
import com.draranor.audio_video_manager.module.videoMergerModule.service.MergerService;
import com.draranor.billing.model.BillingProduct;
import com.draranor.video_converter_compressor.R;

import app.billing.BillingManager;
import app.dialogutils.AppConstants;
import app.dialogutils.AppHelper;
import app.dialogutils.AppPrefs;
import app.dialogutils.DialogCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.draranor.cross_promo.helpers.CrossPromoType;

public class ProcessingScreenPresenter implements ProcessingActions, ServiceConnection, MergerService.MergeListener,
        ComponentFactory.MergeInfoListener {
    /**
     * Screen view; it is also handed to infoView in setUi, so both must be set before any
     * lifecycle call reaches it.
     */
    private ProcessingView ui;
    /**
     * Latest task delivered by the service or the info component; stays null until one of them
     * reports, and several handlers below read it without a null check.
     */
    private MergeTask mergeTask=null;
    private MergerService mergerService;

    private Handler handler;
    private ComponentFactory processor;
    /**
     * mergeStarted blocks a second startMerging from onServiceConnected, mergeFinished enables
     * back-to-exit and hides the background prompt, mergeSucceeded is copied into AppConstants on
     * exit, and fromNotification comes from the launch intent.
     */
    private boolean mergeStarted, mergeFinished, mergeSucceeded ,fromNotification;
    /**
     * Set once by onCancelRequested; after that any failure callback exits the screen instead of
     * showing an error.
     */
    boolean cancelled = false;
    private FragmentActivity activity;
    private BroadcastReceiver adReceiver;
    private ProcessingController infoView;
    private MergeCommandBuilder mergeOptions;
    private ComponentProvider processorProvider;
    private AdLoader adLoader;
    private String deepLinkUri;
    /**
     * resumed gates interstitial display to the foreground, fullScreenAdPending is raised by the
     * ad broadcast, and nativeAdLoaded survives recreation through onSaveState so the native ad is
     * not requested twice.
     */
    private boolean resumed = false, inlineAdShown = false,
            fullScreenAdPending = false,
            adDisabled = false,
            nativeAdLoaded = false;
    /**
     * Saved in the instance state so a deep link from the launch intent is acted on only once,
     * even after rotation.
     */
    private Boolean deepLinkHandled = false;
    /**
     * Filled by an offer deep link and consumed by the billing observer, which needs both product
     * ids to build a sale banner.
     */
    private String discountedProductId = null, baseProductId = null, discountTitle;
    private boolean offerPending = false;

    public ProcessingScreenPresenter(FragmentActivity activity, ComponentProvider processorProvider,
                                     MergeCommandBuilder mergeOptions, Handler handler) {
        this.activity = activity;
        this.processorProvider = processorProvider;
        this.mergeOptions = mergeOptions;
        this.handler = handler;
        // The controller wraps the view; it receives the actual view later, in setUi.
        infoView = new ProcessingController(activity);
        // Makes sure the shared output root exists before any merge writes into it; mkdirs also
        // creates missing parent folders.
        File directory = new File(AppConstants.externalStorageRoot);
        if (!directory.exists())
            directory.mkdirs();
    }

    /**
     * Euclid's algorithm by recursion: gcd(1920, 1080) goes to (1080, 840), (840, 240), (240,
     * 120), (120, 0) and returns 120.
     */
    public long gcd(long p, long q) {
        if (q == 0)
            return p;
        else return gcd(q, p % q);
    }

    /**
     * Reduces a width and height to their lowest terms, e.g. 1920 and 1080 give "[16:9]". If both
     * are 0 the gcd is 0 and the division throws ArithmeticException, which showOutputInfo
     * catches.
     */
    private String formatRatio(long a, long b) {
        long gcd = gcd(a, b);
        return "[" + a / gcd + ":" + b / gcd + "]";
    }

    /**
     * Despite its name this handles the background-processing prompt. If MergeUtils says the app
     * cannot run in the background, it only hides that prompt; otherwise it shows the battery
     * guide and asks for the battery optimization exemption when the user accepts.
     */
    public void requestStoragePermission() {
        if (!MergeUtils.canRunInBackground(activity)) {
            infoView.setBgProcessVisible(false);
            return;
        }
        AppHelper.showBatteryGuideDialog(activity, AppHelper.getBatteryGuideSteps(activity),
                AppHelper.getBatteryGuideImages(activity),
                new DialogCallback() {
                    @Override
                    public void onPositive() {
                        AppHelper.requestBatteryOptimizationExemption(activity);
                    }

                    @Override
                    public void onNegative() {

                    }
                });
    }

    /**
     * While a fragment is stacked on top, back pops the whole stack (flag 1 is the inclusive pop).
     * Otherwise back leaves only after the merge has finished, so it does nothing while processing
     * runs.
     */
    public void onBackPressed() {
        if (activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            activity.getSupportFragmentManager().popBackStack(null, 1);
        } else if (mergeFinished) {
            onExit();
        }
    }

    public void onCreateView() {
        Log.d("ProcessingScreen", "onCreate: ");
        // The billing observer is registered before the refresh so the refreshed product list
        // reaches it, including the first refresh.
        observeBillingProducts();
        refreshBilling();
        FirebaseCrashlytics.getInstance().
                setCustomKey("CURRENT_ACTIVITY",
                        "ProcessingScreenActivity");
        Intent intent = activity.getIntent();
        // Tells whether the screen was reopened from a notification; onServiceConnected uses it to
        // avoid starting a new merge, and onMergeProgress to skip the in-process interstitial.
        fromNotification = intent.getBooleanExtra("FROM_NOTIFICATION_KEY", false);
        if (User.instance.getType() == User.Type.FREE) {
            // Free users only: requires ui to be set, because the loader is built on the view's ad
            // frame.
            adLoader = new AdLoader(activity, ui.getAdFrameHolder(), activity);
            loadNativeAdDelayed();
            AdManager.Companion.getInstance().preload(activity.getApplicationContext());
        }
    }

    public void onDestroyView() {
        AdManager.Companion.getInstance().release();
    }

    public void onPause() {
        Log.d("ProcessingScreen", "onPause: ");
        resumed = false;
    }

    public void onRestoreState(Bundle savedInstanceState) {
        nativeAdLoaded = savedInstanceState.getBoolean("KEY_IS_NATIVE_AD_LOADED", false);
        deepLinkHandled = savedInstanceState.getBoolean("deep_link_handled");
    }

    public void onResume() {
        Log.d("ProcessingScreen", "onResume: ");
        resumed = true;
        // Refreshed on every resume because the user may have changed the battery exemption in
        // settings while away; the next line hides the background prompt once exempt or once the
        // merge ended.
        refreshBatteryOptimization();
        if (activity.getIntent() != null)
            deepLinkUri = activity.getIntent().getStringExtra("deep_link_uri");
        infoView.setBgProcessVisible(!AppConstants.isEnabledByDefault && !mergeFinished);
        if (User.instance.getType() == User.Type.FREE && !nativeAdLoaded)
            loadNativeAdDelayed();
        // Runs the deep link only once per screen instance; the flag is then persisted by
        // onSaveState.
        if (!TextUtils.isEmpty(deepLinkUri) && !deepLinkHandled) {
            handleDeepLink(Uri.parse(deepLinkUri));
            deepLinkHandled = true;
        }
    }

    public void onSaveState(Bundle outState) {
        outState.putBoolean("KEY_IS_NATIVE_AD_LOADED", nativeAdLoaded);
        outState.putBoolean("deep_link_handled", deepLinkHandled);
    }

    public void onStart() {
        Log.d("ProcessingScreen", "onStart: ");
        Intent serviceIntent = new Intent(activity, MergerService.class);
        // BIND_AUTO_CREATE creates the service if needed; the rest of the setup continues in
        // onServiceConnected once the binder arrives.
        activity.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);

        ui.addItem(this);
        infoView.resetProgress();
        removeNotifications();
        if (User.instance.getType() != User.Type.FREE) {
            infoView.hideAdContainer();
            infoView.showDialogTitle();
        }

        // On a restart the service may still be bound from before, so the listener is re-added
        // here; otherwise onServiceConnected adds it.
        if (mergerService != null)
            mergerService.addListener(this);
        // Replays the file counter for a task already known; the index is 0-based, so +1 shows
        // e.g. "1 of 3" for the first file.
        if (mergeTask != null )
            onFileProgress(mergeTask.getCurrentIndex() + 1, mergeTask.getInputFiles().size());
        registerAdReceiver();
    }

    /**
     * Mirrors onStart in reverse: the listener, the binding, the view item and the receiver are
     * all released. Clearing the handler drops pending progress, native ad and delayed
     * interstitial runnables.
     */
    public void onStop() {
        Log.d("ProcessingScreen", "onStop: ");
        unregisterFromService();
        activity.unbindService(this);
        ui.removeItem(this);
        unregisterAdReceiver();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Marks the merge finished and successful, then shows the result. The process-end interstitial
     * is recorded in prefs before it is shown, so shouldShowAd refuses it on a later success.
     */
    @Override
    public void onMergeSuccess() {
        infoView.hideProgressViewer();
        infoView.showFullOptions();
        infoView.showMessageText(activity.getString(R.string.merge_success_message));
        showOutputInfo();
        mergeFinished = true;
        mergeSucceeded = true;
        removeNotifications();
        if (shouldShowAd()) {
            AppPrefs.setHasAdShownOnProcessEnd(activity, true);
            tryShowInterstitial();
        }
    }

    @Override
    public void onMergeProgress(long progress, final long total) {
        // The pref keeps the in-process interstitial to one per process, even across screen
        // recreation; onExit clears it. It is set before showing, so later progress callbacks skip
        // it.
        inlineAdShown |= AppPrefs.isAdShownVideoMergerProcess(activity);
        if (!fromNotification &&
                !inlineAdShown &&
                RemoteConfigManager.getInstance().isVcon1CanShowInterstitialAfterProcessStarts(activity)) {
            AppPrefs.setAdShownVideoMergerProcess(activity, true);
            tryShowInterstitial();
        }
        // Progress may arrive off the main thread, so the view update is posted to the handler;
        // progress is clamped so the bar never exceeds total.
        handler.post(new Runnable() {
            @Override
            public void run() {
                infoView.updateProgress(Math.min(progress, total), total);
            }
        });
    }

    @Override
    public void onFeedbackRequested() {
        String executedCommand = BugReportManager.getInstance().getCommandLog();
        String errorMessage = BugReportManager.getInstance().getFileInfo();
        Intent intent = new Intent(activity, FeedbackActivity.class);
        intent.putExtra("file_info_msg_for_feedback", errorMessage);
        intent.putExtra("executed_command_for_feedback", executedCommand);
        // The output path is optional feedback data; if the task or its output media is missing,
        // the exception is ignored and the extra is left out.
        try {
            intent.putExtra("output_file_path_for_feedback", mergeTask.getOutputMedia().getPath());
        } catch (Exception ignore) {
        }
        activity.startActivity(intent);
    }

    /**
     * Single entry for info and service task updates. A null task means the info lookup failed. A
     * task still marked as merging or converting is passed to handleProgress to decide between a
     * restart and a failure.
     */
    @Override
    public void onTaskUpdated(MergeTask task) {
        this.mergeTask = task;
        if (task == null) {
            onInfoFailed();
        } else if (task.getStatus() == ProcessStatus.SUCCESS) {
            onMergeSuccess();
        } else if (mergeTask.getStatus() == ProcessStatus.FAILED) {
            showFailure(false, mergeTask.getMessage());
        } else if (mergeTask.getStatus()== ProcessStatus.MERGING_VIDEOS
                || mergeTask.getStatus() == ProcessStatus.CONVERTING_VIDEOS) {
            handleProgress();
        }

    }

    /**
     * A user or service cancel skips the error panel and closes the screen. Otherwise the report
     * button appears only for the unknown error code, and retry is offered when no task is known
     * or the task allows it.
     */
    @Override
    public void onMergeFailure(boolean isCancelled, int msgCode, String message) {
        Log.d("ProcessingScreen", "onFailure: " + isCancelled + " " + msgCode + " " + message);
        mergeFinished = true;
        mergeSucceeded = false;
        removeNotifications();
        if (!isCancelled && !cancelled) {
            infoView.hideProgressViewer();
            infoView.showCloseOnly();
            infoView.showMessage(message);
            ui.setReportIssueVisible(msgCode == FfmpegErrors.UNKNOWN_ERROR.getErrorCode(),
                    mergeTask == null || mergeTask.isAllowRetry());
        } else {
            onExit();
        }
    }

    /**
     * Uploads the stored bug report under the current task id and flags the task so it is known as
     * reported; this requires a task to be set.
     */
    @Override
    public void onErrorReported() {
        BugReportManager.getInstance().uploadBugReport(activity, mergeTask.getTaskId());
        mergeTask.setReported(true);
        ui.showReportSent();
    }

    /**
     * Both values come in already 1-based from callers. Tasks that cannot be resumed hide the time
     * and size fields instead of showing counts.
     */
    @Override
    public void onFileProgress(final int currentIndex, final int total) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mergeTask == null || mergeTask.isResumable())
                    infoView.updateCounts(Math.min(currentIndex, total), total);
                else
                    infoView.hideTimeAndSize();
            }
        });
    }

    @Override
    public void onInfoFailed() {
        Log.d("ProcessingScreen", "infoRetrievingFailed: ");
        showFailure(false, activity.getResources().getString(R.string.info_retrieve_failed));
    }

    /**
     * Clears the process and in-process ad prefs so the next run starts fresh, and publishes the
     * success flag through AppConstants. The bug report is deleted in a try because no task may
     * exist yet.
     */
    @Override
    public void onExit() {
        AppPrefs.setVideoMergerProcess(activity, false);
        AppPrefs.setAdShownVideoMergerProcess(activity, false);
        AppConstants.isCompleted = mergeSucceeded;
        try {
            BugReportManager.getInstance().deleteBugReport(mergeTask.getTaskId());
        } catch (Exception ignored) {
        }
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }

    /**
     * Prefers the output media's Uri. It falls back to a raw path only when the path lies under
     * /storage/emulated/, and otherwise tells the user it cannot share.
     */
    @Override
    public void onShareRequested() {
        ArrayList<Uri> pathArray = new ArrayList<>();

        if(mergeTask.getOutputMedia()!=null){
            pathArray.add(Uri.parse(mergeTask.getOutputMedia().getPath()));
            AppHelper.shareFiles(activity, pathArray, "video/*");
        }else if(mergeTask.getOutputPath().contains("/storage/emulated/")){
            AppHelper.shareMediaFile(activity, mergeTask.getOutputPath(), false);
        }else{
            AppHelper.showInfoDialog(activity,
                    activity.getString(R.string.attention),
                    activity.getString(R.string.share_error_msg_after_processing),
                    null);
        }
    }

    /**
     * Same three-way choice as sharing: media Uri first, then a path under /storage/emulated/,
     * otherwise an info dialog.
     */
    @Override
    public void onPlayRequested() {
        if(mergeTask.getOutputMedia()!=null){
            AppHelper.viewMediaFile(activity, Uri.parse(mergeTask.getOutputMedia().getPath()), "video/*");
        }else if(mergeTask.getOutputPath().contains("/storage/emulated/")){
            AppHelper.openMediaFile(activity, mergeTask.getOutputPath(), false);
        }else{
            AppHelper.showInfoDialog(activity,
                    activity.getString(R.string.attention),
                    activity.getString(R.string.play_error_msg_after_processing),
                    null);
        }
    }

    /**
     * Repeated taps are ignored. The indeterminate bar covers the wait until the service reports
     * the cancel as a failure, which onMergeFailure turns into onExit because cancelled is now
     * set.
     */
    @Override
    public void onCancelRequested() {
        if (cancelled)
            return;
        this.cancelled = true;
        infoView.startIndeterminate();
        if (mergerService != null)
            mergerService.cancel();
    }

    @Override
    public void onRemoveAdRequested() {
        AppHelper.showPurchaseModule((AppCompatActivity) activity,
                "remove_ad",
                2);
    }

    @Override
    public void onPremiumRequested() {
        // The premium request opens the FAQ page rather than a purchase flow.
        AppHelper.showFaqPage((AppCompatActivity) activity);
    }

    @Override
    public void onPermissionRequested() {
        requestStoragePermission();
    }

    @Override
    public void onFinish() {
        mergeFinished = true;
    }

    public void setUi(ProcessingView ui) {
        this.ui = ui;
        infoView.setView(ui);
    }

    /**
     * Picks up a running task and listens for its updates. A new merge starts only when nothing is
     * running, the screen was not opened from a notification, and no merge was started yet.
     */
    @Override
    public void onServiceConnected(ComponentName name, final IBinder service) {
        Log.d("ProcessingScreen", "onServiceConnected: ");
        mergerService = ((MergerService.LocalBinder) service).getService();
        if(mergerService.isRunning())
            mergeTask = mergerService.getTask();
        mergerService.addListener(this);
        // The else branch reduces to "service idle and merge not finished": for example, reopened
        // from a notification after the service stopped, or a merge already started here that is
        // no longer running. It fetches task info again, and onTaskUpdated then decides what to
        // do.
        if (!mergerService.isRunning() && !fromNotification && !mergeStarted)
            startMerging();
        else if ((!mergerService.isRunning() && !fromNotification && !mergeFinished) ||
                (!mergerService.isRunning() && fromNotification && !mergeFinished)) {
            requestProcessor();
        }
        if (mergeTask != null)
            onFileProgress(mergeTask.getCurrentIndex() + 1, mergeTask.getInputFiles().size());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }

    /**
     * isIgnoringBatteryOptimizations exists only from API 23; on older devices the shared flag
     * keeps its previous value.
     */
    private void refreshBatteryOptimization() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            AppConstants.isEnabledByDefault = powerManager.isIgnoringBatteryOptimizations(activity.getPackageName());
        }
    }

    /**
     * Builds the result panel from the task's size, resolution and output location. Any exception
     * here only skips the panel details.
     */
    private void showOutputInfo() {
        String inputSize = "0";
        try {
            inputSize = MergeUtils.formatSize(mergeTask.getOutputFileSize());
            String resolution = mergeTask.getWidth() + "x" + mergeTask.getHeight();
            String outputPath = "";
            String expectedPath = null;
            // The media's directory and file name are joined directly, so the directory value is
            // expected to end with a separator.
            if (mergeTask.getOutputMedia() != null && mergeTask.getOutputMedia().getDirectory() != null )
                outputPath = mergeTask.getOutputMedia().getDirectory() + mergeTask.getOutputMedia().getFileName();
            else
                outputPath = mergeTask.getOutputPath();


            try {
                // If the user picked a persisted folder, the part of the path from
                // "/Video_Converter" on is moved under it. For example, output
                // "/storage/emulated/0/Movies/Video_Converter/a.mp4" with persisted
                // "/storage/emulated/0/DCIM" gives
                // "/storage/emulated/0/DCIM/Video_Converter/a.mp4". It is shown as the expected
                // path only when neither path contains the other.
                String newPath =
                        app.dialogutils.FileHelper.getPersistedPath(activity);
                int idx =
                        outputPath.indexOf("/Video_Converter");
                if (newPath != null && idx != -1) {
                    newPath = newPath + outputPath.substring(idx);
                    if (!(outputPath.contains(newPath) || newPath.contains(outputPath)))
                        expectedPath = newPath;
                }
            } catch (Exception ignore) {
            }
            // shown first without a ratio, in case computing the ratio fails
            infoView.showResult(inputSize, resolution, "[]", outputPath, expectedPath);
            infoView.showResult(inputSize, resolution, formatRatio(mergeTask.getWidth(), mergeTask.getHeight()), outputPath, expectedPath);
        } catch (Exception e) {
            Log.d("ProcessingScreen", "showOutputInfo: Error calculating size");
        }
    }

    /**
     * From Android O an app must use startForegroundService to start a service that will run in
     * the foreground; failures are only printed.
     */
    private void startMergerService() {
        try {
            Intent intent = new Intent(activity, MergerService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.startForegroundService(intent);
            } else {
                activity.startService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * With no task yet, it fetches info first, and the info callback later comes back here through
     * onTaskUpdated and handleProgress. Each real start raises the retry count that handleProgress
     * caps at 3. A task that can be resumed continues instead of restarting.
     */
    private void startMerging() {
        if (mergeTask == null)
            requestProcessor();
        else {
            if (mergeTask.getStatus() == ProcessStatus.SUCCESS)
                onMergeSuccess();
            else {
                AppPrefs.setVideoMergerProcess(activity, true);
                mergeTask.setRetryCount(mergeTask.getRetryCount() + 1);
                mergeStarted = true;
                startMergerService();
                // Uses the bound service, so it runs only after onServiceConnected has set
                // mergerService.
                mergerService.addListener(this);
                if (mergeTask.isResumable())
                    mergerService.resumeMerging(mergeTask, mergeOptions);
                else
                    mergerService.startMerging(mergeTask, mergeOptions);
            }
        }
    }

    private void requestProcessor() {
        processor = processorProvider.getComponent();
        processor.requestInfo(this);
    }

    /**
     * Returns whether a bound service was present; callers here ignore the result.
     */
    private boolean unregisterFromService() {
        if (mergerService != null)
            mergerService.removeListener(this);
        return mergerService != null;
    }


    /**
     * Order of checks: paid users never see an ad, then once per process end, then the remote
     * switch. If no ad was seen before (-1) it shows. Otherwise the last ad must be older than the
     * remote threshold, e.g. an ad 10 minutes ago with a 5 minute threshold allows one.
     */
    private boolean shouldShowAd() {
        if (User.instance.getType() == User.Type.SUBSCRIBED || User.instance.getType() == User.Type.AD_FREE)
            return false;
        if (AppPrefs.hasAdShownOnProcessEnd(activity))
            return false;
        if (!RemoteConfigManager.getInstance().isVcon1CanShowInterstitialAfterProcessEnds(activity))
            return false;
        if (AppConstants.lastScanTime == -1)
            return true;
        return System.currentTimeMillis() - AppConstants.lastScanTime > RemoteConfigManager.getInstance().getVcon1MsThresholdForInterstitialAd(activity) ;
    }

    /**
     * Called when an interstitial or cross promo closes or fails, so the service can schedule the
     * next full-screen ad.
     */
    private void onAdDone() {
        if (mergerService != null)
            mergerService.scheduleFullScreenAd();
    }

    /**
     * Guards against paid users and then moves to the UI thread, because callers include service
     * callbacks and the broadcast receiver.
     */
    private void tryShowInterstitial() {
        if (User.instance.getType() != User.Type.FREE || adDisabled)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showInterstitial();
            }
        });
    }

    /**
     * Shows a loading indicator and preloads, then waits progressIntervalMillis before showing.
     * The delayed run checks again that the activity is alive and in the foreground, since the
     * user may have left meanwhile.
     */
    private void showInterstitial() {
        if (!AppHelper.isContextAlive(activity, null)) return;
        // Show the loading indicator while the ad is prepared
        ui.showLoadingAd();

        AdManager.Companion.getInstance().preload(activity.getApplicationContext());

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!AppHelper.isContextAlive(activity, null)) return;

                // Only show the ad while the screen is in the foreground
                if (fullScreenAdPending && resumed) {
                    fullScreenAdPending = false;
                    if (RemoteConfigManager.getInstance().isVcon1CanShowCrossPromoOnlyForLongProcess(activity)) {
                        AdManager.Companion.getInstance().showCrossAd(activity);
                        ui.dismissLoading();
                        FirebaseAnalytics.getInstance(activity).logEvent("FULL_SCREEN_CROSS_AD_REPEATED", new Bundle());
                        return; // No regular interstitial in this case
                    } else {
                        FirebaseAnalytics.getInstance(activity).logEvent("FULL_SCREEN_AD_SHOWN", new Bundle());
                    }
                }

                // Both shown callbacks stamp lastScanTime, which shouldShowAd uses to space out
                // ads. Close and failure callbacks both lead to onAdDone so the schedule goes on
                // either way.
                if (resumed) {
                    AdManager.Companion.getInstance().showInterstitial(activity, new AdListener() {
                        @Override
                        public void onAdClosed(AdType type) {
                            if (type == AdType.INTERSTITIAL_AD)
                                ProcessingScreenPresenter.this.onAdDone();
                        }

                        @Override
                        public void onCrossPromoClosed(CrossPromoType type) {
                            if (type == CrossPromoType.CROSS_INTERSTITIAL_AD) {
                                ProcessingScreenPresenter.this.onAdDone();
                            }
                        }

                        @Override
                        public void onAdFailedToShow(AdType type) {
                            if (type == AdType.INTERSTITIAL_AD) {
                                ProcessingScreenPresenter.this.onAdDone();
                            }
                        }

                        @Override
                        public void onCrossPromoShown(CrossPromoType type) {
                            if (type == CrossPromoType.CROSS_INTERSTITIAL_AD) {
                                AppConstants.lastScanTime = System.currentTimeMillis();
                            }
                        }

                        @Override
                        public void onAdShown(AdType type) {
                            if (type == AdType.INTERSTITIAL_AD) {
                                AppConstants.lastScanTime = System.currentTimeMillis();
                            }
                        }

                    });
                }
                // Dismissed whether or not an ad was attempted, so the loading indicator never
                // stays when the screen is in the background.
                ui.dismissLoading();
            }
        }, AppConstants.progressIntervalMillis);
    }

    /**
     * Reached when a task is still marked as in progress but the service reported no end. A
     * missing or still-running service, or a task already tried three times, ends in failure;
     * otherwise the merge is started again.
     */
    private void handleProgress() {
        Log.d("ProcessingScreen", "handleOnProgressStatus: ");
        // handle the progress status manually if the service does not report
            if (mergerService == null || mergerService.isRunning() || mergeTask.getRetryCount() >= 3)
            	showFailure(false, activity.getString(R.string.merging_failed));
            else startMerging();
    }

    /**
     * Reacts only to SHOW_FULL_SCREEN_AD by marking the ad as pending, so showInterstitial knows
     * it was requested by broadcast.
     */
    private void createAdReceiver() {
        adReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null || intent.getAction() == null)
                    return;
                switch (intent.getAction()) {
                    case "SHOW_FULL_SCREEN_AD":
                        fullScreenAdPending = true;
                        tryShowInterstitial();
                        break;
                }
            }
        };
    }

    private LocalBroadcastManager getLocalBroadcastManager() {
        return LocalBroadcastManager.getInstance(activity);
    }

    /**
     * Called from onStart and from both end paths so neither notification id stays posted while
     * the result is on screen.
     */
    private void removeNotifications() {
        Log.d("ProcessingScreen", "removeAllNotification: ");
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(111);
        manager.cancel(222);
    }

    /**
     * Uses the local broadcast manager, so only broadcasts from inside this app reach the
     * receiver.
     */
    private void registerAdReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("SHOW_FULL_SCREEN_AD");
        getLocalBroadcastManager().registerReceiver(getAdReceiver(), filter);
    }

    private void unregisterAdReceiver() {
        getLocalBroadcastManager().unregisterReceiver(getAdReceiver());
    }

    /**
     * Created lazily and kept, so unregister gets the same instance that was registered.
     */
    private BroadcastReceiver getAdReceiver() {
        if (adReceiver == null)
            createAdReceiver();
        return adReceiver;
    }

    /**
     * Maps a raw failure message to an error code and a user message by case-insensitive substring
     * matching, first match wins. For example a message containing the low-space text gets
     * LOW_SPACE_MSG and the low memory string. Unmatched messages are appended as they are under
     * UNKNOWN_ERROR, which enables the report button. Every call in this class passes false for
     * isCancelled.
     */
    private void showFailure(boolean isCancelled, String message) {
        int msgCode = FfmpegErrors.UNKNOWN_ERROR.getErrorCode();
        String detailsMsg = activity.getString(R.string.merge_failed_message) + "\n";
        if (isCancelled) {
            msgCode = FfmpegErrors.CANCELED_BY_USER.getErrorCode();
            detailsMsg = activity.getString(R.string.merging_cancelled);
        } else if (message.toLowerCase(Locale.US).contains(FfmpegErrors.LOW_SPACE_MSG.getErrorMessage())) {
            msgCode = FfmpegErrors.LOW_SPACE_MSG.getErrorCode();
            detailsMsg += activity.getString(R.string.low_memory_error);
        } else if (message.toLowerCase(Locale.US).contains(FfmpegErrors.CORRUPTED_FILE_MSG.getErrorMessage())) {
            msgCode = FfmpegErrors.CORRUPTED_FILE_MSG.getErrorCode();
            detailsMsg += activity.getString(R.string.corrupted_file_invalid_data);
        } else if (message.toLowerCase(Locale.US).contains(FfmpegErrors.DECODER_NOT_FOUND_MSG.getErrorMessage())) {
            msgCode = FfmpegErrors.DECODER_NOT_FOUND_MSG.getErrorCode();
            detailsMsg += activity.getString(R.string.unsupported_decoder_error_msg);
        } else if (message.toLowerCase(Locale.US).contains(FfmpegErrors.VIDEO_NONE.getErrorMessage())) {
            msgCode = FfmpegErrors.VIDEO_NONE.getErrorCode();
            detailsMsg += activity.getString(R.string.stream_not_found_error);
        } else if (message.toLowerCase(Locale.US).contains(FfmpegErrors.DURATION_NOT_FOUND.getErrorMessage())) {
            msgCode = FfmpegErrors.DURATION_NOT_FOUND.getErrorCode();
            detailsMsg += activity.getString(R.string.video_duration_error_message);
        } else {
            detailsMsg += message;
        }
        onMergeFailure(isCancelled, msgCode, detailsMsg);
    }

    /**
     * The 100 ms delay lets the view lay out the ad frame first. The flag is set before loading so
     * onResume does not queue a second load, even when loading throws.
     */
    private void loadNativeAdDelayed() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    nativeAdLoaded = true;
                    adLoader.loadAd();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 100);
    }

    /**
     * "/products" opens the purchase module, or the premium page limited to the products given by
     * repeated "show" parameters. "/offer" needs both product ids; it stores them and refreshes
     * billing so the observer can build the banner. The duration parameter is read but not used.
     */
    private void handleDeepLink(Uri deepLinkUri) {
        if (Objects.equals(deepLinkUri.getPath(), "/products")) {
            List<String> products = deepLinkUri.getQueryParameters("show");
            if (products.isEmpty()) {
                AppHelper.showPurchaseModule((AppCompatActivity) activity, "involuntary_open_process_screen", 2);
            } else { //show particular product
                AppHelper.showPremiumPage((AppCompatActivity) activity,
                        "from_deep_link", 2, new ArrayList<>(products));
            }
        } else if (Objects.equals(deepLinkUri.getPath(), "/offer")) {
            //handle offer
            String basePid = deepLinkUri.getQueryParameter("base_product_id");
            String discountedPid = deepLinkUri.getQueryParameter("discounted_product_id");
            String discountDuration = deepLinkUri.getQueryParameter("duration");
            discountTitle = deepLinkUri.getQueryParameter("title");

            if (basePid != null && discountedPid != null) {
                offerPending = true;
                discountedProductId = discountedPid;
                baseProductId = basePid;
                refreshBilling();


            }
        }
    }

    /**
     * Re-runs on each billing product update while the activity is alive. An offer banner is shown
     * once, when both stored ids are found in the list, and offerPending is then cleared so later
     * updates do not show it again. Errors in this step are swallowed.
     */
    private void observeBillingProducts() {
        BillingManager.getInstance().getBillingClient(activity).getBillingProducts().observe(activity, billingProducts -> {
            try {
                if (offerPending) {
                    BillingProduct discountedProduct = null;
                    BillingProduct baseProduct = null;
                    for (BillingProduct product : billingProducts) {
                        if (discountedProductId != null && product != null && product.getProductId().equals(discountedProductId))
                            discountedProduct = product;
                        if (baseProductId != null && product != null && product.getProductId().equals(baseProductId))
                            baseProduct = product;
                    }
                    if (discountedProduct != null && baseProduct != null) {
                        // Prices are converted from micros through AppHelper.bytesToMb, the title
                        // falls back to the generic discount string, and the 0L field is passed as
                        // zero.
                        BannerPayload payload = new BannerPayload(
                                discountedProduct.getProductId(),
                                discountTitle != null && !discountTitle.isEmpty() ? discountTitle : activity.getString(R.string.discount),
                                AppHelper.bytesToMb(baseProduct.getPriceMicros()),
                                AppHelper.bytesToMb(discountedProduct.getPriceMicros()),
                                discountedProduct.getCurrencyCode(),
                                0L,
                                discountedProduct.getBillingPeriod());
                        offerPending = false;
                        showSaleBanner(payload);
                    }
                }
            } catch (Exception e) {
            }
        });
    }

    /**
     * A banner tap logs an analytics event with the product id and launches the purchase for that
     * product; dismissing does nothing.
     */
    private void showSaleBanner(BannerPayload payload) {
        SaleBannerDialog dialog = SaleBannerDialog.Companion.newInstance(payload);
        dialog.setListener(new SaleBannerDialog.Listener() {
            @Override
            public void onBannerClicked(BannerPayload payload) {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("install", payload.getProductId());
                    FirebaseAnalytics.getInstance(activity).logEvent("SALE_BANNER_EVENT", bundle);
                    BillingManager.getInstance().getBillingClient(activity).launchPurchase(activity, payload.getProductId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onBannerDismissed(BannerPayload payload) {

            }
        });
        dialog.show(activity.getSupportFragmentManager(), "");
    }

    /**
     * Asks the billing client to reload products; the results arrive through the observer set in
     * observeBillingProducts.
     */
    private void refreshBilling() {
        BillingManager.getInstance().getBillingClient(activity).refresh();
    }


}
