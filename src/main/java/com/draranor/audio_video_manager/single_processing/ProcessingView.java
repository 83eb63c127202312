/*
 * Drives the progress and result screen for one media-processing job: it inflates
 * activity_progress, binds its views once, and then switches which button groups, messages and
 * cards are visible as the job moves from progress to a success or failure result. A status field
 * records the phase. onProgress sets it to PROCESSING, showResult sets SUCCESSFUL or FAILED, and
 * showRetry sets RETRYING. That status decides what the positive, cancel and share controls
 * trigger. Every clickable icon, label and card goes through one onClick, which forwards to the
 * ProcessingActions listener given to setListener. The delete-original card moves through action,
 * loading and result states.
 */
package com.draranor.audio_video_manager.single_processing;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.draranor.audio_video_manager.processorFactory.ProcessingStatus;
import com.draranor.video_converter_compressor.R;

import app.dialogutils.AppConstants;
import app.dialogutils.AppHelper;
import app.dialogutils.DialogCallback;

/**
 * Serves as the click listener for all of its own buttons, labels and cards, so the host only
 * supplies a ProcessingActions to react to them.
 */
public class ProcessingView implements View.OnClickListener {
    private ConstraintLayout progressViewer;
    private TextView progressHintText, titleText, messageText, videoSeekMsg;
    private ProgressBar progressBar;
    private TextView timeViewer, sizeViewer;
    private TextView dozeMsgView, extraInfo;
    private LinearLayout negGroup, posGroup, cancelGroup, enableBgGroup, retryGroup, shareGroup, feedbackGroup, faqGroup;
    private ImageButton negButton, cancelButton, retryButton, shareButton, feedbackButton, faqButton, posButton;
    private View rootView;
    private TextView negText, cancelText, retryText, shareText, feedbackText, faqText, posButtonText, bugReportHint, enableBgText;
    /**
     * Bound to the enable_bg_processing view; it is marked selected whenever the
     * background-processing group is shown.
     */
    private ImageButton cancelGroup1;
    /**
     * Phase of the job, starting at IDEAL; onCancelClick, onPosClick and onShareClick read it to
     * pick which listener callback a click triggers.
     */
    private ProcessingStatus status = ProcessingStatus.IDEAL;
    /**
     * Receives every forwarded click; it stays null until setListener, and the click handlers call
     * it without a null check.
     */
    private ProcessingActions listener;
    /**
     * Only read in onProgress, where it gates hiding the seek message once progress reaches 1.
     */
    private boolean awaitingSeekHide;
    private LinearLayout adHolder;
    private Button removeAdButton;
    private CardView sendReportCard;
    private CardView closeCard;
    private TextView originalSizeText, originalResText, compressedSizeText, compressedResText;
    private TextView savedPathText;
    private TextView expectedPathText;
    private TextView deleteText;
    private ImageView deleteIcon;
    private CardView deleteCard;

    /**
     * Inflates with no parent and attachToRoot false, so rootView is detached and the host must
     * place getRootView() in its own layout; bindViews runs right away because every later method
     * uses the bound fields.
     */
    public ProcessingView(LayoutInflater inflater) {
        rootView = inflater.inflate(R.layout.activity_progress, null, false);
        bindViews();
    }

    public void bindListener(ProcessingActions actions) {

    }

    private void setFaqVisibility(int mode) {
        faqGroup.setVisibility(mode);
    }

    /**
     * The float percentage is truncated for the bar, e.g. 42.7 becomes 42; speed text goes to
     * timeViewer and estimated time to sizeViewer, and each view is null-checked so a missing one
     * is skipped.
     */
    private void updateProgress(float progress, String speed, String estimatedTime) {
        if (progressBar != null) progressBar.setProgress((int) progress);
        if (timeViewer != null) timeViewer.setText(speed);
        if (sizeViewer != null) sizeViewer.setText(estimatedTime);
    }

    private void setVideoSeekMsgVisibility(int show) {
        if (videoSeekMsg != null) {
            videoSeekMsg.setVisibility(show);
        } else {
            Log.d("SINGLE_PROCESS", "setVideoSeekMsgVisibility: videoSeekMsg null");
        }
    }

