/*
 * Inflates the processing-screen layout, looks up its widgets and turns taps into
 * ProcessingActions callbacks for every item that CollectingView's getItems returns. The
 * constructor runs bindViews and then bindListeners, so the fields are filled before click
 * listeners are attached to them. A tap goes through bindClick and then handleEvent, which applies
 * a shared one-second click lock and fans the event out to all registered callbacks. Visibility
 * helpers such as setCompletionLayout switch the screen between its in-progress and finished
 * layouts, and getters expose widgets to ProcessingController.
 */
package com.draranor.audio_video_manager.module.videoMergerModule.processingScreen;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.draranor.audio_video_manager.module.videoMergerModule.dependencyInjection.baseViews.CollectingView;
import com.draranor.audio_video_manager.module.videoMergerModule.dependencyInjection.baseViews.Event;
import com.draranor.video_converter_compressor.R;

import app.dialogutils.AppConstants;
import app.dialogutils.AppHelper;

public class ProcessingView extends CollectingView<ProcessingActions> {
    private ImageButton shareButton;
    private TextView shareLabel;
    private ImageButton okButton;
    private TextView okLabel;
    private ImageButton bgProcessButton;
    private TextView bgProcessLabel;
    private ImageButton cancelButton;
    private TextView cancelLabel;
    private TextView bugReportHint;
    private ProgressDialog loadingDialog;
    private LinearLayout feedbackGroup;
    private LinearLayout faqGroup;
    private LinearLayout playGroup;
    private LinearLayout shareGroup;
    private LinearLayout okGroup;
    private LinearLayout enableBgProcessGroup;
    private LinearLayout cancelGroup;
    private CardView reportIssueCard;
    private CardView closeCard;
    private TextView titleView;
    private TextView messageView;
    private TextView progressHint;
    private TextView completeText;
    private ProgressBar progressBar;
    private ConstraintLayout progressViewer;
    private ConstraintLayout adContainerBottom;
    private LinearLayout adFrameHolder;
    private Button removeAdButton;
    private TextView warningText;
    private TextView timeText;
    private TextView sizeText;
    private ConstraintLayout resultContainer;
    private TextView resolutionText;
    private TextView aspectRatioText;
    private TextView fileSizeText;
    private TextView filePathText;
    private TextView expectedPathText;
    private ImageButton feedbackButton;
    private TextView feedbackText;
    private ImageButton faqButton;
    private TextView faqText;
    private ImageButton playButton;
    private TextView playText;

    /**
     * One flag shared by every bound view, so a tap on any button blocks taps on all the others
     * until the unlock runs.
     */
    private boolean clickLocked=false;
    private void scheduleUnlock() {
        // The no-argument Handler attaches to the calling thread's Looper. Click callbacks arrive
        // on the UI thread, so the unlock runs there one second later.
        new Handler().postDelayed(this::unlockClicks,1000);
    }

