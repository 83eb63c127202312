package com.draranor.audio_video_manager.common;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.draranor.audio_video_manager.adController.RemoteConfigManager;
import com.draranor.audio_video_manager.adController.RewardedAdManager;
import com.draranor.audio_video_manager.batch_processing.batchlistscreen.BatchListActivity;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcessManager;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.video_converter_compressor.R;
import com.brarazo.mediapicker.domain.model.FilterOption;

import app.dialogutils.AppHelper;
import app.dialogutils.DialogCallback;
import app.listeners.RewardCallback;
import app.notification.PaymentHelper;
import app.progress.ProgressDefaults;

import java.util.List;

/**
 * Base of the processing screens: the UI handler, the loading dialog, the info-extraction
 * watchdog and its timeout, the banner ad holder, the rewarded ad, the purchase prompt, the
 * name/start step before a job, and the hand-off of jobs to the processing service or the batch
 * list.
 */
public abstract class BaseProcessingActivity extends AppCompatActivity {
    // Ad holder
    protected LinearLayout adHolderLayout;
    protected View removeAdButton;
    public RewardedAdManager rewardedAdManager;
    // Set by subclasses once their views exist; set here once onCreate has run.
    protected boolean isInitialized;
    protected boolean isActivityReady;
    // Extraction watchdog: progressCallback is posted adInterval ms after each probe start and
    // retries it while isBatchMode is false, at most batchSize times (completedCount counts them).
    protected boolean isBatchMode;
    protected int completedCount;
    protected int batchSize;
    protected long adInterval;
    protected Runnable progressCallback;
    // Interstitial hand-off: pendingAction starts the job once the ad is done.
    protected boolean processingStarted;
    protected Runnable pendingAction;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private ProgressDialog loadingDialog;
    private Runnable retryTimeout;
    private PurchasePrompt purchasePrompt;
    private View batchGuideAnchor;

    public Handler getUiHandler() {
        return uiHandler;
    }

    protected void onCreateContent() {
    }

    public void onRefresh() {
    }

    protected void onAdsReady() {
    }