    private void enableBackgroundProcessing() {
        // Shows a guide dialog built from the helper's steps and images; only the positive choice
        // asks for a battery-optimization exemption, and declining does nothing.
        AppHelper.showBatteryGuideDialog(getContext(), AppHelper.getBatteryGuideSteps(getContext()), AppHelper.getBatteryGuideImages(getContext()), new DialogCallback() {
            @Override
            public void onPositive() {
                AppHelper.requestBatteryOptimizationExemption(getContext());
            }

            @Override
            public void onNegative() {

            }
        });
    }

    /**
     * Does nothing unless both views were bound; showing sets the selected state, but hiding never
     * clears it.
     */
    private void setEnableBgVisibility(boolean show) {
        if (cancelGroup1 != null && enableBgGroup != null) {
            enableBgGroup.setVisibility(show ? View.VISIBLE : View.GONE);
            if (show) {
                cancelGroup1.setSelected(true);
            }
        }
    }

    private void setProgressHint(String text) {
        if (progressHintText != null) progressHintText.setText(text);
    }

    /**
     * Ends the progress phase in both branches by hiding the seek message and background option.
     * Success shows the positive, negative, share, FAQ and feedback groups, while failure shows
     * the close and report cards and hides negative and cancel. Status becomes SUCCESSFUL or
     * FAILED, which changes what later clicks do.
     */
    public void showResult(boolean isSuccess, String message, String path, int deleteState, boolean isDeletionRequired) {
        setVideoSeekMsgVisibility(View.GONE);
        setEnableBgVisibility(false);
        if (isSuccess) {
            hideProgressViewer();
            status = ProcessingStatus.SUCCESSFUL;
            setPosGroupVisibility(View.VISIBLE);
            setNegGroupVisibility(View.VISIBLE);
            setShareGroupVisibility(View.VISIBLE);
            setSendReportVisibility(View.GONE);
            setCancelGroupVisibility(View.GONE);
            setFaqVisibility(View.VISIBLE);
            setFeedbackGroupVisibility(View.VISIBLE);
            negButton.setSelected(true);
            String genericMsg = getString3(R.string.processing_successful);
            // With a non-empty path the success text includes it; a null or empty path keeps the
            // plain success string.
            if (path != null && path.length() > 0) {
                genericMsg = getResources3().getString(R.string.processing_successful_with_file_path, path);
            }
            // message is compared with path as an expected location. If either contains the other,
            // e.g. message "/Movies/a.mp4" and path "/storage/emulated/0/Movies/a.mp4", one line
            // with the path is shown. Otherwise the path format is filled with a blank, and the
            // expected path appears struck through above the real saved path.
            if (message != null && path != null && path.length() > 0) {
                if (path.contains(message) || message.contains(path)) {
                    showMessage(genericMsg);
                } else {
                    showMessage(getFormattedString(R.string.processing_successful_with_file_path, " "));
                    showExpectedPath(message);
                    showSavedPath(path);
                }

            } else {
                showMessage(genericMsg);
            }
        } else {
            status = ProcessingStatus.FAILED;
            showMessage(getString3(R.string.processing_failed));
            setCloseCardVisibility(View.VISIBLE);
            hideProgressViewer();
            setSendReportEnabled(true);
            setNegGroupVisibility(View.GONE);
            setCancelGroupVisibility(View.GONE);
        }

        // With deletion required, deleteState 0 gives the enabled delete action, 1 gives the
        // original-deleted text, and any other value such as 2 gives delete_failed; without
        // deletion the card is hidden whatever deleteState holds.
        if (isDeletionRequired && deleteState == 0) {
            setDeleteCardVisibility(View.VISIBLE);
            showDeleteOriginal();
        } else if (isDeletionRequired) {
            setDeleteCardVisibility(View.VISIBLE);
            showDeleteResult(deleteState == 1);
        } else {
            setDeleteCardVisibility(View.GONE);
        }
    }

