/*
 * Runs single or multi-file media jobs for a processing screen and routes their progress and
 * results to a ProcessingView, while also timing full-screen ads and sale-offer banners. A job is
 * built into a BatchProcess, placed in the BatchProcessManager singleton and executed by
 * BatchProcessingService; the service reports back through local broadcasts that the receiver
 * turns into progress updates, status handling and ad checks. Calls are expected in this order:
 * attachView, then attachListener (which creates the posting handler), then onStart and onResume
 * (which registers the receiver); onPauseView and onDestroyView undo them. State is shared with
 * other screens through static AppConstants flags, AppPrefs values and the manager singletons.
 */
package com.draranor.audio_video_manager.single_processing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selsatra.sale.banner.BannerPayload;
import com.selsatra.sale.banner.SaleBannerDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.draranor.adhelper.util.AdType;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.adController.AdListener;
import com.draranor.audio_video_manager.adController.AdManager;
import com.draranor.audio_video_manager.adController.RemoteConfigManager;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcess;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcessManager;
import com.draranor.audio_video_manager.batch_processing.service.BatchProcessingService;
import com.draranor.audio_video_manager.bugHandling.BugReportManager;
import com.draranor.audio_video_manager.feedback.FeedbackActivity;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.billing.model.BillingProduct;
import com.draranor.video_converter_compressor.R;
import com.brarazo.mediapicker.domain.model.FilterOption;

import app.notification.BatchCallbackHolder;
import app.notification.BatchLoadCallback;
import app.notification.ConfirmCallback;
import app.billing.BillingManager;
import app.dialogutils.AppConstants;
import app.dialogutils.AppPrefs;
import app.dialogutils.AppHelper;
import app.dialogutils.FileHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.draranor.cross_promo.helpers.CrossPromoType;

/**
 * Acts as the view's action handler: onResume passes this presenter to the view through
 * setListener and onPauseView clears it, so button callbacks below only arrive while the screen is
 * resumed.
 */
public class BatchProcessPresenter implements ProcessingView.ProcessingActions {

    /**
     * Set in attachView; getContext reads the Context from it, so nearly every method needs
     * attachView to have run first.
     */
    private ProcessingView view;
    /**
     * Created lazily by getReceiver and reused, so registerReceiver and unregisterReceiver always
     * act on the same instance.
     */
    private BroadcastReceiver receiver;
    /**
     * Receives finish and dialog updates; it can be null between detachListener and
     * attachListener, which is why every use is null-checked.
     */
    private ProgressListener listener;
    /**
     * True between onResume and onPauseView; the delayed ad runnable shows nothing unless it is
     * still true when it fires.
     */
    private boolean resumed = false;
    /**
     * Set by attachView and cleared by resetState; startBatchService opens ProgressActivity only
     * while it is false.
     */
    private boolean started = false;
    /**
     * Raised by the SHOW_FULL_SCREEN_AD broadcast and consumed by the delayed ad runnable, which
     * clears it before deciding between a cross-promo ad and an interstitial.
     */
    private boolean showFullScreenAd;
    /**
     * The job whose status and output this presenter reports; it is left untouched by resetState,
     * so retryConversion can still rebuild a job from it.
     */
    private BatchProcess currentProcess;
    /**
     * Result of the last original-file deletion, passed to the listener with every updateDialog
     * call.
     */
    private boolean originalFileDeleted = false;
    /**
     * Main-looper handler created only in attachListener; the progress, refresh and ad posts go
     * through it, and onDestroyView clears everything queued on it.
     */
    private Handler handler;
    /**
     * Guards against showing more than one ad per run; it is refreshed from AppPrefs on each
     * progress broadcast and reset by completion, new-conversion and ad broadcasts.
     */
    private boolean adShown;
    /**
     * Separate main-looper handler used only for deletion results, so onDestroyView's clearing of
     * handler does not drop them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds a pending batch between runs; processNextBatch asks it whether one is waiting, and it
     * is cleared on reset and after a batch is restored.
     */
    private BatchCallbackHolder fileHelper;
    private boolean serviceStarted;
    /**
     * Saved and restored with the bundle key deep_link_handled so the same deep link is not
     * handled again after the activity is recreated.
     */
    private Boolean deepLinkHandled = false;
    private String deepLinkUri;
    protected ProgressDialog progressDialog;

    /**
     * The two product ids and the title come from an /offer deep link; offerPending stays true
     * until handleSkuList finds both products and shows the banner.
     */
    private String discountedProductId = null;
    private String baseProductId = null;
    private boolean offerPending = false;
    private String offerTitle;
    private boolean crossAdShown;

    /**
     * Tells the listener the run has ended without a cancel; handleProcessStatus calls it before
     * showing either a success or a failure result.
     */
    private void hideProgressView() {
        if (listener != null) {
            listener.onFinished();
        }
    }

    /**
     * Restores the manager's saved processes from the given URI, then either finishes the screen
     * when nothing was restored or selects the last restored process and refreshes the view.
     */
    private void loadBatch(String uri) {
        BatchProcessManager.getInstance().restoreState(getContext(), uri,
                new BatchProcessManager.RestoreCallback() {
                    @Override
                    public void onRestored(boolean shouldStartService) {
                        // The pending batch is now held by the manager, so the holder's copy is
                        // cleared to keep processNextBatch from loading it again.
                        fileHelper.clear(getContext());
                        BatchProcessManager batchProcessManager = BatchProcessManager.getInstance();
                        int count = batchProcessManager.getProcessCount();
                        // An empty restore ends the screen the same way as a run with nothing
                        // left: state is reset and the listener gets updateDialog(false, ...).
                        if (count == 0) {
                            resetState();
                            notifyListenerFinished(false);
                        } else {
                            // The last process in the list becomes the current one, matching the
                            // selection made in processNextBatch.
                            currentProcess = (BatchProcess) batchProcessManager.getAllProcesses().get(count - 1);
                            AppConstants.newConversion = true;
                            refreshProgress();
                            // The restore callback decides whether the service must be started
                            // again; otherwise only the view is refreshed.
                            if (shouldStartService) {
                                startBatchService(getContext());
                            }
                        }
                    }
                });
    }