    private void unlockClicks() {
        this.clickLocked = false;
    }
    /**
     * The lock is set before dispatch, so a second tap within the same second is dropped even if a
     * callback is slow or throws. Each registered callback receives the same event in list order.
     * Done and Close both end in onExit, and the help event calls onPremiumRequested.
     */
    private void handleEvent(Event event) {
        // ignore further clicks until the unlock runs a second later
        if (clickLocked) return;
        clickLocked = true;
        scheduleUnlock();
        for (ProcessingActions callback :
                getItems()) {
            switch (event) {
                case ON_PLAY_BTN_CLICKED:
                    callback.onPlayRequested();
                    break;
                case ON_SHARE_BTN_CLICKED:
                    callback.onShareRequested();
                    break;
                case ON_DONE_BTN_CLICKED:
                    callback.onExit();
                    break;
                case ON_REPORT_ISSUE_BTN_CLICKED:
                    callback.onErrorReported();
                    break;
                case ON_CLOSE_BTN_CLICKED:
                    callback.onExit();
                    break;
                case ON_BATTERY_OPTIMIZE__BTN_CLICKED:
                    callback.onPermissionRequested();
                    break;
                case ON_FEEDBACK_BTN_CLICKED:
                    callback.onFeedbackRequested();
                    break;
                case ON_HELP_BTN_CLICKED:
                    callback.onPremiumRequested();
                    break;
                case ON_REMOVE_AD_CLICKEd:
                    callback.onRemoveAdRequested();
                    break;
                case ON_STOP_BTN_CLICKED:
                    callback.onCancelRequested();
                    break;
            }
        }
    }
    /**
     * Every event is bound to both a button and its label, so tapping either one runs the same
     * action.
     */
    private void bindClick(View view, Event event) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleEvent(event);
            }
        });
    }
    /**
     * The layout is inflated with a null parent, so parentView is not used and the root's XML
     * layout params are not applied against any parent. bindListeners must follow bindViews, or
     * setOnClickListener would be called on null fields.
     */
    public ProcessingView(LayoutInflater inflater, ViewGroup parentView) {
        setRootView(inflater.inflate(R.layout.layout_processing_screen, null, false));
        bindViews();
        bindListeners();

    }

    public TextView getTitle() {
        return titleView;
    }

    /**
     * Checks for null because the dialog exists only after showLoadingAd, and checks isShowing so
     * that a dialog which was never shown, or is already closed, is skipped.
     */
    public void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void hideTimeText() {
        timeText.setVisibility(View.GONE);
    }

    public void hideSizeText() {
        sizeText.setVisibility(View.GONE);
    }

    /**
     * The lookups must come before the last two statements, since the warning text is written here
     * and setBgProcessGroupVisible also toggles warningText.
     */
    public void bindViews() {
        feedbackGroup = findView(R.id.feedbackGrp);
        faqGroup = findView(R.id.faqGrp);
        playGroup = findView(R.id.playBtnGrp);
        shareGroup = findView(R.id.shareGrp);
        okGroup  = findView(R.id.okBtnGrp);
        enableBgProcessGroup = findView(R.id.enableBgProcessGrp);
        cancelGroup = findView(R.id.cancelBtnGrp);

        reportIssueCard = findView(R.id.cv_send_issue_report);
        closeCard = findView(R.id.cv_close);
        titleView = findView(R.id.dialogTitle);
        messageView = findView(R.id.dialogMsg);
        TextView tvProcessingMessage = findView(R.id.video_seek_msg);
        progressHint = findView(R.id.progressHint);
        completeText = findView(R.id.tvComplete);
        progressBar = findView(R.id.progressBar);
        progressViewer = findView(R.id.progressViewer);
        adContainerBottom = findView(R.id.ad_container_bottom);
        adFrameHolder = findView(R.id.adFrameLayoutHolder);
        removeAdButton = findView(R.id.btn_remove_ad);
        warningText = findView(R.id.warningMsg);
        timeText = findView(R.id.time_viewer);
        sizeText = findView(R.id.size_viewer);
        resultContainer = findView(R.id.result_container);
        resolutionText = findView(R.id.tv_resolution);
        aspectRatioText = findView(R.id.tv_aspect_ratio);
        fileSizeText = findView(R.id.tv_file_size);
        filePathText = findView(R.id.tv_file_path);
        expectedPathText = findView(R.id.tv_expected_file_path);





        feedbackButton = findView(R.id.feedbackBtn);
        feedbackText = findView(R.id.tv_feedback);
        faqButton = findView(R.id.faqBtn);
        faqText = findView(R.id.tv_faq);
        playButton = findView(R.id.playBtn);
        playText = findView(R.id.tv_playBtn);
        shareButton = findView(R.id.shareBtn);
        shareLabel = findView(R.id.tv_share);
        okButton = findView(R.id.okBtn);
        okLabel = findView(R.id.tv_okBtn);
        bgProcessButton = findView(R.id.enable_bg_processing);
        bgProcessLabel = findView(R.id.tv_enable_bg_pros);
        cancelButton = findView(R.id.cancelBtn);
        cancelLabel = findView(R.id.tv_cancelBtn);
        bugReportHint =findView(R.id.tv_bug_report_hint);

        // Fills the doze-mode message's single format argument with the app_name string taken from
        // the ffmpegkit resources.
        warningText.setText(getFormattedString(R.string.doze_mode_msg1,
                getString2(com.arthenica.ffmpegkit.R.string.app_name)));

        // The background-processing controls start hidden when AppConstants.isEnabledByDefault is
        // true and visible otherwise.
        setBgProcessGroupVisible(!AppConstants.isEnabledByDefault);
    }

    private String getFormattedString(int resId, String arg) {
        return getResources2().getString(resId, arg);
    }

    private String getString2(int resId) {
        return getResources2().getString(resId);
    }
    private Resources getResources2() {
        return getContext2().getResources();
    }

    public void bindListeners() {
        bindClick(removeAdButton, Event.ON_REMOVE_AD_CLICKEd);
        bindClick(cancelButton, Event.ON_STOP_BTN_CLICKED);
        bindClick(cancelLabel, Event.ON_STOP_BTN_CLICKED);
        bindClick(playButton, Event.ON_PLAY_BTN_CLICKED);
        bindClick(playText, Event.ON_PLAY_BTN_CLICKED);
        bindClick(shareButton, Event.ON_SHARE_BTN_CLICKED);
        bindClick(shareLabel, Event.ON_SHARE_BTN_CLICKED);
        bindClick(okButton, Event.ON_DONE_BTN_CLICKED);
        bindClick(okLabel, Event.ON_DONE_BTN_CLICKED);
        bindClick(feedbackButton, Event.ON_FEEDBACK_BTN_CLICKED);
        bindClick(feedbackText, Event.ON_FEEDBACK_BTN_CLICKED);
        bindClick(faqButton, Event.ON_HELP_BTN_CLICKED);
        bindClick(faqText, Event.ON_HELP_BTN_CLICKED);
        bindClick(bgProcessButton, Event.ON_BATTERY_OPTIMIZE__BTN_CLICKED);
        bindClick(bgProcessLabel, Event.ON_BATTERY_OPTIMIZE__BTN_CLICKED);
        bindClick(reportIssueCard, Event.ON_REPORT_ISSUE_BTN_CLICKED);
        bindClick(closeCard, Event.ON_CLOSE_BTN_CLICKED);
    }

    /**
     * Disabling the card stops further report taps, and the gray background and report_sent text
     * show that the report already went out.
     */
    public void showReportSent() {
        reportIssueCard.setEnabled(false);
        reportIssueCard.setCardBackgroundColor(ContextCompat.getColor(getContext2(), R.color.gray));
        bugReportHint.setText(getContext2().getResources().getString(R.string.report_sent));
    }

    /**
     * Each call builds a new dialog and overwrites the field, so dismissLoading reaches only the
     * latest one. The dialog is shown only while AppHelper reports the context alive.
     */
    public void showLoadingAd() {
        loadingDialog =
                AppHelper.createProgressDialog(
                        getContext2(),
                        getContext2().getResources().getString(R.string.loading_ad));
        if(AppHelper.isContextAlive(getContext2(), null)) {
            loadingDialog.show();
        }
    }


    /**
     * The null check on the group makes this a no-op if it runs before bindViews. The warning text
     * is toggled together with the group.
     */
    public void setBgProcessGroupVisible(boolean isEnabled) {
        if (enableBgProcessGroup != null) {
            enableBgProcessGroup.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
            warningText.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * When sending is true, the card is also disabled and marked as sent, whatever the visibility
     * argument is.
     */
    public void setReportIssueVisible(boolean visibility, boolean sending) {
        reportIssueCard.setVisibility(visibility? View.VISIBLE : View.GONE);
        if(sending) {
            showReportSent();
        }
    }

    /**
     * Both branches first hide the cancel and background groups. When exist is true, five action
     * groups are shown; otherwise only the close card is shown. The method only turns groups on,
     * so anything shown earlier stays visible.
     */
    public void setCompletionLayout(boolean exist) {
        setCancelGroupVisible(false);
        setBgProcessGroupVisible(false);
        if(exist) {
            setOkGroupVisible(true);
            setFeedbackGroupVisible(true);
            setFaqGroupVisible(true);
            setShareGroupVisible(true);
            setPlayGroupVisible(true);
        } else {
            setCloseCardVisible(true);
        }
    }

    public void setCancelGroupVisible(boolean b) {
        cancelGroup.setVisibility(b? View.VISIBLE : View.GONE);
    }
    public void setCloseCardVisible(boolean b) {
        closeCard.setVisibility(b? View.VISIBLE : View.GONE);
    }
    public void setFaqGroupVisible(boolean b) {
        faqGroup.setVisibility(b? View.VISIBLE : View.GONE);
    }

    public void setFeedbackGroupVisible(boolean b) {
        feedbackGroup.setVisibility(b? View.VISIBLE : View.GONE);
    }

    public void setOkGroupVisible(boolean b) {
        okGroup.setVisibility(b? View.VISIBLE : View.GONE);
    }

    public void setPlayGroupVisible(boolean b) {
        playGroup.setVisibility(b? View.VISIBLE : View.GONE);
    }

    public void setShareGroupVisible(boolean b) {
        shareGroup.setVisibility(b? View.VISIBLE : View.GONE);
    }

    public ConstraintLayout getAdContainerBottom() {
        return adContainerBottom;
    }

    public TextView getCompleteText() {
        return completeText;
    }

    /**
     * Every resource and colour lookup in this class goes through the inflated root view's
     * context.
     */
    public Context getContext2() {
        return getRootView().getContext();
    }

    public TextView getTimeView() {
        return timeText;
    }

    public TextView getExpectedPathText() {
        return expectedPathText;
    }

    public LinearLayout getAdFrameHolder() {
        return adFrameHolder;
    }

    public TextView getFilePathText() {
        return filePathText;
    }

    public TextView getAspectRatioText() {
        return aspectRatioText;
    }

    public TextView getResolutionText() {
        return resolutionText;
    }

    public TextView getFileSizeText() {
        return fileSizeText;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public ConstraintLayout getProgressViewer() {
        return progressViewer;
    }

    public TextView getProgressHint() {
        return progressHint;
    }

    public ConstraintLayout getResultContainer() {
        return resultContainer;
    }

    public TextView getSizeText() {
        return sizeText;
    }

    public TextView getMessageText() {
        return messageView;
    }

}
