/*
 * Shows the batch queue held by BatchProcessManager, lets the user start or cancel it, and follows
 * its progress. It starts BatchProcessingService and then follows local broadcasts
 * (NEW_CONVERSION, UPDATE_PROGRESS, PROCESS_COMPLETE and others) that refresh the list, counters
 * and result panel. For free users, work that must wait behind a full-screen ad (starting the
 * batch, or leaving for OptionSelectorActivity) is stored in pendingAction. That action is posted
 * to mainHandler once the ad closes or fails. A deep link can also open purchase pages, or queue a
 * sale banner that appears once the billing products observed in observeBilling include both offer
 * products. Row actions come back from BatchProcessAdapter through the ProcessActionListener
 * callbacks below.
 */
package com.draranor.audio_video_manager.batch_processing.batchlistscreen;

import android.app.Activity;
import android.app.NotificationManager;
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
import android.os.PowerManager;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatra.sale.banner.BannerPayload;
import com.selsatra.sale.banner.SaleBannerDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draranor.adhelper.util.AdType;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.activity.OptionSelectorActivity;
import com.draranor.audio_video_manager.adController.AdListener;
import com.draranor.audio_video_manager.adController.AdLoader;
import com.draranor.audio_video_manager.adController.AdManager;
import com.draranor.audio_video_manager.adController.RemoteConfigManager;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcess;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcessManager;
import com.draranor.audio_video_manager.batch_processing.service.BatchProcessingService;
import com.draranor.audio_video_manager.bugHandling.BugReportManager;
import com.draranor.audio_video_manager.feedback.FeedbackActivity;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.audio_video_manager.processorFactory.VideoConverter;
import com.draranor.billing.model.BillingProduct;
import com.draranor.video_converter_compressor.R;

import app.billing.BillingManager;
import app.notification.BatchCallbackHolder;
import app.notification.BatchLoadCallback;
import app.notification.ConfirmCallback;
import app.progress.ProgressDefaults;
import app.dialogutils.AppConstants;
import app.dialogutils.AppHelper;
import app.dialogutils.AppPrefs;
import app.dialogutils.DialogCallback;
import app.dialogutils.FileHelper;
import app.dialogutils.ScreenNavStats;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.draranor.cross_promo.helpers.CrossPromoType;

/**
 * Acts as the adapter's action listener (cancel, delete, share, open, feedback, row ads) and as a
 * conversion listener, in addition to handling its own view clicks.
 */
public class BatchListActivity extends AppCompatActivity implements View.OnClickListener, BatchProcessAdapter.ProcessActionListener, VideoConverter.ConversionListener {

    private Toolbar toolbar;
    private RecyclerView batchListView;
    private View emptyMsgView;
    private View batchControlView;

    private ProgressBar progressBar;
    private TextView progressPercentText;
    private TextView counterText;
    private TextView fileNameText;
    private TextView fileCounterText;

    private TextView reportText, failCounterText;
    private Button cancelButton, clearAllButton, closeBatchButton;
    private Button startButton;

    private Button okButton;

    private Button cancelConversionButton, removeAdButton;

    private ImageButton bugReportButton;
    private ConstraintLayout issueReportPanel;
    private CardView closeIssueCard, sendIssueCard;

    /**
     * Package-private so DeleteOriginalConfirm and its runnables can notify rows of this adapter
     * directly.
     */
    BatchProcessAdapter batchAdapter;
    /**
     * Starts true and is only ever cleared. Once false, back presses are routed to the OK or
     * cancel-conversion handlers instead of closing the screen.
     */
    private boolean canGoBack = true;

    protected ProgressDialog loadingDialog;
    /**
     * True while the list is dragged or scrolled and false once it settles. It is used to call
     * stopScroll before leaving or pausing.
     */
    private boolean userScrolling = false;
    private LinearLayoutManager layoutManager;

    /**
     * Blocks maybeShowFullScreenAd while true. It is saved and restored across recreation and
     * reset to false right before each deliberate ad attempt.
     */
    private boolean fullScreenAdShown;
    private BroadcastReceiver actionReceiver;
    private boolean resumed = false;
    /**
     * Set by the SHOW_FULL_SCREEN_AD broadcast. In the delayed ad runnable it selects the
     * cross-promo path and the FULL_SCREEN_AD_SHOWN analytics event.
     */
    private boolean pendingFullScreenAd;
    /**
     * Re-read from the intent on every resume, with true as the default when the extra is missing;
     * true suppresses full-screen ads.
     */
    private boolean startedFromNotification = true;
    private LinearLayout adBannerContainer;
    private AdLoader adLoader;
    private AdLoader itemAdLoader;
    /**
     * True between an /offer deep link and the first billing product list that contains both offer
     * products.
     */
    private boolean offerPending = false;
    /**
     * Cleared when the start is triggered by the auto-start extra, which makes the start skip the
     * pre-start ad path.
     */
    private boolean autoStartEligible = true;
    /**
     * Set only after a start call returns without throwing, so a failed attempt can be retried by
     * a later call.
     */
    private boolean serviceStarted;
    private BatchCallbackHolder callbackHolder;
    /**
     * Null until onCreate; the delete callbacks and ad code check it before posting.
     */
    Handler mainHandler;
    /**
     * Work deferred until an interstitial or cross-promo ad closes or fails. Each ad callback
     * posts it at most once and then clears it; it is volatile because ad callbacks may arrive off
     * the main thread.
     */
    private volatile Runnable pendingAction;
    /**
     * Forwarded to OptionSelectorActivity; it becomes true only when the user finishes the batch
     * through startProcessing.
     */
    private boolean canShowPurchaseOrAd;
    private String deepLinkUri;
    /**
     * Saved in the instance state, so a deep link is handled once even if the activity is
     * recreated.
     */
    private Boolean deepLinkHandled;

    /**
     * For /offer links this holds the discounted product id, while secondProductId holds the base
     * product id.
     */
    private String firstProductId = null;
    private String secondProductId = null;
    private String offerTitle;

    public BatchListActivity() {
        new Handler(Looper.getMainLooper());
        deepLinkHandled = Boolean.FALSE;
    }

    private boolean isAdFreeUser() {
        return User.instance.getType() == User.Type.AD_FREE;
    }

    private boolean isSubscribedUser() {
        return User.instance.getType() == User.Type.SUBSCRIBED;
    }

    private boolean isBatchComplete() {
        return BatchProcessManager.getInstance().isComplete();
    }

    private boolean isBatchRunning() {
        return BatchProcessManager.getInstance().isRunning();
    }

    /**
     * Starts the native ad load on the current itemAdLoader; onShowAd calls it 100 ms after
     * creating that loader.
     */
    private void releaseItemAd() {
        itemAdLoader.loadNative();
    }