    /**
     * Restarts the current job from scratch with its first selected media file and its original
     * ProcessingInfo, so a retried multi-file job runs on that first file only.
     */
    private void retryConversion() {
        notifyListenerFinished(true);
        // resetState clears the manager but not currentProcess, which is why the processor type
        // and input can still be read from it below.
        resetState();
        ProcessorsFactory.ProcessorType processorType;
        // With no current job the screen has already been reset and finished above, so nothing is
        // restarted.
        if (currentProcess == null) return;
        processorType =
                currentProcess.getProcessorType();
        startSingleProcess(getContext(), processorType,
                (FilterOption) currentProcess.getSelectedMediaFiles().get(0),
                currentProcess.getProcessingInfo());
    }

    /**
     * Shows the discount banner built by handleSkuList; a tap logs a SALE_BANNER_EVENT with the
     * product id and then starts the purchase flow for that same product.
     */
    private void showSaleBanner(BannerPayload payload) {
        SaleBannerDialog saleBannerDialog = SaleBannerDialog.Companion.newInstance(payload);
        saleBannerDialog.setCallback(new SaleBannerDialog.Callback() {
            @Override
            public void onBannerClick(BannerPayload payload) {
                try {
                    Bundle bundle = new Bundle();
                    // Any failure in logging or launching the purchase is caught here so that a
                    // tap on the banner cannot crash the screen.
                    bundle.putString("install", payload.getProductId());
                    FirebaseAnalytics.getInstance(getContext()).logEvent("SALE_BANNER_EVENT", bundle);
                    BillingManager.getInstance().getBillingClient(getContext())
                            .launchPurchaseFlow((Activity) getContext(), payload.getProductId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onBannerDismiss(BannerPayload payload) {

            }
        });
        // Both the banner show and the purchase launch cast the context, so this needs the view's
        // context to be a ProgressActivity.
        saleBannerDialog.show(((ProgressActivity) getContext()).getSupportFragmentManager(), "");
    }

    /**
     * Covers the screen with a loading dialog, preloads ads at once, and after
     * AppConstants.progressIntervalMillis shows either a cross-promo ad or an interstitial, then
     * dismisses the dialog.
     */
    private void showInterstitialAd() {
        String message = getContext().getResources().getString(R.string.loading_ad);
        progressDialog = AppHelper.createProgressDialog(getContext(), message);
        progressDialog.show();
        // The preload is posted first, so it starts before the delayed runnable that actually
        // shows the ad.
        handler.post(new Runnable() {
            @Override
            public void run() {
                AdManager.Companion.getInstance().preload(getContext().getApplicationContext());

            }
        });
        // The delay gives the preload time to finish; the runnable checks resumed again because
        // the screen may have been paused while it waited.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only a run triggered by SHOW_FULL_SCREEN_AD enters this branch; the flag is
                // cleared first so a later progress-driven ad takes the ordinary interstitial
                // path.
                if (showFullScreenAd && resumed) {
                    showFullScreenAd = false;
                    // When remote config allows the cross-promo variant, the cross ad replaces the
                    // interstitial and the method returns early, so no interstitial listener and
                    // no ad timer are set up.
                    if (RemoteConfigManager.getInstance().isVcon1CanShowCrossPromoOnlyForLongProcess(
                            getContext()
                    )) {
                        crossAdShown = true;
                        adShown = true;
                        AdManager.Companion.getInstance().showCrossAd((Activity) getContext());
                        AppPrefs.setFullScreenAdShownStatus(getContext(),
                                true);
                        dismissProgressDialog();
                        FirebaseAnalytics.getInstance(getContext())
                                .logEvent("FULL_SCREEN_CROSS_AD_REPEATED", new Bundle()
                                );
                        // The loading dialog has already been dismissed above, so returning here
                        // skips the final dismiss without leaving the dialog on screen.
                        return;

                    } else {
                        FirebaseAnalytics.getInstance(getContext()).logEvent(
                                "FULL_SCREEN_AD_SHOWN", new Bundle()
                        );
                    }
                }
                // Falls through from the full-screen branch when cross-promo is not allowed, and
                // is also the normal path for progress-driven ads.
                if (resumed) {
                    crossAdShown = true;
                    adShown = true;
                    // Closing either an interstitial or a cross-promo interstitial, or failing to
                    // show an interstitial, starts the ad timer; showing one stamps
                    // AppConstants.lastScanTime, which shouldShowAd compares with its threshold.
                    AdManager.Companion.getInstance().showInterstitial((Activity) getContext(), new AdListener() {
                        @Override
                        public void onAdClosed(AdType adType) {
                            if (adType == AdType.INTERSTITIAL_AD) {
                                startAdTimer();
                            }

                        }

                        @Override
                        public void onCrossPromoClosed(CrossPromoType crossPromoType) {
                            if (crossPromoType == CrossPromoType.CROSS_INTERSTITIAL_AD) {
                                startAdTimer();
                            }

                        }

                        @Override
                        public void onAdFailedToShow(AdType adType) {
                            if (adType == AdType.INTERSTITIAL_AD) {
                                startAdTimer();
                            }

                        }

                        @Override
                        public void onCrossPromoShown(CrossPromoType crossPromoType) {
                            if (crossPromoType == CrossPromoType.CROSS_INTERSTITIAL_AD) {
                                AppConstants.lastScanTime = System.currentTimeMillis();
                            }

                        }

                        @Override
                        public void onAdShown(AdType adType) {
                            if (adType == AdType.INTERSTITIAL_AD) {
                                AppConstants.lastScanTime = System.currentTimeMillis();
                            }

                        }
                    });
                    // The shown status is written to prefs straight after the request, and the
                    // next UPDATE_PROGRESS copies it back into adShown, which stops maybeShowAd
                    // from asking for another ad in the same run.
                    AppPrefs.setFullScreenAdShownStatus(getContext(),
                            true);
                }
                // Runs even when resumed is false, so the loading dialog never outlives the delay.
                dismissProgressDialog();
            }
        }, AppConstants.progressIntervalMillis);
    }