    /**
     * Called when info extraction timed out and the user asked to try again.
     */
    protected void retryExtraction() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        batchSize = RemoteConfigManager.getInstance().getRetryCountToInfoExtraction(this);
        adInterval = RemoteConfigManager.getInstance().getWaitTimeToRetryInfoExtraction(this);
        rewardedAdManager = new RewardedAdManager();
        rewardedAdManager.initialize(this, null, this);
        onCreateContent();
        isActivityReady = true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onAdsReady();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        onRefresh();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open purchase prompt.
        if (purchasePrompt != null && purchasePrompt.hide()) return;
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        uiHandler.removeCallbacksAndMessages(null);
        hideLoading();
        rewardedAdManager.release(this);
    }

    public void showLoading(String title, String message) {
        if (isFinishing() || isDestroyed()) return;
        if (loadingDialog == null) {
            loadingDialog = AppHelper.createProgressDialog(this, message);
        }
        loadingDialog.setTitle(title);
        loadingDialog.setMessage(message);
        loadingDialog.show();
    }

    public void hideLoading() {
        // Dismissal failures are ignored, because this can run after the window is gone.
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
        } catch (Exception ignored) {
        }
    }

    /**
     * Arms the extraction timeout. If onProcessingSucceeded does not cancel it within timeoutMs,
     * the loading dialog is closed and, with canRetry, the user is offered retryExtraction;
     * otherwise the failure is only reported.
     */
    public void scheduleRetry(final boolean canRetry, long timeoutMs) {
        if (retryTimeout != null) getUiHandler().removeCallbacks(retryTimeout);
        retryTimeout = new Runnable() {
            @Override
            public void run() {
                retryTimeout = null;
                isBatchMode = true;
                getUiHandler().removeCallbacks(progressCallback);
                hideLoading();
                if (isFinishing() || isDestroyed()) return;
                if (!canRetry) {
                    AppHelper.showToast(BaseProcessingActivity.this, getString(R.string.error_extracting_file), Toast.LENGTH_LONG);
                    return;
                }
                AppHelper.showMessageDialog(BaseProcessingActivity.this, getString(R.string.attention),
                        getString(R.string.error_extracting_file) + "\n" + getString(R.string.try_again_msg_on_fail),
                        true, new DialogCallback() {
                            @Override
                            public void onPositive() {
                                retryExtraction();
                            }

                            @Override
                            public void onNegative() {
                            }
                        });
            }
        };
        getUiHandler().postDelayed(retryTimeout, timeoutMs);
    }

    /**
     * Extraction finished: the timeout and the watchdog are cancelled.
     */
    public void onProcessingSucceeded() {
        if (retryTimeout != null) {
            getUiHandler().removeCallbacks(retryTimeout);
            retryTimeout = null;
        }
        if (progressCallback != null) {
            getUiHandler().removeCallbacks(progressCallback);
        }
    }

    /**
     * The bottom banner holder; the remove-ad button is bound with it.
     */
    protected LinearLayout showAdHolder() {
        bindRemoveAdButton(View.GONE);
        return findViewById(R.id.ad_holder_bottom);
    }

    protected void bindRemoveAdButton(int visibility) {
        removeAdButton = findViewById(R.id.btn_remove_ad);
        if (removeAdButton == null) return;
        removeAdButton.setVisibility(visibility);
        removeAdButton.setOnClickListener(v -> AppHelper.removeAdPurchaseModule(this));
    }

    protected void bindPurchasePrompt() {
        if (purchasePrompt == null) purchasePrompt = new PurchasePrompt(this);
        purchasePrompt.bindPurchasePrompt();
    }

    public void showPurchasePrompt(boolean showWatchAd, boolean showDialog, boolean showReward, String promptTitle,
                                   String promptHint, String purchaseSource, RewardCallback rewardCallback) {
        bindPurchasePrompt();
        purchasePrompt.showPurchasePrompt(showWatchAd, showDialog, showReward, promptTitle, promptHint,
                purchaseSource, rewardCallback);
    }

    /**
     * Asks for the output name before a job: "Start now" proceeds, "Add to queue" only queues.
     */
    protected void requestPayment(final String name, final PaymentHelper.PaymentCallback callback) {
        View layout = getLayoutInflater().inflate(R.layout.file_name_seter, null);
        final EditText editText = layout.findViewById(R.id.editText);
        final CheckBox originalName = layout.findViewById(R.id.original_file_name_check);
        layout.findViewById(R.id.overwriteCheckbox).setVisibility(View.GONE);
        editText.setText(name);
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.DialogTheme)
                .setTitle(R.string.save_as)
                .setView(layout)
                .setPositiveButton(R.string.start_now, null)
                .setNeutralButton(R.string.add_to_queue, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.setOnShowListener(d -> {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> onNameChosen(dialog, editText, originalName, callback, true));
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> onNameChosen(dialog, editText, originalName, callback, false));
        });
        if (!isFinishing() && !isDestroyed()) dialog.show();
    }

    private void onNameChosen(AlertDialog dialog, EditText editText, CheckBox originalName,
                              PaymentHelper.PaymentCallback callback, boolean startNow) {
        String text = editText.getText().toString().trim();
        boolean keepOriginal = originalName.isChecked();
        if (text.isEmpty() && !keepOriginal) {
            editText.setError(getString(R.string.file_name_empty));
            return;
        }
        if (text.contains("/") || text.contains("\\") || text.contains("?") || text.contains("*") || text.contains("\"") || text.contains(":")) {
            editText.setError(getString(R.string.invalid_file_name));
            return;
        }
        dialog.dismiss();
        if (startNow) callback.onProceed(text, keepOriginal);
        else callback.onPending(text, keepOriginal);
    }

    /**
     * Hands one file to the processing service; the progress screen follows.
     */
    protected void startSingleProcessing(ProcessorsFactory.ProcessorType type, FilterOption file, ProcessingInfo info) {
        new ControllerFactory(this).getProcessingController().startSingleProcess(this, type, file, info);
    }

    /**
     * Hands several files as one job (merge) to the processing service.
     */
    protected void startBatchProcessing(ProcessorsFactory.ProcessorType type, List<FilterOption> files, ProcessingInfo info) {
        new ControllerFactory(this).getProcessingController().startMultiProcess(this, type, files, info);
    }

    public void openBatchList(boolean autoStart) {
        Intent intent = new Intent(this, BatchListActivity.class);
        intent.putExtra(ProgressDefaults.EXTRA_AUTO_START, autoStart);
        intent.putExtra("startFromNotification", false);
        startActivity(intent);
    }

    protected void bindBatchViews() {
        batchGuideAnchor = findViewById(R.id.convert_btn);
        if (batchGuideAnchor == null) batchGuideAnchor = findViewById(android.R.id.content);
    }

    /**
     * Tells how many jobs wait in the queue, with an action that opens the batch list.
     */
    protected void refreshBatchGuide() {
        int count = BatchProcessManager.getInstance().getProcessCount();
        if (count <= 0 || isFinishing()) return;
        if (batchGuideAnchor == null) bindBatchViews();
        Snackbar.make(batchGuideAnchor, getString(R.string.in_queue) + ": " + count, Snackbar.LENGTH_LONG)
                .setAction(R.string.start_now, v -> openBatchList(true))
                .show();
    }
}