    /**
     * Replaces the progress area with the result container; the four stat TextViews are used
     * without null checks, so they must exist in activity_progress.
     */
    public void showCompressionStats(String originalSize, String compressedSize, String originalRes, String compressedRes) {
        hideProgressViewer();
        originalSizeText.setText(originalSize);
        compressedSizeText.setText(compressedSize);
        originalResText.setText(originalRes);
        compressedResText.setText(compressedRes);
        findView(R.id.result_container).setVisibility(View.VISIBLE);

    }

    public void setListener(ProcessingActions listener) {
        this.listener = listener;
    }

    /**
     * Keeps visibility and enabled state in step, so a hidden card also ignores clicks.
     */
    public void setSendReportEnabled(boolean enable) {
        setSendReportVisibility(enable ? View.VISIBLE : View.GONE);
        sendReportCard.setEnabled(enable);
    }

    /**
     * Leaves the card visible but grays and disables it, so only one report can be sent from this
     * screen.
     */
    public void showReportSent() {
        sendReportCard.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.gray));
        bugReportHint.setText(getContext().getResources().getString(R.string.report_sent));
        sendReportCard.setEnabled(false);
    }

    private Resources getResources3() {
        return getContext().getResources();
    }

    /**
     * Sets status to RETRYING whatever show is, so afterwards positive and cancel dismiss and the
     * share control calls onRetry.
     */
    public void showRetry(boolean show) {
        retryGroup.setVisibility(show ? View.VISIBLE : View.GONE);
        retryButton.setSelected(show);
        status = ProcessingStatus.RETRYING;
    }

    /**
     * Final state of the delete card: disabled so it cannot be tapped again, tinted off_white, and
     * the static delete icon reloaded over any loading animation.
     */
    public void showDeleteResult(boolean isDeleted) {
        deleteCard.setEnabled(false);
        deleteIcon.setColorFilter(getContext().getResources().getColor(R.color.off_white));
        deleteText.setTextColor(getContext().getResources().getColor(R.color.off_white));
        Glide.with(deleteIcon).load(R.drawable.ic_delete_gray_24dp).fitCenter().into(deleteIcon);
        if (isDeleted)
            deleteText.setText(getContext().getString(R.string.original_file_deleted));
        else
            deleteText.setText(getContext().getString(R.string.delete_failed));
    }

    /**
     * Enabled state of the delete card, used by showResult when deletion is required and not yet
     * tried; a tap reaches onDeleteOriginalClick.
     */
    public void showDeleteOriginal() {
        deleteCard.setEnabled(true);
        deleteIcon.setColorFilter(getContext().getResources().getColor(R.color.video_converter_section_bg2));
        deleteText.setTextColor(getContext().getResources().getColor(R.color.video_converter_section_bg2));
        deleteText.setText(getContext().getString(R.string.delete_original));
        Glide.with(deleteIcon).load(R.drawable.ic_delete_gray_24dp).fitCenter().into(deleteIcon);
    }

    /**
     * The context comes from the inflated root, so it is the inflater's context.
     */
    public Context getContext() {
        return getRootView().getContext();
    }

    /**
     * The generic return lets callers assign to any View subtype without a cast; a wrong type
     * fails with ClassCastException at the assignment.
     */
    private <T extends View> T findView(int view) {
        return getRootView().findViewById(view);
    }

    public View getAdHolder() {
        return adHolder;
    }

    public View getRootView() {
        return rootView;
    }

    private String getString3(int stringId) {
        return getResources3().getString(stringId);
    }

    private String getFormattedString(int stringId, String arg) {
        return getResources3().getString(stringId, arg);
    }

    /**
     * Must run once after inflation and before any other method; many methods use these fields
     * without null checks, so every id here is expected in activity_progress.
     */
    private void bindViews() {
        deleteText = (TextView) findView(R.id.tv_delete_original);
        deleteIcon = (ImageView) findView(R.id.iv_delete_original);
        deleteCard = findView(R.id.cv_delete_original);
        feedbackGroup = findView(R.id.feedbackGrp);
        faqGroup = findView(R.id.faqGrp);
        negGroup = findView(R.id.negBtnGrp);
        shareGroup = findView(R.id.shareGrp);
        posGroup = findView(R.id.posBtnGrp);
        enableBgGroup = findView(R.id.enableBgProcessGrp);
        cancelGroup = findView(R.id.cancelBtnGrp);
        retryGroup = findView(R.id.retryBtnGrp);
        sendReportCard = findView(R.id.cv_send_issue_report);
        closeCard = findView(R.id.cv_close);
        titleText = findView(R.id.dialogTitle);
        messageText = findView(R.id.dialogMsg);
        expectedPathText = findView(R.id.expected_path);
        savedPathText = findView(R.id.saved_path);
        videoSeekMsg = findView(R.id.video_seek_msg);
        originalSizeText = findView(R.id.tv_size_original);
        originalResText = findView(R.id.tv_original_resolution);
        compressedSizeText = findView(R.id.tv_size_compressed);
        compressedResText = findView(R.id.tv_compressed_resolution);
        progressViewer = findView(R.id.progressViewer);
        progressHintText = findView(R.id.progressHint);
        progressBar = findView(R.id.progressBar);
        adHolder = findView(R.id.adFrameLayoutHolder);
        removeAdButton = findView(R.id.btn_remove_ad);
        posButton = findView(R.id.posBtn);
        posButtonText = findView(R.id.tv_posBtn);
        negButton = findView(R.id.negBtn);
        negText = findView(R.id.tv_negBtn);
        shareButton = findView(R.id.shareBtn);
        shareText = findView(R.id.tv_share);
        feedbackButton = findView(R.id.feedbackBtn);
        feedbackText = findView(R.id.tv_feedback);
        faqButton = findView(R.id.faqBtn);
        faqText = findView(R.id.tv_faq);
        cancelGroup1 = findView(R.id.enable_bg_processing);
        enableBgText = findView(R.id.tv_enable_bg_pros);
        cancelButton = findView(R.id.cancelBtn);
        cancelText = findView(R.id.tv_cancelBtn);
        retryButton = findView(R.id.retryBtn);
        retryText = findView(R.id.tv_retryBtn);
        timeViewer = findView(R.id.time_viewer);
        sizeViewer = findView(R.id.size_viewer);
        dozeMsgView = findView(R.id.textView17);
        // Inserts the app_name string into the doze-mode message template.
        dozeMsgView.setText(getFormattedString(R.string.doze_mode_msg1, getString3(com.arthenica.ffmpegkit.R.string.app_name)));
        extraInfo = findView(R.id.extra_info);
        bugReportHint = findView(R.id.tv_bug_report_hint);

        // Has to come after enableBgGroup and cancelGroup1 are bound, since setEnableBgVisibility
        // does nothing while either is null; when background processing is enabled by default, the
        // doze hint and option stay hidden.
        if (AppConstants.isEnabledByDefault) {
            dozeMsgView.setVisibility(View.GONE);
            setEnableBgVisibility(false);
        } else {
            dozeMsgView.setVisibility(View.VISIBLE);
            setEnableBgVisibility(true);
        }
        // Icons and their text labels both route to onClick, so tapping either the icon or its
        // label does the same thing.
        posButton.setOnClickListener(this);
        negButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        cancelGroup1.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);
        faqButton.setOnClickListener(this);
        feedbackButton.setOnClickListener(this);
        posButtonText.setOnClickListener(this);
        negText.setOnClickListener(this);
        shareText.setOnClickListener(this);
        enableBgText.setOnClickListener(this);
        cancelText.setOnClickListener(this);
        retryText.setOnClickListener(this);
        faqText.setOnClickListener(this);
        feedbackText.setOnClickListener(this);
        removeAdButton.setOnClickListener(this);
        closeCard.setOnClickListener(this);
        sendReportCard.setOnClickListener(this);
        deleteCard.setOnClickListener(this);
    }

    public void setNegGroupVisibility(int mode) {
        negGroup.setVisibility(mode);
    }

    public void setCancelGroupVisibility(int mode) {
        cancelGroup.setVisibility(mode);
    }

    public void setDeleteCardVisibility(int mode) {
        deleteCard.setVisibility(mode);
    }

    public void setPosGroupVisibility(int mode) {
        posGroup.setVisibility(mode);
    }

    public void setShareGroupVisibility(int mode) {
        shareGroup.setVisibility(mode);
    }

    public void setFeedbackGroupVisibility(int mode) {
        feedbackGroup.setVisibility(mode);
    }

    public void setTitleVisibility(int mode) {
        titleText.setVisibility(mode);
    }

    public void setExpectedPathVisibility(int mode) {
        expectedPathText.setVisibility(mode);
    }

    public void setSavedPathVisibility(int mode) {
        savedPathText.setVisibility(mode);
    }

    public void showExpectedPath(String message) {

        setExpectedPathVisibility(View.VISIBLE);
        // ORs strike-through into the existing paint flags so other flags stay; nothing here
        // clears it, so any later text in this view is also struck.
        expectedPathText.setPaintFlags(expectedPathText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        expectedPathText.setText(message);
    }

    public void setMessageVisibility(int mode) {
        messageText.setVisibility(mode);
    }

    /**
     * The remove-ad button follows the ad holder, so it is never shown without the ad area.
     */
    public void setAdVisibility(int mode) {
        adHolder.setVisibility(mode);
        removeAdButton.setVisibility(mode);
    }

    /**
     * activity_progress has no view of its own for users without ads; hiding the ad holder is
     * done by setAdVisibility, so there is nothing to show here.
     */
    public void setAdFreeViewVisibility(int mode) {
    }

    public void setSendReportVisibility(int mode) {
        sendReportCard.setVisibility(mode);
    }

    /**
     * Null text hides the view. Otherwise resId becomes the left drawable, with 0 meaning none,
     * and the view is made visible only if it was GONE, so an INVISIBLE view stays invisible.
     */
    public void setExtraInfo(String extraInfo, int resId) {
        if (extraInfo == null) {
            this.extraInfo.setVisibility(View.GONE);
        } else {
            this.extraInfo.setText(extraInfo);
            this.extraInfo.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
            if (this.extraInfo.getVisibility() == View.GONE) {
                this.extraInfo.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setCloseCardVisibility(int mode) {
        closeCard.setVisibility(mode);
    }

    /**
     * Makes the message visible before setting text, so a message hidden through
     * setMessageVisibility reappears.
     */
    public void showMessage(String message) {
        setMessageVisibility(View.VISIBLE);
        messageText.setText(message);
    }

    public void showSavedPath(String message) {
        setSavedPathVisibility(View.VISIBLE);
        savedPathText.setText(message);
    }

    /**
     * Like the handlers below, calls the listener directly, so a click before setListener throws
     * NullPointerException.
     */
    private void onNegClick() {
        listener.onNegative();

    }

    private void onRemoveAdClick() {
        listener.onRemoveAd();
    }

    private void onSendIssueReport() {
        listener.onSendReport();
    }

    /**
     * Reads the current status to choose the callback: a null status ignores the click, ERROR goes
     * back, and SUCCESSFUL reaches the default and does nothing.
     */
    private void onCancelClick() {
        if (status == null) return;
        switch (status) {
            case IDEAL:
            case PROCESSING:
                listener.onCancel();
            case FAILED:
            case RETRYING:
                listener.onDismiss();
                break;
            case ERROR:
                listener.goBack();
                break;
            default:
                break;


        }

    }

    private void onDeleteOriginalClick() {
        listener.onDeleteOriginal();
    }

    private void onFaqClick() {
        listener.onFaq();
    }

    private void onFeedbackClick() {
        listener.onFeedback();
    }

    /**
     * SUCCESSFUL only calls onSuccessAction, which already leaves the screen. The close card is
     * routed here too, so it behaves like the positive button.
     */
    private void onPosClick() {
        switch (status) {
            case SUCCESSFUL:
                listener.onSuccessAction();
                break;
            case FAILED:
            case RETRYING:
                listener.onDismiss();
                break;
            case ERROR:
                listener.goBack();
                break;

        }
    }

    /**
     * Asks the listener to retry whatever status holds.
     */
    private void onRetryClick() {
        listener.onRetry();
    }

    /**
     * While RETRYING, the share control doubles as a retry button, e.g. after showRetry(true) a
     * share tap calls onRetry instead of onShare.
     */
    private void onShareClick() {
        if (status == ProcessingStatus.RETRYING) {
            listener.onRetry();
        } else {
            listener.onShare();
        }
    }


    /**
     * Null-checked so the call is skipped when the progress area is absent.
     */
    public void hideProgressViewer() {
        if (progressViewer != null) progressViewer.setVisibility(View.GONE);
    }

    /**
     * @param currentProgress in percentage
     */
    public void onProgress(float currentProgress, String speed, String estimatedTime) {
        // Any progress update marks the job PROCESSING, so calling this after showResult would
        // reset the status the result buttons depend on.
        status = ProcessingStatus.PROCESSING;
        updateProgress(currentProgress, speed, estimatedTime);
        // The float goes straight into the progress_percentage format, so that resource string
        // sets its displayed precision.
        String progressPercent = getResources3().getString(R.string.progress_percentage, currentProgress);
        setProgressHint(progressPercent);
        // Hides the seek message at most once: the flag is cleared first, and any exception from
        // the lookup is swallowed so progress updates keep flowing.
        if (currentProgress >= 1 && awaitingSeekHide) {
            awaitingSeekHide = false;
            try {
                findView(R.id.video_seek_msg).setVisibility(View.GONE);
            } catch (Exception ignored) {

            }
        }
    }

    @Override
    public void onClick(View view) {
        // Icon and label ids map in pairs to one handler, and cv_close shares the positive
        // handler; ids not listed are ignored.
        switch (view.getId()) {
            case R.id.posBtn:
            case R.id.tv_posBtn:
            case R.id.cv_close:
                onPosClick();
                break;
            case R.id.negBtn:
            case R.id.tv_negBtn:
                onNegClick();
                break;
            case R.id.shareBtn:
            case R.id.tv_share:
                onShareClick();
                break;
            case R.id.enable_bg_processing:
            case R.id.tv_enable_bg_pros:
                enableBackgroundProcessing();
                break;
            case R.id.cancelBtn:
            case R.id.tv_cancelBtn:
                onCancelClick();
                break;
            case R.id.retryBtn:
            case R.id.tv_retryBtn:
                onRetryClick();
                break;
            case R.id.faqBtn:
            case R.id.tv_faq:
                onFaqClick();
                break;
            case R.id.feedbackBtn:
            case R.id.tv_feedback:
                onFeedbackClick();
                break;
            case R.id.btn_remove_ad:
                onRemoveAdClick();
                break;
            case R.id.cv_send_issue_report:
                onSendIssueReport();
                break;
            case R.id.cv_delete_original:
                onDeleteOriginalClick();
                break;


        }
    }


    /**
     * Disables the card during deletion so it cannot be tapped twice, and shows loading_gif in the
     * icon until showDeleteResult replaces it.
     */
    public void showDeleteLoading() {
        deleteCard.setEnabled(false);
        Glide.with(deleteIcon).load(R.drawable.loading_gif).fitCenter().into(deleteIcon);
    }

    /**
     * Callbacks the host implements; each is triggered from a click handler above, chosen by the
     * tapped view and, for positive, cancel and share, also by status.
     */
    public interface ProcessingActions {

        void onNegative();

        void onRemoveAd();

        /**
         * Reached from the retry control, or from share while status is RETRYING.
         */
        void onRetry();

        void onCancel();

        void onDeleteOriginal();

        void onFaq();

        void onFeedback();

        /**
         * Called by the positive control or close card only in the SUCCESSFUL status.
         */
        void onSuccessAction();

        /**
         * Reached from positive, the close card or cancel when status is FAILED or RETRYING.
         */
        void onDismiss();

        void onShare();

        /**
         * Reached from positive, the close card or cancel in the ERROR status.
         */
        void goBack();

        void onSendReport();

    }

}