    /**
     * Decides whether an end-of-process ad is allowed: the user must be neither subscribed nor
     * ad-free, no such ad may have been shown yet, remote config must allow it, and either no ad
     * was ever stamped (lastScanTime -1) or more than the remote threshold has passed; with a
     * 60000 ms threshold and an ad 30000 ms ago the result is false.
     */
    private boolean shouldShowAd() {
        return User.instance.getType() != User.Type.SUBSCRIBED &&
                User.instance.getType() != User.Type.AD_FREE && !AppPrefs.hasAdShownOnProcessEnd(getContext()) &&
                RemoteConfigManager.getInstance().isVcon1CanShowInterstitialAfterProcessEnds(getContext()) &&
                (AppConstants.lastScanTime == -1 || System.currentTimeMillis() - AppConstants.lastScanTime >
                        RemoteConfigManager.getInstance().getVcon1MsThresholdForInterstitialAd(getContext())
                );
    }


    /**
     * Posts the status check instead of running it inline, so it executes on the main looper after
     * the current broadcast or callback returns; it needs attachListener to have created handler.
     */
    private void refreshProgress() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onProcessChanged();
            }
        });
    }

    /**
     * The common gate for every ad request: a free user, no ad shown yet in this run, a handler to
     * post to, and no loading dialog already on screen.
     */
    private void maybeShowAd() {
        // When the processing info reports isRetrying, adShown is forced true, so no ad is
        // requested for that run.
        if (usesHardwareEncoder()) {
            adShown = true;
        }
        if (User.instance.getType() == User.Type.FREE && !adShown && handler != null && (progressDialog == null || !progressDialog.isShowing())) {
            // Video and other non-audio processors always request an ad once the gate passes, and
            // the audio counter in prefs is increased by one on each such request.
            if (getProcessorType() != ProcessorsFactory.ProcessorType.AUDIO_CONVERTER && getProcessorType() != ProcessorsFactory.ProcessorType.AUDIO_MERGER && getProcessorType() != ProcessorsFactory.ProcessorType.AUDIO_CUTTER && getProcessorType() != ProcessorsFactory.ProcessorType.AUDIO_TRIMMER) {
                AppPrefs.setFullScreenAdFreqAudio(getContext(), AppPrefs.getFullScreenAdFreqAudio(getContext()) + 1);
                showInterstitialAd();
            } else {
                // audio case
                if (AppConstants.lastErrorCode - AppPrefs.getFullScreenAdFreqAudio(getContext()) >= RemoteConfigManager.getInstance().getInterstitialAdFrequencyAudio(getContext()) - 1L) {
                    // Audio processors show an ad only when AppConstants.lastErrorCode is ahead of
                    // the stored audio counter by at least the remote frequency minus one; with a
                    // counter of 3 and a frequency of 2, lastErrorCode must be 4 or more, and that
                    // value then becomes the new counter.
                    showInterstitialAd();
                    AppPrefs.setFullScreenAdFreqAudio(getContext(), AppConstants.lastErrorCode);
                }
            }
        }
    }

    /**
     * Ends the current run everywhere except currentProcess: clears the started flag and the
     * static newConversion flag, empties the manager and the pending-batch holder, stops listening
     * for broadcasts and turns off the single-process pref that makes onResume resume a run.
     */
    private void resetState() {
        started = false;
        AppConstants.newConversion = false;
        BatchProcessManager.getInstance().reset();
        fileHelper.clear(getContext());
        unregisterReceiver();
        AppPrefs.setSingleProcess(getContext(), false);
    }

    /**
     * Forwards the flag as the first argument of updateDialog together with the last deletion
     * result; the cancel, dismiss and empty-batch paths pass false while onSuccessAction and
     * retryConversion pass true.
     */
    private void notifyListenerFinished(boolean canceled) {
        if (listener != null) {
            listener.updateDialog(canceled, originalFileDeleted);
        }
    }

    /**
     * Starts the processing service, as a foreground service from Android O onward as the platform
     * requires for background starts, and opens ProgressActivity when this presenter is not
     * already showing one.
     */
    private void startBatchService(Context context) {
        if (serviceStarted) return;
        try {
            Intent intent = new Intent(context, BatchProcessingService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            serviceStarted = false;
            // started is true after attachView, so a presenter that already has a view does not
            // launch a second progress screen.
            if (!started) {
                context.startActivity(new Intent(context, ProgressActivity.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Chooses what the screen shows next: the last process still held by the manager, else a
     * pending batch loaded through the holder, else the run is finished and reset.
     */
    private void processNextBatch() {
        BatchProcessManager batchProcessManager = BatchProcessManager.getInstance();
        int count = batchProcessManager.getProcessCount();
        // Any process left in the manager takes priority; the last one is selected and the view
        // refreshed without touching the holder.
        if (count > 0) {
            List<BatchProcess> processList = batchProcessManager.getAllProcesses();
            currentProcess = processList.get(count - 1);

            refreshProgress();
            return;
        }
        // A saved batch is loaded only when the manager is empty; a load error ends the screen
        // like an empty batch, and success continues in loadBatch.
        if (fileHelper.hasPendingBatch(getContext()) && batchProcessManager.getAllProcesses().isEmpty()) {
            fileHelper.load(getContext(), new BatchLoadCallback() {
                @Override
                public void onError(Throwable t) {
                    resetState();
                    notifyListenerFinished(false);
                }

                @Override
                public void onLoaded(String uri) {
                    loadBatch(uri);
                }
            });
            return;
        }
        // Reached when neither the manager nor the holder has work, which closes the screen with
        // updateDialog(false, ...).
        resetState();
        notifyListenerFinished(false);
    }

    private LocalBroadcastManager getBroadcastManager() {
        return LocalBroadcastManager.getInstance(getContext());
    }

    /**
     * Pushes progress figures to the view on the main looper and shows the software-encoding
     * warning only while the processing info reports that the media API attempt failed; any other
     * state clears that warning line.
     */
    private void updateProgress(final float progress, final String avgFrameSec,
                                final String outputFileSize) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                getView().onProgress(progress,
                        avgFrameSec, outputFileSize);
                if (isRetryingWithSoftware()) {
                    getView().setExtraInfo(getContext().getString(R.string.retrying_with_software_encoding)
                            , R.drawable.ic_warning_yellow_24dp
                    );

                } else {
                    getView().setExtraInfo(null, 0);
                }
            }
        });

    }

    /**
     * Lazy creation means the same receiver object is handed to both register and unregister
     * calls.
     */
    private BroadcastReceiver getReceiver() {
        if (receiver == null) {
            createReceiver();
        }
        return receiver;
    }

    /**
     * Every call depends on view being set by attachView; a missing view fails here.
     */
    private Context getContext() {
        return view.getContext();
    }


    /**
     * Sends the job's extra string as the executed command in feedback; it is null when there is
     * no current job.
     */
    private String getExecutedCommand() {
        if (currentProcess == null) return null;
        return currentProcess.getProcessingInfo().getExtraString();
    }


    /**
     * Builds a display path under the persisted storage location: everything before
     * /Video_Converter is dropped from the output path and the persisted path is prefixed, so
     * "/storage/emulated/0/Movies/Video_Converter/a.mp4" with persisted "P" becomes
     * "P/Video_Converter/a.mp4"; it returns null without persisted access or path.
     */
    private String getOutputPath() {
        String outPath = null;
        if (FileHelper.hasPersistedUriAccess(getContext())) {
            String persisted = FileHelper.getPersistedPath(getContext());
            String outputFilePath = getOutputFilePath();
            // When the marker is absent the whole output path is appended unchanged to the
            // persisted path.
            int ix = outputFilePath.indexOf("/Video_Converter");
            if (ix != -1) {
                outputFilePath = outputFilePath.substring(ix);
            }
            if (persisted != null)
                outPath = persisted + outputFilePath;
        }
        return outPath;
    }

    /**
     * Supplies the stored file-info message for the feedback screen; null when there is no current
     * job.
     */
    private String getFileInfo() {
        if (currentProcess == null) return null;
        return currentProcess.getProcessingInfo().getFileInfoMsg();

    }


    /**
     * Returns the input file size of the current job, which handleSuccess formats as the input
     * size in the compression stats.
     */
    private long getDuration() {
        return currentProcess.getProcessingInfo().getInputFileSize();
    }


    /**
     * Formats the source dimensions as WIDTHxHEIGHT, swapping them for rotations other than 0 and
     * 180, so 1920 wide by 1080 high at 90 degrees gives "1080x1920".
     */
    private String getResolution(ProcessingInfo info) {
        String res;
        try {
            if (info.getOriginalRotationAngle() == 0 || info.getOriginalRotationAngle() == 180) {
                res = info.getOriginalWidth() + "x"
                        + info.getOriginalHeight();
            } else {
                res = info.getOriginalHeight() + "x"
                        + info.getOriginalWidth();
            }
        } catch (Exception ignored) {
            // An empty string on failure makes computeScaledSize fail its parse as well, so the
            // output size also ends up empty.
            res = "";
        }
        return res;
    }

    /**
     * Reads RemoteConfigManager's getLimitBugReportToVersion value; showResult compares it with 4
     * to decide whether sending a report is enabled.
     */
    private Long getAdInterval() {
        return RemoteConfigManager.getInstance().getLimitBugReportToVersion(getContext());
    }

    /**
     * Prefers the output model's directory joined directly to its file name with no separator
     * added, and falls back to the stored output path when the model or its directory is missing.
     */
    private String getOutputFilePath() {
        if (currentProcess.getProcessingInfo().getOutputMediaModel() != null &&
                currentProcess.getProcessingInfo().getOutputMediaModel().getDirectory() != null) {
            return currentProcess.getProcessingInfo().getOutputMediaModel()
                    .getDirectory() + currentProcess.getProcessingInfo().getOutputMediaModel()
                    .getFileName();
        } else {
            return currentProcess.getProcessingInfo().getOutputFilePath();
        }
    }

    /**
     * Returns the size string to display, preferring the output dimensions
     * stored on the processing info over the selected resolution.
     */
    private String getDisplaySize(ProcessingInfo processingInfo) {
        // The stored output dimensions are used when present; the fallback scales the source
        // resolution to the selected size.
        if (processingInfo.getORes() == null) {
            // Fallback: compute from scale ratio
            return computeScaledSize(processingInfo.getSelectedResolution(), getResolution(processingInfo));
        }
        return processingInfo.getORes().getWidth() + "x" + processingInfo.getORes().getHeight();
    }

    /**
     * Scales the source so that its shorter side equals the selected size and rounds both sides
     * down to even numbers; "1920x1080" with "720" gives "1280x720", and "1366x768" with "480"
     * gives width 853.75, truncated to 853 and made even as 852, so "852x480".
     */
    private String computeScaledSize(String selectedSizeStr, String srcSize) {
        try {
            // A malformed source or selected size throws here and the catch returns an empty
            // string instead of a size.
            int outHeightSrc = Integer.valueOf(srcSize.split("x")[1]);
            int outWidthSrc = Integer.valueOf(srcSize.split("x")[0]);

            // dimensions are rounded down to even values
            int newOutHeight = (int) ((float) outHeightSrc / Math.min(outWidthSrc, outHeightSrc) * Integer.parseInt(selectedSizeStr));
            // Clearing the lowest bit rounds an odd value down to the next even one, e.g. 853
            // becomes 852, while even values stay as they are.
            newOutHeight &= ~1;
            int newOutWidth = (int) ((float) outWidthSrc / Math.min(outWidthSrc, outHeightSrc) * Integer.parseInt(selectedSizeStr));
            newOutWidth &= ~1;

            return newOutWidth + "x" + newOutHeight;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private ProcessingInfo getProcessingInfo() {
        return currentProcess.getProcessingInfo();
    }


    private ProcessorsFactory.ProcessorType getProcessorType() {
        return currentProcess.getProcessingInfo().getProcessorType();
    }

    private ProcessingView getView() {
        return view;
    }

    /**
     * Listens for the five broadcasts the receiver handles; it is called from onResume when a
     * single process is active and undone by onPauseView and resetState.
     */
    public void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("NEW_CONVERSION");
        filter.addAction("DATASET_CHANGE");
        filter.addAction("UPDATE_PROGRESS");
        filter.addAction("PROCESS_COMPLETE");
        filter.addAction("SHOW_FULL_SCREEN_AD");
        getBroadcastManager().registerReceiver(getReceiver(), filter);
    }


    /**
     * A job whose output lands in the temp directory is treated as special, and handleSuccess then
     * shows no output path message for it.
     */
    boolean isSpecialCommand() {
        return getOutputFilePath() != null && getOutputFilePath().contains(AppConstants.tempDir);
    }

    /**
     * Binds the view, marks the screen as started so startBatchService does not open another
     * ProgressActivity, and creates a new pending-batch holder that the reset and batch paths rely
     * on.
     */
    public void attachView(ProcessingView view
    ) {
        this.view = view;
        started = true;
        fileHelper = new BatchCallbackHolder();

    }

    /**
     * Synchronized so that direct calls and posted refreshes of the status check do not run into
     * each other on this presenter.
     */
    public synchronized void onProcessChanged() {
        handleProcessStatus();
    }

    /**
     * Asks other components through a local broadcast to start the ad timer after an interstitial
     * or cross-promo ad ends or fails.
     */
    public void startAdTimer() {
        getBroadcastManager().sendBroadcast(new Intent("START_TIMER_FOR_AD"));
    }

    /**
     * Builds a one-file BatchProcess, makes it current, refreshes the view, replaces whatever the
     * manager held with it and starts the service; any exception is only printed and leaves the
     * previous state in place.
     */
    public void startSingleProcess(Context context, ProcessorsFactory.ProcessorType processorType,
                                   FilterOption
                                           mediaFile,
                                   ProcessingInfo processingInfo) {
        try {
            // Clearing the shown status and setting the single-process pref prepare the new run:
            // the next progress broadcast sees no ad yet and onResume knows to register the
            // receiver.
            AppPrefs.setFullScreenAdShownStatus(context,
                    false);
            AppPrefs.setSingleProcess(context, true);
            AppConstants.newConversion = true;
            BatchProcess.Builder builder = new BatchProcess.Builder();
            builder.addMediaFile(mediaFile);
            builder.setProcessingInfo(processingInfo);
            builder.setProcessorType(processorType);
            BatchProcess process;
            process = builder.build(context);
            // The job becomes current before the manager is reset, so the status check right below
            // already sees it.
            currentProcess = process;
            onProcessChanged();
            // The manager is emptied first so the new job is its only process and processNextBatch
            // selects it.
            BatchProcessManager.getInstance().reset();
            BatchProcessManager.getInstance().addProcess(process);
            // Has no effect on a presenter with a view attached except starting the service, since
            // started suppresses the extra ProgressActivity.
            startBatchService(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same sequence as startSingleProcess, but every file in the list is added to the one
     * BatchProcess, in list order.
     */
    public void startMultiProcess(Context context, ProcessorsFactory.ProcessorType processorType,
                                  List<FilterOption> mediaFileList,
                                  ProcessingInfo processingInfo) {
        try {
            AppPrefs.setFullScreenAdShownStatus(context,
                    false);
            AppPrefs.setSingleProcess(context, true);
            AppConstants.newConversion = true;
            BatchProcess.Builder builder = new BatchProcess.Builder();
            for (FilterOption option : mediaFileList) {
                builder.addMediaFile(option);
            }
            builder.setProcessingInfo(processingInfo);
            builder.setProcessorType(processorType);
            BatchProcess process;
            process = builder.build(context);
            currentProcess = process;
            onProcessChanged();
            BatchProcessManager.getInstance().reset();
            BatchProcessManager.getInstance().addProcess(process);
            startBatchService(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The argument is ignored; the listener is cleared whatever instance is passed.
     */
    public void detachListener(ProgressListener progressListener) {
        listener = null;
    }

    /**
     * Paired with registerReceiver through the shared lazily created receiver.
     */
    public void unregisterReceiver() {
        getBroadcastManager().unregisterReceiver(getReceiver());
    }

    @Override
    public void onNegative() {
        // Opens the output for playback: the output model's URI when present, otherwise a file
        // path under /storage/emulated/, otherwise an info dialog explaining that playback is not
        // possible.
        boolean isAudio = AppHelper.isAudioProcessor(currentProcess.getProcessorType());
        String filter = isAudio ? "audio/*" : "video/*";
        if (currentProcess != null && getProcessingInfo().getOutputMediaModel() != null) {
            AppHelper.viewMediaFile(getContext(), Uri.parse(getProcessingInfo().getOutputMediaModel().getUriString()), filter);
        } else if (currentProcess != null && getProcessingInfo().getOutputFilePath().contains("/storage/emulated/")) {
            AppHelper.openMediaFile(getContext(), getProcessingInfo().getOutputFilePath(), isAudio);
        } else {

            AppHelper.showInfoDialog(getContext(), getContext().getString(R.string.attention),
                    getContext().getString(R.string.play_error_msg_after_processing),
                    null);
        }
    }

    @Override
    public void onFaq() {
        AppHelper.showFaqPage((AppCompatActivity) getView().getContext());
    }

    @Override
    public void onRemoveAd() {
        // Opens the purchase module from the remove-ad action with the source tag remove_ad.
        AppHelper.showPurchaseModule((AppCompatActivity) getContext(), "remove_ad", 2);
    }

    /**
     * Closes the screen after success with updateDialog(true, ...) once all run state has been
     * reset.
     */
    @Override
    public void onSuccessAction() {
        resetState();
        notifyListenerFinished(true);
    }

    /**
     * Shows the sent confirmation first, then uploads the bug report for the process at the
     * manager's current index; any failure, such as an empty manager, is swallowed.
     */
    @Override
    public void onSendReport() {
        getView().showReportSent();
        try {
            String processId = BatchProcessManager
                    .getInstance()
                    .getProcess(BatchProcessManager.getInstance().getCurrentProcessIndex())
                    .getProcessId();

            BugReportManager.getInstance().uploadBugReport(getContext(), processId);
        } catch (Exception exception) {
            // ignore
        }
    }

    @Override
    public void onFeedback() {
        // The file info and executed command may be null with no current job; the output URI is
        // added only when it can be read, so a missing output model just leaves that extra out.
        String fileInfo = getFileInfo();
        String executedCommand = getExecutedCommand();
        Intent intent = new Intent(((AppCompatActivity) getContext()), FeedbackActivity.class);
        intent.putExtra("file_info_msg_for_feedback", fileInfo);
        intent.putExtra("executed_command_for_feedback", executedCommand);
        try {
            String path = currentProcess.getProcessingInfo().getOutputMediaModel().getUriString();
            intent.putExtra("output_file_path_for_feedback", path);
        } catch (Exception exception) {
            // do nothing
        }
        getContext().startActivity(intent);
    }

    @Override
    public void onCancel() {
        // The broadcast asks the running work to stop, and the local state is reset right after
        // without waiting for a reply.
        Intent intent = new Intent("CANCEL_CONVERSION");
        getBroadcastManager().sendBroadcast(intent);
        resetState();
        notifyListenerFinished(false);
    }

    @Override
    public void goBack() {
    }

    /**
     * Discards the bug report kept for the current process before closing, with errors ignored, so
     * that a dismissed failure leaves no stored report behind.
     */
    @Override
    public void onDismiss() {
        try {
            String processId = BatchProcessManager
                    .getInstance()
                    .getProcess(BatchProcessManager.getInstance().getCurrentProcessIndex())
                    .getProcessId();

            BugReportManager.getInstance().deleteBugReport(processId);
        } catch (Exception exception) {
            // do nothing
        }
        resetState();
        notifyListenerFinished(false);
    }

    @Override
    public void onShare() {
        // Shares the output the same way onNegative opens it: a URI from the output model first,
        // then a path under /storage/emulated/, then an info dialog.
        boolean isAudio = AppHelper.isAudioProcessor(currentProcess.getProcessorType());
        String filter = isAudio ? "audio/*" : "video/*";
        if (currentProcess != null && getProcessingInfo().getOutputMediaModel() != null) {
            ArrayList<Uri> uriArrayList = new ArrayList<>();
            uriArrayList.add(Uri.parse(getProcessingInfo().getOutputMediaModel().getUriString()));
            AppHelper.shareFiles(getContext(), uriArrayList, filter);
        } else if (currentProcess != null && getProcessingInfo().getOutputFilePath().contains("/storage/emulated/")) {
            AppHelper.shareMediaFile(getContext(), getProcessingInfo().getOutputFilePath(),
                    isAudio);
        } else {
            AppHelper.showInfoDialog(getContext(), getContext().getString(R.string.attention),
                    getContext().getString(R.string.share_error_msg_after_processing),
                    null);
        }
    }

    @Override
    public void onRetry() {
        retryConversion();
    }

    /**
     * Handles only request code 911 returning RESULT_OK; when the returned extras name a
     * cross-promo interstitial, the ad timer is started as after any other interstitial.
     */
    public void onCrossPromoResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 911) {
            // Make sure the request was successful
            if (resultCode == Activity.RESULT_OK) {
                Bundle bundle;
                CrossPromoType type = null;
                if (data != null && data.getBundleExtra("KEY_EXTRA_DATA") != null) {

                    bundle = data.getBundleExtra("KEY_EXTRA_DATA");
                    // valueOf throws on an unknown or missing type name, so the extras must carry
                    // a valid CrossPromoType name under KEY_AD_TYPE.
                    type = CrossPromoType.valueOf(bundle.getString("KEY_AD_TYPE"));

                }
                if (type == CrossPromoType.CROSS_INTERSTITIAL_AD) {
                    startAdTimer();
                }
            }
        }
    }

    /**
     * Deletes the job's input file after the user confirms, marking the process as deleting while
     * the request runs and recording -1 for failure or 1 for success as its original-deleted
     * state.
     */
    @Override
    public void onDeleteOriginal() {
        AppHelper.showConfirmDialog(getContext(), null, getContext().getString(R.string.delete_file),
                getContext().getString(R.string.delete_original_file_msg), new ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        currentProcess.setDeletingOriginal(true);
                        getView().showDeleteLoading();
                        AppHelper.deleteOriginalFile(currentProcess.getProcessingInfo().getInputFileUri(), (Activity) getContext(),
                                new FileHelper.CompletionCallback() {
                                    @Override
                                    public void onComplete(boolean success, Throwable t) {
                                        // The result is kept so that the next updateDialog call
                                        // reports whether the original was removed.
                                        originalFileDeleted = success;
                                        currentProcess.setDeletingOriginal(false);
                                        if (!success) {
                                            // On failure the state is set at once and the event is
                                            // logged, with the throwable attached when there is
                                            // one; the message dialog and view update are posted
                                            // to the main looper.
                                            currentProcess.setOriginalDeleted(-1);
                                            Bundle bundle = new Bundle();
                                            if (t != null) {
                                                bundle.putSerializable("FAILED", t);
                                            }

                                            FirebaseAnalytics.getInstance(getContext()).logEvent("ORIGINAL_FILE_DELETE_FAIL", bundle);
                                            // The dialog is skipped when the context is no longer
                                            // alive, which avoids showing it on a finished
                                            // activity.
                                            mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!AppHelper.isContextAlive(getContext(),
                                                            null)) {
                                                        return;
                                                    }
                                                    AppHelper.showMessageDialog(getContext(),
                                                            getContext().getString(R.string.attention),
                                                            getContext().getString(R.string.delete_fail_permission_error_msg), false, null);
                                                    getView().showDeleteResult(false);
                                                }
                                            });
                                        } else {
                                            // On success the deleted state is set inside the
                                            // posted runnable, so it changes on the main looper
                                            // before the view shows the result.
                                            mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    currentProcess.setOriginalDeleted(1);
                                                    if (!AppHelper.isContextAlive(getContext(),
                                                            null)) {
                                                        return;
                                                    }
                                                    getView().showDeleteResult(true);
                                                }
                                            });
                                        }

                                    }
                                });
                    }
                });
    }

    /**
     * Drops every queued refresh, progress and delayed ad runnable and closes the loading dialog,
     * so nothing posted later touches a destroyed view.
     */
    public void onDestroyView() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            dismissProgressDialog();
        }
    }

    /**
     * Free users get an ad preload; every user starts observing store products and asks for a
     * product refresh, whose result arrives in handleSkuList.
     */
    public void onStart() {
        if (User.instance.getType() == User.Type.FREE) {
            AdManager.Companion.getInstance().preload(getContext().getApplicationContext());
        }
        observePurchases();
        preloadAds();
    }

    /**
     * Releases ad resources whenever the screen pauses; onStart preloads them again.
     */
    public void onPause() {
        AdManager.Companion.getInstance().release();
    }


    /**
     * Maps the current status to the screen: success ends progress and shows the success path,
     * failed and retryable statuses end progress and show the failure, and any other status leaves
     * the view as it is.
     */
    private void handleProcessStatus() {
        if (currentProcess == null) return;
        switch (currentProcess.getStatusCode()) {
            case SUCCESSFUL:
                hideProgressView();
                handleSuccess();
                break;
            case FAILED:
            case RETRYABLE:
                hideProgressView();
                showFailure(currentProcess.getStatusDetails());
                break;
            default:
                break;
        }
    }

    public void onResumeProcess() {
        handleProcessStatus();
    }

    /**
     * Marks the screen as paused so pending ad runnables show nothing, detaches the view callbacks
     * and stops receiving broadcasts until the next onResume.
     */
    public void onPauseView() {
        resumed = false;
        getView().setListener(null);
        unregisterReceiver();
    }

    /**
     * Restores the handled flag written by saveState so a recreated activity does not repeat the
     * deep link.
     */
    void restoreState(Bundle savedState) {
        this.deepLinkHandled = savedState.getBoolean("deep_link_handled");
    }

    /**
     * Marks the screen resumed, reattaches the view callbacks, handles a deep link at most once,
     * and resumes tracking when a single-process run is active.
     */
    public void onResume() {
        resumed = true;
        getView().setListener(BatchProcessPresenter.this);
        // The deep-link URI is read from the activity's launch intent on every resume, but
        // deepLinkHandled limits it to one handling.
        Intent intent = ((Activity) getContext()).getIntent();
        if (intent != null) {
            deepLinkUri = intent.getStringExtra("deep_link_uri");
        }
        if (deepLinkUri != null && !deepLinkUri.isEmpty() && !deepLinkHandled) {
            handleDeepLink(Uri.parse(deepLinkUri));
            deepLinkHandled = true;
        }
        // The pref set by startSingleProcess and cleared by resetState decides whether there is a
        // run to follow after a pause or recreation.
        if (AppPrefs.isSingleProcess(getContext())) {
            registerReceiver();
            processNextBatch();
        }

    }

    /**
     * Routes /products to the purchase screens and /offer to a pending sale offer; any other path
     * is ignored.
     */
    private void handleDeepLink(Uri uri) {

        // Without show parameters the general purchase module opens; with them the premium page
        // receives every show value in order.
        if (Objects.equals(uri.getPath(), "/products")) {
            List<String> showValues = uri.getQueryParameters("show");
            if (showValues.isEmpty()) {
                AppHelper.showPurchaseModule(((AppCompatActivity) getContext()), "involuntary_open_progress_screen", 2);
            } else {
                AppHelper.showPremiumPage(((AppCompatActivity) getContext()), "from_deep_link", 2, new ArrayList<String>(showValues));
            }

        } else if (Objects.equals(uri.getPath(), "/offer")) {

            // Both product ids must be present for an offer; otherwise the title is stored but no
            // banner is prepared.
            String baseProductId = uri.getQueryParameter("base_product_id");
            String discountedProductId = uri.getQueryParameter("discounted_product_id");
            uri.getQueryParameter("duration");

            offerTitle = uri.getQueryParameter("title");

            // The offer waits for the next product list; refreshing products triggers the
            // observer, and handleSkuList shows the banner once both ids are found.
            if (baseProductId != null && discountedProductId != null) {
                offerPending = true;
                this.discountedProductId = discountedProductId;
                this.baseProductId = baseProductId;
                preloadAds();
            }
        }
    }

    /**
     * Pairs with restoreState under the same key.
     */
    void saveState(Bundle bundle) {
        bundle.putBoolean("deep_link_handled", deepLinkHandled);
    }


    /**
     * Sets the listener and checks the current status at once, so a job that already finished
     * while no listener was attached is shown immediately; it also creates the main-looper handler
     * the posting methods need.
     */
    public void attachListener(ProgressListener progressListener) {
        this.listener = progressListener;
        handleProcessStatus();
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
    }

    /**
     * Builds the broadcast receiver that turns service messages into view updates, status checks
     * and ad checks.
     */
    private void createReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts without an action are ignored before the switch, which keeps it from
                // comparing against a null action.
                if (intent == null || intent.getAction() == null) return;

                switch (intent.getAction()) {
                    // Updates progress, then copies the shown status from prefs so an ad shown by
                    // this or another presenter blocks another one; an ad is tried only if remote
                    // config allows ads after a process starts.
                    case "UPDATE_PROGRESS":
                        float progress = intent.getFloatExtra("progress"
                                , 0f);
                        String time = intent.getStringExtra("current_processing_time");
                        String outputSize = intent.getStringExtra("output_file_size");
                        updateProgress(progress, time, outputSize);
                        adShown = AppPrefs.isFullScreenAdShownStatus(getContext());
                        if (RemoteConfigManager.getInstance().isVcon1CanShowInterstitialAfterProcessStarts(getContext())) {
                            maybeShowAd();
                        }
                        break;
                    case "DATASET_CHANGE":
                        break;
                    // Clears the ad guard for the next job, selects the next process or finishes,
                    // and checks the status of the process now current.
                    case "PROCESS_COMPLETE":
                        adShown = false;
                        processNextBatch();
                        handleProcessStatus();
                        break;
                    // Marks a new conversion in the static flag and allows one more ad for it.
                    case "NEW_CONVERSION":
                        AppConstants.newConversion = true;
                        adShown = false;
                        break;
                    // Arms the full-screen branch of showInterstitialAd and tries to show an ad at
                    // once, subject to the usual gate in maybeShowAd.
                    case "SHOW_FULL_SCREEN_AD":
                        adShown = false;
                        showFullScreenAd = true;
                        maybeShowAd();
                        break;

                }
            }
        };
    }


    /**
     * Observes with the context as lifecycle owner, so the context must implement LifecycleOwner
     * and updates stop when it is destroyed.
     */
    private void observePurchases() {
        BillingManager.getInstance().getBillingClient(getContext()).getProducts()
                .observe((LifecycleOwner) getContext(), skuDetails -> handleSkuList(skuDetails));
    }

    /**
     * Reads whether the media API attempt failed; a missing job or processing info counts as false
     * instead of throwing.
     */
    private boolean isRetryingWithSoftware() {
        try {
            return currentProcess.getProcessingInfo().isTriedAndFailedMediaApi();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the processing info's isRetrying flag; a missing job or processing info counts as
     * false, and maybeShowAd skips the ad when it is true.
     */
    private boolean usesHardwareEncoder() {
        try {
            return currentProcess.getProcessingInfo().isRetrying();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Failures carry no saved path, an original-deleted state of 0 and no report button flag.
     */
    private void showFailure(String message) {

        showResult(false, null, message
                , 0, false);
    }

    /**
     * Forwards the outcome to the view and, only on failure, also shows the message and decides
     * whether retry and send-report are offered.
     */
    private void showResult(boolean success, String savedPath, String message, int originalDeleted,
                            boolean showSendReport) {
        getView().showResult(success, savedPath, message, originalDeleted, showSendReport);
        if (!success) {
            getView().showMessage(message);
            long adInterval = getAdInterval();
            boolean showRetry = false;
            // Sending a report is enabled only when the remote value from getAdInterval is at most
            // 4 and the message matches the generic processing-failed text, ignoring case.
            boolean sendReport = 4L >= adInterval && message != null
                    && message.equalsIgnoreCase(getContext().getString(R.string.processing_failed));
            // An interrupted run gets its partial output deleted and is the only failure that
            // offers retry.
            if (message != null && message.equalsIgnoreCase(getContext().getString(R.string.processing_failed_due_to_interrupt))) {
                AppHelper.deleteFile(currentProcess.getProcessingInfo().getOutputFilePath());
                showRetry = true;
            }

            getView().showRetry(showRetry);
            getView().setSendReportEnabled(sendReport);
        }
    }

    /**
     * While an offer is pending, looks up the discounted and base products in the refreshed list
     * and builds a banner payload from both; any exception is swallowed so a bad product entry
     * cannot crash the observer.
     */
    private void handleSkuList(List<BillingProduct> skuDetails) {
        try {
            if (offerPending) {
                BillingProduct discountedProduct = null;
                BillingProduct baseProduct = null;

                // Each entry is checked against both ids, so when an id occurs more than once the
                // last matching entry wins.
                for (BillingProduct skuDetail : skuDetails) {
                    if (discountedProductId != null && skuDetail != null && (skuDetail.getProductId().equals(discountedProductId))) {

                        discountedProduct = skuDetail;
                    }
                    if (baseProductId != null && skuDetail != null && (skuDetail.getProductId().equals(baseProductId))) {

                        baseProduct = skuDetail;
                    }
                }

                // The banner needs both products; if either is missing the offer stays pending for
                // the next product update.
                if (discountedProduct != null && baseProduct != null) {
                    BannerPayload payload = new BannerPayload(discountedProduct.getProductId(),
                            offerTitle != null && !offerTitle.isEmpty() ? offerTitle : getContext().getString(R.string.discount),

                            AppHelper.bytesToMb(baseProduct.getPriceAmountMicros()),
                            AppHelper.bytesToMb(discountedProduct.getPriceAmountMicros()),
                            discountedProduct.getCurrencyCode(),
                            0L,
                            discountedProduct.getBillingPeriod()

                    );
                    // Clearing the flag before showing keeps later product updates from opening a
                    // second banner.
                    offerPending = false;
                    showSaleBanner(payload);
                }
            }
        } catch (Exception e) {

        }
    }


    /**
     * Shows success details: video conversions first get size and resolution stats, then every job
     * gets the result view, and an end-of-process ad is requested once when shouldShowAd allows
     * it.
     */
    private void handleSuccess() {
        if (getProcessorType() == ProcessorsFactory.ProcessorType.VIDEO_CONVERTER) {
            long outputFileSize = getProcessingInfo().getOutputFileSize();

            // An output size of -1 falls back to the output model's size when such a model exists.
            if (outputFileSize == -1 && getProcessingInfo().getOutputMediaModel() != null) {

                outputFileSize = getProcessingInfo().getOutputMediaModel().getSize();

            }

            // Input and output byte sizes are formatted for display, and the input and output
            // resolutions come from getResolution and getDisplaySize.
            String inputSizeString = AppHelper.formatFileSize(getDuration());
            String outputSizeString = AppHelper.formatFileSize(outputFileSize);
            String inputSize = getResolution(getProcessingInfo());
            String outputSize = getDisplaySize(getProcessingInfo());

            getView().showCompressionStats(inputSizeString, outputSizeString, inputSize, outputSize);
        }
        // Special temp-directory jobs show no path message; others show the full output path.
        String message = isSpecialCommand() ? null : getOutputFilePath();
        // The report flag passed to the view is true only for the video converter, audio converter
        // and video-to-audio processors.
        showResult(true, getOutputPath(), message, currentProcess.getOriginalDeleted(),
                (getProcessorType() == ProcessorsFactory.ProcessorType.VIDEO_CONVERTER ||
                        (getProcessorType() == ProcessorsFactory.ProcessorType.AUDIO_CONVERTER) ||
                        getProcessorType() == ProcessorsFactory.ProcessorType.VIDEO_TO_AUDIO));

        // Setting the pref before asking for the ad makes later successes fail shouldShowAd, and
        // clearing adShown lets maybeShowAd pass its own gate this time.
        if (shouldShowAd()) {
            adShown = false;
            AppPrefs.setHasAdShownOnProcessEnd(getContext(), true);
            maybeShowAd();
        }
    }

    /**
     * Refreshes store products; the observer set up in observePurchases then delivers them to
     * handleSkuList.
     */
    private void preloadAds() {
        BillingManager.getInstance().getBillingClient(getContext()).refreshProducts();
    }

    /**
     * Implemented by the progress screen to learn when processing ends and how the closing dialog
     * should look.
     */
    public interface ProgressListener {
        /**
         * The first argument receives the flag passed to notifyListenerFinished and the second the
         * last original-file deletion result.
         */
        void updateDialog(boolean success, boolean deletionSuccess);

        /**
         * When the processing is finished (Not canceled)
         */
        void onFinished();
    }


}