    /**
     * Runs on every product list emitted by the billing LiveData and does nothing unless an offer
     * is pending. Both ids are matched against the list, and any exception is swallowed so a bad
     * list never breaks the screen.
     */
    private void applySaleOffer(List<BillingProduct> list) {
        try {
            if (offerPending) {
                BillingProduct firstProduct = null;
                BillingProduct secondProduct = null;
                for (BillingProduct product : list) {
                    // A null id leaves its slot unmatched, so the banner can't appear; if several
                    // products share an id, the last one in the list wins.
                    if (firstProductId != null) {
                        if (product != null && product.getProductId().equals(firstProductId)) {
                            firstProduct = product;
                        }
                    }

                    if (secondProductId != null) {
                        if (product != null && product.getProductId().equals(secondProductId)) {
                            secondProduct = product;
                        }
                    }
                }

                if (firstProduct != null && secondProduct != null) {
                    // The banner gets the discounted product's id, currency and billing period,
                    // then the base price followed by the discounted price. For example, 9,990,000
                    // and 4,990,000 micros become 9.99 and 4.99.
                    BannerPayload bannerPayload = new BannerPayload(firstProduct.getProductId(), (offerTitle == null || offerTitle.isEmpty()) ? getString(R.string.discount) : offerTitle,
                            toMillions(secondProduct.getPriceMicros()), toMillions(firstProduct.getPriceMicros()),
                            firstProduct.getCurrencyCode(), 0L, firstProduct.getBillingPeriod());
                    // The flag is cleared before showing, so later product emissions don't open
                    // the banner again.
                    offerPending = false;
                    showSaleBanner(bannerPayload);
                }
            }
        } catch (Exception exception) {

        }

    }

    // Converts a micro-unit amount to whole units
    private float toMillions(Long amount) {
        // For example, 2,490,000 micros becomes 2.49; the Long is unboxed here.
        return (float) (amount / 1000000.0);
    }

    /**
     * Marking the report as sent stops showBatchResult from offering the panel again; passing true
     * then also greys out and disables the bug button.
     */
    private void sendBugReport() {
        BatchProcessManager.getInstance().setBugReportSent(true);

        BugReportManager.getInstance().saveCurrentBugReport(this);

        // Hide issue report panel from UI
        updateIssueReportPanel(true);
    }

    /**
     * A /products link with no "show" values opens the purchase module, and one with values opens
     * the premium page listing those ids. An /offer link needs both product ids; other paths are
     * ignored. The title is stored even when the ids are missing.
     */
    private void handleDeepLink(Uri uri) {
        if (Objects.equals(uri.getPath(), "/products")) {
            List<String> productIds = uri.getQueryParameters("show");
            if (productIds.isEmpty()) {
                AppHelper.showPurchaseModule(this, "involuntary_open_batch_screen", 2);
            } else {
                AppHelper.showPremiumPage(this, "from_deep_link", 2, new ArrayList<String>(productIds));
            }
        } else if (Objects.equals(uri.getPath(), "/offer")) {
            String firstProduct = uri.getQueryParameter("base_product_id");
            String secondProduct = uri.getQueryParameter("discounted_product_id");
            String duration = uri.getQueryParameter("duration");
            String title = uri.getQueryParameter("title");
            this.offerTitle = title;

            if (firstProduct != null && secondProduct != null) {
                offerPending = true;
                this.firstProductId = secondProduct;
                this.secondProductId = firstProduct;

                // Reconnecting billing lets the products observed in observeBilling reach
                // applySaleOffer, which acts only while offerPending is true.
                initBilling();
            }
        }
    }

    private void initBilling() {
        BillingManager.getInstance().getBillingClient(this).connect();
    }

    private void sendUpdateNotificationCounter() {
        Intent intent = new Intent("UPDATE_NOTIFICATION_COUNTER");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Any failure while loading the banner is only printed, so the screen keeps working without an
     * ad.
     */
    private void loadBannerAdSafely() {
        try {
            adLoader.loadBanner();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Needs createActionReceiver to have run first, as onStart arranges; onStop unregisters the
     * same instance.
     */
    private void registerBroadcastActions() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("NEW_CONVERSION");
        intentFilter.addAction("DATASET_CHANGE");
        intentFilter.addAction("UPDATE_PROGRESS");
        intentFilter.addAction("PROCESS_COMPLETE");
        intentFilter.addAction("SHOW_FULL_SCREEN_AD");
        getBroadcastManager().registerReceiver(actionReceiver, intentFilter);
    }

    /**
     * With an empty manager, the saved batch is loaded through callbackHolder. An error clears the
     * active flag and leaves for the option selector, while a loaded choice restores that batch.
     * With a non-empty manager, the list and state panels are shown directly. In both cases
     * handleStartIntent runs afterwards and may auto-start the batch.
     */
    private void refreshBatchList() {
        final List<BatchProcess> allData = BatchProcessManager.getInstance().getAllProcesses();
        if (allData.isEmpty()) {
            hideBatchGuide();
            callbackHolder.load(this, new BatchLoadCallback() {
                @Override
                public void onError(Throwable error) {
                    setProcessingActive(false);
                    AppConstants.isPaused = false;
                    openOptionSelector();
                }

                @Override
                public void onLoaded(String userChoice) {
                    startBatchRestore(userChoice);
                    updateCanGoBack();
                }
            });
        } else {
            showBatchList(allData);
            updateUiForState();
            updateCanGoBack();
        }

        handleStartIntent();
    }

    private void setupRecyclerView() {
        batchListView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        batchListView.setLayoutManager(layoutManager);
        batchListView.setItemAnimator(new DefaultItemAnimator());
        batchAdapter = new BatchProcessAdapter(this, this);
        // The adapter starts with no data; showBatchList supplies the real list later.
        batchAdapter.setProcesses(null);
        batchListView.setAdapter(batchAdapter);
    }

    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        // The toolbar arrow goes through onBackPressed, so it obeys the same canGoBack and
        // issue-panel rules as the system back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Dismissing the banner does nothing. Buying logs SALE_BANNER_EVENT with the product id and
     * then launches the purchase; failures are only printed.
     */
    private void showSaleBanner(BannerPayload bannerPayload) {
        SaleBannerDialog baseTransactionDialog = SaleBannerDialog.Companion.newInstance(bannerPayload);
        baseTransactionDialog.setListener(new SaleBannerDialog.BannerListener() {
            @Override
            public void onDismissed(BannerPayload bannerPayload) {

            }

            @Override
            public void onBuyClicked(BannerPayload bannerPayload) {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("install", bannerPayload.getProductId());
                    FirebaseAnalytics.getInstance(asContext()).logEvent("SALE_BANNER_EVENT", bundle);

                    BillingManager.getInstance().getBillingClient(BatchListActivity.this)
                            .launchPurchase(BatchListActivity.this, bannerPayload.getProductId());
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        });

        baseTransactionDialog.show(getSupportFragmentManager(), "");
    }

    private void showProgressViews() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (progressPercentText != null) {
            progressPercentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The counts array holds successes at index 0 and failures at index 1, and the same result
     * string fills both the report and the counter text. The issue panel and a one-time
     * full-screen ad may follow.
     */
    private void showBatchResult() {
        AppConstants.isPaused = false;
        if (batchAdapter != null)
            batchAdapter.notifyDataSetChanged();
        int[] successAndFailCount = BatchProcessManager.getInstance().getSuccessAndFailCounts();

        reportText.setText(String.format(Locale.US, getString(R.string.batch_result), successAndFailCount[0], successAndFailCount[1]));
        okButton.setVisibility(View.VISIBLE);
        cancelConversionButton.setVisibility(View.INVISIBLE);
        counterText.setText(String.format(Locale.US, getString(R.string.batch_result),
                successAndFailCount[0], successAndFailCount[1]));

        // Cancelled processes are counted as failures, so the panel appears only for failures
        // beyond cancellations, and only if no report was sent. For example, 3 failures with 1
        // cancel shows a counter of 2; 1 failure with 1 cancel shows nothing.
        if (successAndFailCount[1] > 0 &&
                successAndFailCount[1] > BatchProcessManager.getInstance().getCancelCounter() &&
        !BatchProcessManager.getInstance().isBugReportSent()) {
            bugReportButton.setVisibility(View.VISIBLE);
            bugReportButton.setEnabled(true);
            bugReportButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.light_red));
            failCounterText.setText(getString(R.string.process_fail_msg_with_counter,
                    successAndFailCount[1] - BatchProcessManager.getInstance().getCancelCounter()));
            Animation slideUpAnim = AnimationUtils.loadAnimation(BatchListActivity.this, R.anim.slide_up_slow);
            issueReportPanel.setVisibility(View.VISIBLE);
            issueReportPanel.startAnimation(slideUpAnim);
        }

        // The has-ad-shown flag is stored before the ad runs, so shouldShowFullScreenAd refuses
        // any further end-of-process ad.
        if (successAndFailCount[0] > 1
                && !startedFromNotification
                && shouldShowFullScreenAd()) {
            pendingFullScreenAd = false;
            AppPrefs.setHasAdShownOnProcessEnd(this, true);
            maybeShowFullScreenAd();
        }

    }

    private void observeBilling() {
        // Observing with this activity as the lifecycle owner delivers product lists only while
        // the screen is active.
        BillingManager.getInstance().getBillingClient(this).getProducts().observe(this, billingProducts -> applySaleOffer(billingProducts));
    }

    /**
     * Looks up and wires every view. setupRecyclerView must run after batch_list_view is found.
     * The loading-ad dialog created here is replaced by a plain one in startProcessing.
     */
    private void bindViews() {
        findViewById(R.id.backBtn).setOnClickListener(this);

        adBannerContainer = findViewById(R.id.ad_banner_container);
        removeAdButton = findViewById(R.id.btn_remove_ad);

        emptyMsgView = findViewById(R.id.empty_msg_view);
        batchControlView = findViewById(R.id.batch_process_control_view);

        closeBatchButton = findViewById(R.id.close_batch_processing_btn);
        closeBatchButton.setOnClickListener(this);

        reportText = findViewById(R.id.report_txt_view);

        clearAllButton = findViewById(R.id.clear_all_btn);
        clearAllButton.setOnClickListener(this);

        startButton = findViewById(R.id.start_process_btn);
        startButton.setOnClickListener(this);

        progressBar = findViewById(R.id.status_progress);
        progressPercentText = findViewById(R.id.tv_progress_percentage);
        fileNameText = findViewById(R.id.file_name_txt_view);
        fileCounterText = findViewById(R.id.file_progress_counter);
        cancelButton = findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(this);
        counterText = findViewById(R.id.counterTextview);
        okButton = findViewById(R.id.okBtn);
        okButton.setOnClickListener(this);
        removeAdButton.setOnClickListener(this);

        cancelConversionButton = findViewById(R.id.cancelBtn);
        cancelConversionButton.setOnClickListener(this);

        bugReportButton = findViewById(R.id.bugReportBtn);
        bugReportButton.setOnClickListener(this);

        batchListView = findViewById(R.id.batch_list_view);
        batchListView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    userScrolling = false;
                }

                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    userScrolling = true;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                userScrolling = true;
            }
        });
        loadingDialog = AppHelper.createProgressDialog(asContext(),
                getResources().getString(R.string.loading_ad));
        setupRecyclerView();
        // When no batch is marked active, the counter shows the idle title and the cancel control
        // is hidden until NEW_CONVERSION shows it.
        if (!AppPrefs.isBatchProcessingActive(this)) {
            counterText.setText(getResources().getString(R.string.batch_processing));
            cancelConversionButton.setVisibility(View.INVISIBLE);
        }

        failCounterText = findViewById(R.id.tv_fail_process_counter);
        issueReportPanel = findViewById(R.id.issue_report_panel);
        closeIssueCard = findViewById(R.id.cv_close_issue_report);
        sendIssueCard = findViewById(R.id.cv_send_issue_report);
        closeIssueCard.setOnClickListener(this);
        sendIssueCard.setOnClickListener(this);


        // Starts with the panel hidden and the bug button disabled until showBatchResult decides
        // otherwise.
        updateIssueReportPanel(true);
    }

    @Override
    public void onStart3() {

    }

    /**
     * The output URI extra is optional; if reading it throws, for example because there is no
     * output model, feedback opens without it.
     */
    @Override
    public void onFeedback(ProcessingInfo feedbackData) {
        String inputFile = feedbackData.getFileInfoMsg();
        String executedCliCmd = feedbackData.getExtraString();

        Intent intent = new Intent(this, FeedbackActivity.class);
        intent.putExtra("file_info_msg_for_feedback", inputFile);
        intent.putExtra("executed_command_for_feedback", executedCliCmd);
        try {
            String outputFile = feedbackData.getOutputMediaModel().getUriString();
            intent.putExtra("output_file_path_for_feedback", outputFile);
        } catch (Exception ignored) {
        }

        startActivity(intent);
    }

    @Override
    public void onRemoveAd() {
        AppHelper.showPurchaseModule((AppCompatActivity) asContext(), "remove_ad", 2);
    }

    @Override
    public void onOpenFaq() {
        AppHelper.showFaqPage(this);
    }

    /**
     * Sent when an interstitial closes or fails with no pending action waiting; the receiver is
     * not part of this class.
     */
    private void startAdTimer() {
        Intent intent = new Intent("START_TIMER_FOR_AD");
        getBroadcastManager().sendBroadcast(intent);
    }

    //start the foreground service that handles the processing of the batch
    private void startProcessingService() {
        //if already started no need to start again
        if (serviceStarted) return;
        try {
            Intent intent = new Intent(this, BatchProcessingService.class);
            // From Android O, a service started in the background must be launched with
            // startForegroundService and must then call startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
            serviceStarted = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the option selector first, then resets the manager and clears the saved batch so this
     * screen can't restore it. Finally it finishes this activity.
     */
    private void openOptionSelector() {
        Intent intent = new Intent(this, OptionSelectorActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("canShowPurchaseOrAd", canShowPurchaseOrAd);
        intent.putExtra("canShowIAPReview", true);
        startActivity(intent);
        BatchProcessManager.getInstance().reset();
        callbackHolder.clear(this);
        finish();
    }

    private void unregisterActionReceiver() {
        getBroadcastManager().unregisterReceiver(actionReceiver);
    }

    final Context asContext() {
        return this;
    }

    private void setAdapterSelection(int currentProcessIndex) {
        if (batchAdapter != null) {
            batchAdapter.setSelectedPosition(currentProcessIndex);
        }
    }

    /**
     * An empty list shows the empty message and also hides the start guide.
     */
    private void showBatchList(List<BatchProcess> processList) {
        batchAdapter.setProcesses(processList);
        if (processList.size() == 0) {
            emptyMsgView.setVisibility(View.VISIBLE);
            hideBatchGuide();
        } else {
            emptyMsgView.setVisibility(View.GONE);
        }
    }

    /**
     * The flag is stored in preferences; turning it off also drops callbackHolder's saved state,
     * so a later visit won't offer to restore it.
     */
    private void setProcessingActive(boolean isActive) {
        AppPrefs.setBatchProcessingActive(this, isActive);
        if (!isActive) callbackHolder.clear(this);
    }

    /**
     * Progress views stay visible while the state is restored. The callback's resumed parameter
     * shadows the field of the same name and decides whether the service is restarted.
     */
    private void startBatchRestore(String userChoice) {
        showProgressViews();
        BatchProcessManager.getInstance().restoreState(this, userChoice,
                new BatchProcessManager.RestoreCallback() {
                    @Override
                    public void onRestored(boolean resumed) {
                        hideProgressViews();
                        reloadProcesses();
                        updateUiForState();
                        if (resumed) startProcessingService();
                    }
                });
    }

    /**
     * Refuses subscribed and ad-free users, a repeat end-of-process ad, and remote configs that
     * disable it. Otherwise it allows the ad if no ad time is recorded (-1), or if the elapsed
     * milliseconds exceed the remote threshold. For example, with a threshold of 60000 and the
     * last ad 90000 ms ago it returns true; at exactly 60000 it returns false.
     */
    private boolean shouldShowFullScreenAd() {
        if (isSubscribedUser() || isAdFreeUser()) {
            return false;
        }

        if (AppPrefs.hasAdShownOnProcessEnd(asContext())) {
            return false;
        }
        if (!RemoteConfigManager.getInstance().isVcon1CanShowInterstitialAfterProcessEnds(asContext())) {
            return false;
        }
        if (AppConstants.lastScanTime == -1) {
            return true;
        }

        long timeInSecFromLastAd = System.currentTimeMillis() - AppConstants.lastScanTime;

        if (timeInSecFromLastAd > RemoteConfigManager.getInstance().getVcon1MsThresholdForInterstitialAd(asContext())) {
            return true;
        }
        return false;
    }

    /**
     * Only after the user confirms are the progress views hidden, the batch marked inactive and
     * unpaused, and CANCEL_CONVERSION broadcast locally.
     */
    private void confirmCancelConversion() {
        AppHelper.showConfirmDialog(this,
                null, getString(R.string.cancel_conversion),
                getString(R.string.cancel_conversion_msg),
                new ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        hideProgressViews();
                        setProcessingActive(false);
                        AppConstants.isPaused = false;
                        Intent intent = new Intent("CANCEL_CONVERSION");
                        getBroadcastManager().sendBroadcast(intent);
                    }
                });


    }

    private void refreshList() {
        reloadProcesses();
    }

    private void sendCancelCurrentProcess() {
        Intent cancelCurrentProcess = new Intent("CANCEL_CURRENT_PROCESS");
        LocalBroadcastManager.getInstance(this).sendBroadcast(cancelCurrentProcess);
    }

    /**
     * Only clears canGoBack; nothing in this class sets it back to true.
     */
    private void updateCanGoBack() {
        if (isBatchRunning() || isBatchComplete()) {
            canGoBack = false;
        }
    }

    /**
     * The manager's index is zero-based, so it gets +1. For example, index 2 of 5 processes is
     * shown as 3 of 5; the file name is left as it was.
     */
    private void updateRunningCounter() {
        if (!BatchProcessManager.getInstance().isComplete()) {
            if (BatchProcessManager.getInstance().isRunning()) {
                updateProgressCounters(null,
                        BatchProcessManager.getInstance().getCurrentProcessIndex() + 1,
                        BatchProcessManager.getInstance().getProcessCount());
                showProgressViews();
            }
        }
    }

    /**
     * Runs only after onCreate, for free users, when no ad has been shown in this round and the
     * screen was not opened from a notification. It shows the loading dialog if resumed and
     * preloads ads. After progressIntervalMillis, it shows either a cross-promo ad or an
     * interstitial, and then dismisses the dialog. onStop removes the delayed runnable along with
     * everything else on mainHandler.
     */
    private void maybeShowFullScreenAd() {
        if(mainHandler == null){
            return;
        }

        if (User.instance.getType() == User.Type.FREE
                && !fullScreenAdShown
                && !startedFromNotification){

            // A showing loading dialog means an attempt is already waiting, so a second one is not
            // scheduled.
            if(loadingDialog != null && loadingDialog.isShowing()){
                return;
            }

            if(loadingDialog != null && resumed) {
                loadingDialog.show();
            }

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    AdManager.Companion.getInstance().preload(getApplicationContext());
                }
            });

            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The cross-promo-only path sets the shown flag, dismisses the loading dialog
                    // and returns early, so no interstitial follows in this run.
                    if(pendingFullScreenAd && resumed){
                        pendingFullScreenAd = false;
                        if(RemoteConfigManager.getInstance().isVcon1CanShowCrossPromoOnlyForLongProcess(asContext())) {
                            fullScreenAdShown = true;
                            AdManager.Companion.getInstance().showCrossAd((Activity) asContext());
                            dismissLoading();
                            FirebaseAnalytics.getInstance(asContext()).logEvent("FULL_SCREEN_CROSS_AD_REPEATED", new Bundle());
                            return;
                        }
                        FirebaseAnalytics.getInstance(asContext())
                                .logEvent("FULL_SCREEN_AD_SHOWN", new Bundle());
                    }
                    // Requires the screen to still be in the foreground when the delay ends;
                    // otherwise only the loading dialog is dismissed.
                    if (resumed) {
                        fullScreenAdShown = true;
                        AdManager.Companion.getInstance().showInterstitial((Activity) asContext(),
                                new AdListener() {
                                    @Override
                                    public void onAdShown(AdType adType) {
                                        // The display time is stored in lastScanTime, which
                                        // shouldShowFullScreenAd measures its threshold against.
                                        if (adType == AdType.INTERSTITIAL_AD) {
                                            AppConstants.lastScanTime = System.currentTimeMillis();
                                        }
                                    }

                                    @Override
                                    public void onCrossPromoShown(CrossPromoType adType) {
                                        if (adType == CrossPromoType.CROSS_INTERSTITIAL_AD) {
                                            AppConstants.lastScanTime = System.currentTimeMillis();
                                        }
                                    }

                                    @Override
                                    public void onAdClosed(AdType adType) {
                                        // When a start or exit is waiting, closing the ad posts it
                                        // once, clears it and resets the pending-start preference;
                                        // without one, the ad timer broadcast is sent instead.
                                        if (adType == AdType.INTERSTITIAL_AD
                                                && mainHandler != null
                                                && pendingAction != null) {
                                            mainHandler.post(pendingAction);
                                            pendingAction = null;
                                            Bundle bundle = new Bundle();
                                            bundle.putString("AD_STATUS", adType.name() + " Closed");
                                            bundle.putString("EVENT_STATE", "Started");
                                            FirebaseAnalytics.getInstance(asContext()).logEvent("PENDING_PROCESS_EVENT", bundle);
                                            AppPrefs.setProcessPendingToStart(asContext(), false);
                                        } else if (adType == AdType.INTERSTITIAL_AD)
                                            startAdTimer();
                                    }

                                    @Override
                                    public void onCrossPromoClosed(CrossPromoType adType) {
                                        // Same hand-off as for a closed interstitial, for the
                                        // cross-promo interstitial.
                                        if (adType == CrossPromoType.CROSS_INTERSTITIAL_AD && mainHandler != null && pendingAction != null) {
                                            mainHandler.post(pendingAction);
                                            pendingAction = null;
                                            Bundle bundle = new Bundle();
                                            bundle.putString("AD_STATUS", adType.name() + " Not Shown");
                                            bundle.putString("EVENT_STATE", "Started");
                                            FirebaseAnalytics.getInstance(asContext()).logEvent("PENDING_PROCESS_EVENT", bundle);
                                            AppPrefs.setProcessPendingToStart(asContext(), false);
                                        } else if (adType == CrossPromoType.CROSS_INTERSTITIAL_AD)
                                            startAdTimer();
                                    }

                                    @Override
                                    public void onAdFailedToShow(AdType adType) {
                                        // A failed interstitial releases the pending action just
                                        // like a closed one, so the start or exit never stays
                                        // blocked.
                                        if (adType == AdType.INTERSTITIAL_AD && mainHandler != null && pendingAction != null) {
                                            mainHandler.post(pendingAction);
                                            pendingAction = null;
                                            Bundle bundle = new Bundle();
                                            bundle.putString("AD_STATUS", adType.name() + " Not Shown");
                                            bundle.putString("EVENT_STATE", "Started");
                                            FirebaseAnalytics.getInstance(asContext()).logEvent("PENDING_PROCESS_EVENT", bundle);
                                            AppPrefs.setProcessPendingToStart(asContext(), false);
                                        } else if (adType == AdType.INTERSTITIAL_AD)
                                            startAdTimer();
                                    }
                                });

                    }
                    dismissLoading();
                }
            }, AppConstants.progressIntervalMillis);
        }
    }

    /**
     * A null name keeps the previously shown file name, while both counters are always rewritten.
     */
    private void updateProgressCounters(String inputFileName, int currentProcessing, int processCount) {
        if (inputFileName != null) {
            fileNameText.setText(inputFileName);
        }
        fileCounterText.setText(getString(R.string.counter_format, currentProcessing, processCount));
        counterText.setText(getString(R.string.running) + "  " + getString(R.string.counter_format, currentProcessing, processCount));
    }

    /**
     * The running process is stopped by a broadcast to whatever is processing it. Any other
     * process is cancelled in the manager directly, followed by a notification counter update. The
     * list and counter are refreshed in both cases.
     */
    @Override
    public void onCancel(BatchProcess process) {
        if (process.getStatusCode() == BatchProcess.StatusCode.RUNNING) {
            sendCancelCurrentProcess();
        } else {
            BatchProcessManager.getInstance().cancelProcess(process, this);
            sendUpdateNotificationCounter();
        }
        reloadProcesses();
        updateRunningCounter();
    }

    /**
     * Non-free users get the container hidden. Free users get a fresh loader, and any earlier
     * loader is destroyed first, so only one row ad loader exists at a time. The load starts 100
     * ms later, and exceptions (including a null container) are ignored.
     */
    @Override
    public void onShowAd(LinearLayout adContainer) {
        if (User.instance.getType() != User.Type.FREE) {
            if (adContainer != null) {
                adContainer.setVisibility(View.GONE);
            }
            return;
        }

        try {
            adContainer.setVisibility(View.VISIBLE);
            if (itemAdLoader != null) {
                itemAdLoader.destroy();
            }
            itemAdLoader = new AdLoader(this, adContainer, BatchListActivity.this);
            adContainer.postDelayed(()->{
                releaseItemAd();
            }, 100);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDelete(BatchProcess process) {
        AppHelper.showConfirmDialog(this,
                null, getString(R.string.delete_file),
                getString(R.string.delete_file_msg),
                new ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        // The row is redrawn with its deleting state before the async delete
                        // starts; -1 means the process isn't in the adapter, so no row is
                        // refreshed.
                        int index = batchAdapter.positionOf(process);
                        process.setDeleting(true);
                        if (index > -1) {
                            batchAdapter.notifyItemChanged(index);
                        }

                        AppHelper.deleteBatchProcessAsync(
                                BatchListActivity.this,
                                process,
                                true,
                                new FileHelper.CompletionCallback() {
                                    @Override
                                    public void onComplete(boolean success, Throwable error) {
                                        // The result is applied on the main thread; if mainHandler
                                        // is null it is dropped, and the process keeps its
                                        // deleting flag.
                                        if (mainHandler != null) {
                                            mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (success) {
                                                        // A removal shifts later rows, so the full-list
                                                        // refresh below is used rather than a single-item
                                                        // change.
                                                        BatchProcessManager.getInstance().removeProcess(process);
                                                    } else {
                                                        // A failure clears the deleting flag. An error
                                                        // object, if any, is recorded first.
                                                        if (error != null) {
                                                            FirebaseCrashlytics.getInstance().recordException(error);
                                                        }
                                                        process.setDeleting(false);
                                                    }
                                                    batchAdapter.notifyDataSetChanged(); // refresh after delete
                                                }
                                            });

                                        }
                                    }
                                }
                        );
                    }
                });
    }

    @Override
    public void onDeleteOriginal(BatchProcess process) {
        // The confirm callback DeleteOriginalConfirm owns the whole delete-original flow,
        // including its completion runnables.
        AppHelper.showConfirmDialog(this,
                null, getString(R.string.delete_file),
                getString(R.string.delete_original_file_msg),
                new DeleteOriginalConfirm(this, process));
    }

    /**
     * Always hides the panel. Only true (a sent report or initial setup) also disables and greys
     * the bug button. Closing the panel with false leaves the button as it was, so the user can
     * still report later.
     */
    private void updateIssueReportPanel(boolean isProcessComplete) {
        if (issueReportPanel != null) {
            issueReportPanel.setVisibility(View.GONE);
        }

        if (isProcessComplete) {
            if (bugReportButton != null) {
                bugReportButton.setEnabled(false);
                bugReportButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.gray));
            }
        }
    }

    /**
     * An output media model is shared by its URI. Otherwise a path containing "/storage/emulated/"
     * is shared by path, and any other path only shows an info dialog. For example,
     * /storage/emulated/0/Movies/a.mp4 is shared, while a path on another volume is not.
     */
    @Override
    public void onShare(ProcessingInfo outputFileName, ProcessorsFactory.ProcessorType processorType) {
        boolean isAudioProduct = AppHelper.isAudioProcessor(processorType);
        String mimeTypeFilter = isAudioProduct ? "audio/*" : "video/*";
        ArrayList<Uri> uris = new ArrayList<>();
        if (outputFileName.getOutputMediaModel() != null) {
            Uri outUri = Uri.parse(outputFileName.getOutputMediaModel().getUriString());
            uris.add(outUri);
            AppHelper.shareFiles(asContext(), uris, mimeTypeFilter);
        } else {
            boolean inInternalStorage = outputFileName.getOutputFilePath().contains("/storage/emulated/");
            if (inInternalStorage) {
                AppHelper.shareMediaFile(this, outputFileName.getOutputFilePath(), isAudioProduct);
            } else {
                String title = getString(R.string.attention);
                AppHelper.showInfoDialog(this, title, getString(R.string.play_error_msg_after_processing), null);
            }
        }
    }

    /**
     * Uses the same three-way choice as onShare, but opens the file for viewing instead of sharing
     * it.
     */
    @Override
    public void onOpenFile(ProcessingInfo outputFileName, ProcessorsFactory.ProcessorType processorType) {
        boolean isAudioProduct = AppHelper.isAudioProcessor(processorType);
        String mimeTypeFilter = isAudioProduct ? "audio/*" : "video/*";
        if (outputFileName.getOutputMediaModel() != null) {
            Uri outUri = Uri.parse(outputFileName.getOutputMediaModel().getUriString());
            AppHelper.viewMediaFile(this, outUri, mimeTypeFilter);
        } else {
            boolean inInternalStorage = outputFileName.getOutputFilePath().contains("/storage/emulated/");
            if (inInternalStorage) {
                AppHelper.openMediaFile(this, outputFileName.getOutputFilePath(), isAudioProduct);
            } else {
                String title = getString(R.string.attention);
                AppHelper.showInfoDialog(this, title, getString(R.string.play_error_msg_after_processing), null);
            }
        }
    }

    /**
     * Skipped for purchase, trial or ad-free users. mainHandler must already exist, which onCreate
     * ensures by creating it before this call. The container, remove-ad button and load appear
     * together after progressThrottleMillis.
     */
    private void loadBannerAd() {
        if (AppHelper.isPurchaseOrTrialActive(this) ||
                AppHelper.isAdFree(this)) {
            return;
        }
        adLoader = new AdLoader(this, adBannerContainer, this);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                adBannerContainer.setVisibility(View.VISIBLE);
                removeAdButton.setVisibility(View.VISIBLE);
                loadBannerAdSafely();
            }
        }, AppConstants.progressThrottleMillis);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 911 /*Request code for crosspromo ad*/) {
            if (resultCode == Activity.RESULT_OK) {
                CrossPromoType adTypeClosed = null;
                // Without the extra bundle the type stays null and neither branch below runs.
                if (intent != null && intent.getBundleExtra("KEY_EXTRA_DATA") != null) {
                    String type = intent.getBundleExtra("KEY_EXTRA_DATA").getString("KEY_AD_TYPE");
                    adTypeClosed = CrossPromoType.valueOf(type);
                }
                // Mirrors onCrossPromoClosed for cross-promo results delivered as an activity
                // result.
                if ( adTypeClosed == CrossPromoType.CROSS_INTERSTITIAL_AD && mainHandler != null && pendingAction != null) {
                    mainHandler.post(pendingAction);
                    pendingAction = null;
                    Bundle bundle = new Bundle();
                    bundle.putString("AD_STATUS", adTypeClosed.name() + " Closed");
                    bundle.putString("EVENT_STATE", "Started");
                    FirebaseAnalytics.getInstance(asContext()).logEvent("PENDING_PROCESS_EVENT", bundle);
                    AppPrefs.setProcessPendingToStart(asContext(), false);
                } else if (adTypeClosed == CrossPromoType.CROSS_INTERSTITIAL_AD)
                    startAdTimer();
            }
        }
    }

    /**
     * Scrolling is stopped first. A visible issue panel is only hidden. Otherwise the screen
     * closes if allowed; if not, a finished batch goes through the OK handler and a running one
     * through the cancel confirmation.
     */
    @Override
    public void onBackPressed() {
        if (userScrolling) {
            batchListView.stopScroll();
        }

        if (issueReportPanel != null && issueReportPanel.getVisibility() == View.VISIBLE) {
            updateIssueReportPanel(false);
        } else {
            if (canGoBack) {
                super.onBackPressed();
            } else {
                if (isBatchComplete()) {
                    onClick(okButton);
                } else {
                    onClick(cancelConversionButton);
                }
            }
        }

    }

    @Override
    public void onClick(View view) {
        // The view id chooses the action; the bug button and the send card share one case, and so
        // do the OK and close buttons.
        switch (view.getId()) {
            case R.id.backBtn: {
                onBackPressed();
                break;
            }

            case R.id.bugReportBtn:
            case R.id.cv_send_issue_report: {
                sendBugReport();
                break;
            }

            case R.id.cv_close_issue_report: {
                updateIssueReportPanel(false);
                break;
            }

            case R.id.close_batch_processing_btn:
            case R.id.okBtn: {
                closeAndProcess();
                break;
            }

            case R.id.clear_all_btn: {
                clearAllProcesses();
                break;
            }

            case R.id.cancel_btn:
            case R.id.cancelBtn: {
                confirmCancelConversion();
                break;
            }
            // The pre-start ad is used only for a free user who is not auto-starting and has no
            // start already pending. The remote config must not allow skipping it on a first
            // launch, it must allow an ad before starting, and the screen must not have come from
            // a notification. In that case the start work is parked in pendingAction and this
            // break leaves the switch without starting.
            case R.id.start_process_btn: {

                boolean isPendingToStart = AppPrefs.isProcessPendingToStart(asContext());
                if (autoStartEligible
                        && User.instance.getType() == User.Type.FREE
                        && !isPendingToStart) {
                    if (!RemoteConfigManager.getInstance().isVcon1CanSkipInterstitialForReward(asContext())
                            || !AppConstants.isFirstLaunch) {

                        if (RemoteConfigManager.getInstance().isVcon1CanShowInterstitialBeforeProcessStarts
                                (asContext()) && !startedFromNotification) {
                            Bundle bundle = new Bundle();
                            bundle.putString("EVENT_STATE", "Queued");
                            FirebaseAnalytics.getInstance(asContext()).logEvent("PENDING_PROCESS_EVENT", bundle);

                            // The pending flag is saved so that, if the ad flow is interrupted,
                            // the next start tap skips the ad and logs "Shown Earlier".
                            AppPrefs.setProcessPendingToStart(asContext(), true);
                            pendingAction = new Runnable() {
                                @Override
                                public void run() {
                                    // Removing the listener first stops a second tap from starting
                                    // the batch twice.
                                    startButton.setOnClickListener(null);
                                    canGoBack = false;
                                    startProcessingService();
                                    setProcessingActive(true);
                                    AppConstants.isPaused = true;
                                    hideBatchGuide();
                                }
                            };
                            fullScreenAdShown = false;
                            maybeShowFullScreenAd();
                            break;
                        }
                    }

                }
                pendingAction = null;
                startButton.setOnClickListener(null);
                canGoBack = false;
                Bundle bundle = new Bundle();
                bundle.putString("EVENT_STATE", "Started");
                // A first launch overwrites "Shown Earlier", so that status wins when both apply;
                // the event is logged only in these two cases.
                if (isPendingToStart) {
                    bundle.putString("AD_STATUS", "Shown Earlier");
                }
                if (AppConstants.isFirstLaunch) {
                    bundle.putString("AD_STATUS", "Watched Rewarded");
                }

                if (isPendingToStart || AppConstants.isFirstLaunch) {
                    FirebaseAnalytics.getInstance(asContext()).logEvent("PENDING_PROCESS_EVENT", bundle);
                }

                AppConstants.isFirstLaunch = false;

                startProcessingService();
                setProcessingActive(true);
                AppConstants.isPaused = true;
                hideBatchGuide();

            }

            break;


            case R.id.btn_remove_ad: {
                onRemoveAd();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenNavStats.logScreenNavigation(this, "BatchListActivity");
        FirebaseCrashlytics.getInstance().setCustomKey("CURRENT_ACTIVITY", "BatchListActivity");
        FirebaseCrashlytics.getInstance().setCustomKey("IS_SUBSCRIBED_USER", isSubscribedUser());
        FirebaseCrashlytics.getInstance().setCustomKey("IS_AD_FREE_USER", isAdFreeUser());
        setContentView(R.layout.activity_batch_process);
        // callbackHolder and mainHandler are created before any call that uses them. bindViews
        // must come before observeBilling and loadBannerAd, which rely on the views it binds.
        callbackHolder = new BatchCallbackHolder();

        mainHandler = new Handler(Looper.getMainLooper());
        canShowPurchaseOrAd = false;
        initUserType();
        bindViews();
        observeBilling();
        initBilling();
        setupToolbar();
        loadBannerAd();
        maybeRequestBatteryExemption();

        if (User.instance.getType() == User.Type.FREE) {
            AdManager.Companion.getInstance().preload(getApplicationContext());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The success total kept in AppConstants.lastErrorCode is written to preferences when the
        // screen is destroyed.
        AppPrefs.setCounter(this, AppConstants.lastErrorCode);
        AdManager.Companion.getInstance().release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The delayed ad runnable checks this flag and skips showing an ad while the screen is
        // paused.
        resumed = false;
        if (userScrolling) {
            batchListView.stopScroll();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores both flags so a recreated screen neither repeats an ad round nor handles the
        // deep link again.
        fullScreenAdShown = savedInstanceState.getBoolean("FULL_SCREEN_AD_SHOWN");
        deepLinkHandled = savedInstanceState.getBoolean("deep_link_handled");
    }

    @Override
    protected void onResume() {
        super.onResume();
        ScreenNavStats.logScreenNavigation(this, "BatchListActivity");
        FirebaseCrashlytics.getInstance().setCustomKey("CURRENT_ACTIVITY", "BatchListActivity");
        FirebaseCrashlytics.getInstance().setCustomKey("IS_SUBSCRIBED_USER", isSubscribedUser());
        FirebaseCrashlytics.getInstance().setCustomKey("IS_AD_FREE_USER", isAdFreeUser());
        resumed = true;

        // closeAndProcess detaches these listeners; reattaching them here makes the buttons usable
        // again after returning to the screen.
        if (closeBatchButton != null) {
            closeBatchButton.setOnClickListener(this);
        }
        if (okButton != null) {
            okButton.setOnClickListener(this);
        }

        // Read on every resume, so a new intent value applies before the list refresh below can
        // auto-start or show a result ad.
        startedFromNotification = getIntent().getBooleanExtra("startFromNotification", true);
        deepLinkUri = getIntent().getStringExtra("deep_link_uri");
        refreshBatchList();
        boolean isFreeUser = User.instance.getType() == User.Type.FREE;

        if (!isFreeUser) {
            if (adBannerContainer != null && removeAdButton != null) {
                adBannerContainer.setVisibility(View.GONE);
                removeAdButton.setVisibility(View.GONE);
                batchAdapter.refresh();
            }
        }

        if (deepLinkUri != null && !deepLinkUri.isEmpty() && !deepLinkHandled) {
            handleDeepLink(Uri.parse(deepLinkUri));
            deepLinkHandled = true;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("FULL_SCREEN_AD_SHOWN", fullScreenAdShown);
        outState.putBoolean("deep_link_handled", deepLinkHandled);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new receiver is built on each start because onStop unregisters the previous one.
        createActionReceiver();
        registerBroadcastActions();
        cancelNotification();
        AppHelper.refreshVersionCode(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removing all callbacks also drops any delayed ad runnable, posted pendingAction or
        // queued delete result not yet run.
        unregisterActionReceiver();
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        dismissLoading();
    }

    private void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(222);
    }

    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private void reloadProcesses() {
        List<BatchProcess> processList = BatchProcessManager.getInstance().getAllProcesses();
        showBatchList(processList);
    }

    /**
     * Resets the manager, turns off the active flag, unpauses and shows the now-empty list.
     */
    private void clearAllProcesses() {
        BatchProcessManager.getInstance().reset();
        setProcessingActive(false);
        AppConstants.isPaused = false;
        reloadProcesses();
    }

    /**
     * Listeners are detached so repeated taps can't enter startProcessing again; onResume
     * reattaches them.
     */
    private void closeAndProcess() {
        okButton.setOnClickListener(null);
        closeBatchButton.setOnClickListener(null);
        startProcessing();
    }

    /**
     * The counts are read before clearAllProcesses resets the manager. The rate-us counter grows
     * by successes minus one: 4 successes add 3, while 0 or 1 add nothing. With more than one
     * success and an allowed ad, opening the option selector waits in pendingAction until the ad
     * finishes; otherwise it happens at once.
     */
    private void startProcessing() {
        loadingDialog = AppHelper.createProgressDialog(asContext());
        if (loadingDialog != null) {
            loadingDialog.show();
        }

        if (userScrolling) {
            batchListView.stopScroll();
        }

        int[] successAndFailCount = BatchProcessManager.getInstance().getSuccessAndFailCounts();
        AppConstants.lastErrorCode += successAndFailCount[0];
        clearAllProcesses();
        AppPrefs.setRateUsCounter(this, AppPrefs.getRateUsCounter(this)
            + (successAndFailCount[0] > 0 ? successAndFailCount[0] - 1 : 0));
        AppPrefs.setFullScreenAdFreqAudio(asContext(), AppConstants.lastErrorCode);

        canShowPurchaseOrAd = true;
        if (successAndFailCount[0] > 1 && shouldShowFullScreenAd()) {
            fullScreenAdShown = false;
            // Forced to false so maybeShowFullScreenAd doesn't skip the exit ad for a screen
            // opened from a notification.
            startedFromNotification = false;
            pendingAction = new Runnable() {
                @Override
                public void run() {
                    openOptionSelector();
                }
            };
            AppPrefs.setHasAdShownOnProcessEnd(asContext(), true);
            // The dialog must be gone first, since maybeShowFullScreenAd returns early while a
            // loading dialog is showing.
            dismissLoading();
            maybeShowFullScreenAd();
        } else {
            openOptionSelector();
        }
    }

    private void createActionReceiver() {
        actionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null && intent.getAction() != null) {
                    switch (intent.getAction()) {

                        case "DATASET_CHANGE": {
                            refreshList();
                            break;
                        }

                        case "NEW_CONVERSION": {
                            // Whether the screen stays awake while converting comes from remote
                            // config; PROCESS_COMPLETE always turns it off.
                            setKeepScreenOn(RemoteConfigManager.getInstance().isKeepProcessingScreenOn(asContext()));
                            if (cancelConversionButton != null) {
                                cancelConversionButton.setVisibility(View.VISIBLE);
                            }
                            int currentProcessIndex = intent.getIntExtra(ProgressDefaults.CURRENT_INDEX_KEY, 0);
                            showProgressViews();
                            setAdapterSelection(currentProcessIndex);
                            refreshList();
                            // Scrolling happens only when the broadcast index fits the adapter; a
                            // missing extra defaults to 0.
                            if (batchListView.getAdapter() != null &&
                                    currentProcessIndex >= 0 &&
                                    currentProcessIndex < batchListView.getAdapter().getItemCount()) {
                                batchListView.smoothScrollToPosition(currentProcessIndex);
                            }

                            break;
                        }

                        case "UPDATE_PROGRESS": {
                            float progressPercentage = intent.getFloatExtra("progress", 0);
                            int currentProcessing = intent.getIntExtra("current", 0);
                            int processCount = intent.getIntExtra("total", 0);
                            String inputFileName = intent.getStringExtra("input_file_name");
                            String inputFilePath = intent.getStringExtra("input_file_path");

                            updateProgressCounters(inputFileName, currentProcessing, processCount);

                            // The bar takes the truncated value (42.7 becomes 42), while the text
                            // is formatted from the float.
                            progressBar.setProgress((int) progressPercentage);
                            progressPercentText.setText(getString(R.string.progress_percentage, progressPercentage));
                            hideBatchGuide();

                            // When remote config allows ads after processing starts, each progress
                            // update tries an ad; fullScreenAdShown and the dialog check keep this
                            // from repeating.
                            if(RemoteConfigManager.getInstance().isVcon1CanShowInterstitialAfterProcessStarts(asContext())) {
                                maybeShowFullScreenAd();
                            }
                            break;
                        }

                        case "SHOW_FULL_SCREEN_AD": {
                            // Resets the shown flag and marks the ad as requested, so the delayed
                            // runnable can take the cross-promo path.
                            fullScreenAdShown = false;
                            pendingFullScreenAd = true;
                            maybeShowFullScreenAd();
                            break;
                        }

                        case "PROCESS_COMPLETE": {
                            // The result panel is shown before the list refresh, and
                            // keep-screen-on is released once processing ends.
                            hideProgressViews();
                            showBatchResult();
                            cancelNotification();
                            setKeepScreenOn(false);
                            refreshList();
                            break;
                        }
                    }
                }
            }
        };
    }

    private void hideBatchGuide() {
        if (batchControlView != null) {
            batchControlView.setVisibility(View.GONE);
        }
    }

    private void hideProgressViews() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        if (progressPercentText != null) {
            progressPercentText.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes the battery flag first and does nothing if the app already ignores battery
     * optimizations. Otherwise only premium-enabled users see the background-processing guide. Its
     * positive button requests the exemption, and setting fullScreenAdShown blocks ads on this
     * screen.
     */
    private void maybeRequestBatteryExemption() {
        refreshBatteryOptimizationFlag();
        if (!AppConstants.isEnabledByDefault) {
            if (!AppHelper.isPremiumEnabled(asContext())) {
                return;
            }

            fullScreenAdShown = true;
            String msg1 = getResources().getString(R.string.doze_mode_msg1,
                    getResources().getString(com.arthenica.ffmpegkit.R.string.app_name));
            AppHelper.showBackgroundProcessingDialog(asContext(),
                    AppHelper.getBatteryGuideSteps(asContext()),
                    AppHelper.getBatteryGuideImages(asContext()),
                    msg1, new DialogCallback() {
                        @Override
                        public void onPositive() {
                            AppHelper.requestBatteryOptimizationExemption(BatchListActivity.this);
                        }

                        @Override
                        public void onNegative() {

                        }
                    });
        }

    }

    /**
     * A purchase or trial takes precedence over ad-free. For other users the type is left
     * unchanged, and failures of the native ad load are only printed.
     */
    protected void initUserType() {
        if (AppHelper.isPurchaseOrTrialActive(this)) {
            User.instance.setType(User.Type.SUBSCRIBED);
        } else if (AppHelper.isAdFree(this)) {
            User.instance.setType(User.Type.AD_FREE);
        } else {
            try {
                itemAdLoader.loadNative();
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A finished batch hides the guide and progress and shows the result; a running one hides the
     * guide and shows the counter. An idle batch changes nothing.
     */
    private void updateUiForState() {
        if (BatchProcessManager.getInstance().isComplete()) {
            hideBatchGuide();
            hideProgressViews();
            showBatchResult();
        } else if (BatchProcessManager.getInstance().isRunning()) {
            hideBatchGuide();
            updateRunningCounter();
        }
    }

    private void refreshBatteryOptimizationFlag() {
        // On versions before M the stored flag keeps its previous value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            AppConstants.isEnabledByDefault = pm.isIgnoringBatteryOptimizations(getPackageName());
        }
    }

    /**
     * Runs on every resume through refreshBatchList. The auto-start extra starts the batch only
     * when it isn't already running, and clearing autoStartEligible first makes that start skip
     * the pre-start ad.
     */
    private void handleStartIntent() {
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            return;
        }
        boolean autoStart = extras.getBoolean(ProgressDefaults.EXTRA_AUTO_START, false);
        if (autoStart && !BatchProcessManager.getInstance().isRunning()) {
            autoStartEligible = false;
            onClick(startButton);
        }
    }

    private LocalBroadcastManager getBroadcastManager() {
        return LocalBroadcastManager.getInstance(asContext());
    }

    public void setKeepScreenOn(boolean keepScreenOn) {
        // The window flag keeps the display on while this activity is visible; clearing it lets
        // normal screen timeout resume.
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

}
