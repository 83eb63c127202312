/*
 * Runs a non-cancelable progress dialog for a media processing job and turns its outcome into
 * button choices reported to a caller. The caller registers a ProgressDialogListener and shows the
 * dialog. It receives onReady once the activity is created, then pushes onProgressUpdate,
 * onProcessingResult or onError. Each of those records a ProcessingStatus that the click handlers
 * read to pick which listener callbacks fire. The view setters assume bindViews has already run
 * inside onCreateView.
 */
package app.pritedor;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.dialogutils.ScreenNavStats;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.processorFactory.ProcessingStatus;
import com.draranor.video_converter_compressor.R;

public class ProgressDialog2 extends DialogFragment implements View.OnClickListener {

    private TextView titleText;
    private TextView messageText;
    private TextView timeViewer;
    private TextView sizeViewer;


    private ConstraintLayout progressViewer;
    private ProgressBar progressBar;
    private TextView progressHint;

    private LinearLayout adFrameHolder;
    /**
     * Set by showSeekMessage and cleared by onProgressUpdate once progress reaches 1, so the seek
     * notice is hidden at most once per showing.
     */
    private boolean seekMsgShown;
    private TextView seekMsgText;

    private ImageButton posBtn, negBtn, shareBtn, feedbackBtn, faqBtn, cancelBtn, saveBtn, continueTrimBtn;
    private TextView posBtnText, negBtnText, shareText, faqText, feedbackText, cancelBtnText, saveText, continueTrimText;

    private LinearLayout feedbackGroup, faqGroup, negGroup, shareGroup, posGroup, cancelGroup, saveGroup, continueGroup;

    private TextView infoText;
    private TextView extraInfo;


    private ConstraintLayout secondaryLayout;
    private CardView sendIssueCard, closeCard;

    /**
     * Kept so showSeekMessage and onProgressUpdate can look up the seek message view by id after
     * inflation.
     */
    private View rootView;

    /**
     * Click handlers call this without a null check, so it must be set before the user can press
     * any button.
     */
    private ProgressDialogListener listener;

    private Button removeAdBtn;
    private TextView bugReportHint;

    /**
     * Read by onPosClicked and onCancelClicked to route clicks. It starts as IDEAL in
     * onActivityCreated, becomes PROCESSING on each progress update, and ends as SUCCESSFUL,
     * FAILED or ERROR.
     */
    private ProcessingStatus status;

    /**
     * Set when the user presses cancel; a later failure result with this flag set dismisses the
     * dialog.
     */
    private boolean cancelling = false;

    /**
     * Looks up every view of the inflated layout and registers this fragment as click listener on
     * both the icon and the label of each button group. Routing then depends only on the view id
     * in onClick. A missing id in the layout leaves a field null, and the setListener calls here
     * would then throw.
     */
    private void bindViews(View views){

        feedbackGroup = (LinearLayout) views.findViewById(R.id.feedbackGrp);
        faqGroup = (LinearLayout) views.findViewById(R.id.faqGrp);
        negGroup = (LinearLayout) views.findViewById(R.id.negBtnGrp);
        shareGroup = (LinearLayout) views.findViewById(R.id.shareGrp);
        posGroup = (LinearLayout) views.findViewById(R.id.posBtnGrp);
        cancelGroup = (LinearLayout) views.findViewById(R.id.cancelBtnGrp);
        saveGroup = (LinearLayout) views.findViewById(R.id.saveBtnGrp);
        continueGroup = (LinearLayout) views.findViewById(R.id.continueBtnGrp);

        sendIssueCard = (CardView) views.findViewById(R.id.cv_send_issue_report);
        closeCard = (CardView) views.findViewById(R.id.cv_close);
        titleText = (TextView) views.findViewById(R.id.dialogTitle);
        messageText = (TextView) views.findViewById(R.id.dialogMsg);

        seekMsgText = (TextView)views.findViewById(R.id.video_seek_msg);
        progressViewer = (ConstraintLayout) views.findViewById(R.id.progressViewer);
        progressHint = (TextView) views.findViewById(R.id.progressHint);
        progressBar = (ProgressBar)views.findViewById(R.id.progressBar);

        adFrameHolder = (LinearLayout) views.findViewById(R.id.adFrameLayoutHolder);

        removeAdBtn = (Button) views.findViewById(R.id.btn_remove_ad);

        posBtn = (ImageButton) views.findViewById(R.id.posBtn);
        posBtnText = (TextView) views.findViewById(R.id.tv_posBtn);

        negBtn = (ImageButton) views.findViewById(R.id.negBtn);
        negBtnText = (TextView) views.findViewById(R.id.tv_negBtn);

        shareBtn = (ImageButton) views.findViewById(R.id.shareBtn);
        shareBtn = (ImageButton) views.findViewById(R.id.shareBtn);
        shareText = (TextView) views.findViewById(R.id.tv_share);

        feedbackBtn = (ImageButton) views.findViewById(R.id.feedbackBtn);
        feedbackText = (TextView) views.findViewById(R.id.tv_feedback);

        faqBtn = (ImageButton) views.findViewById(R.id.faqBtn);
        faqText = (TextView) views.findViewById(R.id.tv_faq);

        cancelBtn = (ImageButton) views.findViewById(R.id.cancelBtn);
        cancelBtnText = (TextView) views.findViewById(R.id.tv_cancelBtn);
        bugReportHint = (TextView) views.findViewById(R.id.tv_bug_report_hint);


        saveBtn = (ImageButton) views.findViewById(R.id.save);
        saveText = (TextView) views.findViewById(R.id.tv_save);

        continueTrimBtn = (ImageButton) views.findViewById(R.id.continue_trim);
        continueTrimText = (TextView) views.findViewById(R.id.tv_continue_trim);

        timeViewer = views.findViewById(R.id.time_viewer);
        sizeViewer = views.findViewById(R.id.size_viewer);

        TextView textView17 = views.findViewById(R.id.textView17);

        extraInfo = views.findViewById(R.id.extra_info);


        // The cancel label is reset on each bind because onCancelClicked replaces it with the
        // cancelling text.
        cancelBtnText.setText(R.string.cancel);


        posBtn.setOnClickListener(this);
        negBtn.setOnClickListener(this);
        shareBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        faqBtn.setOnClickListener(this);
        feedbackBtn.setOnClickListener(this);
        saveBtn.setOnClickListener(this);
        continueTrimBtn.setOnClickListener(this);


        posBtnText.setOnClickListener(this);
        negBtnText.setOnClickListener(this);
        shareText.setOnClickListener(this);
        cancelBtnText.setOnClickListener(this);
        faqText.setOnClickListener(this);
        feedbackText.setOnClickListener(this);
        saveText.setOnClickListener(this);
        continueTrimText.setOnClickListener(this);
        removeAdBtn.setOnClickListener(this);
        closeCard.setOnClickListener(this);
        sendIssueCard.setOnClickListener(this);

    }

    public void setListener(ProgressDialogListener listener){
        this.listener = listener;
    }

    public void showTitle(String title){
        setTitleVisibility(View.VISIBLE);
        titleText.setText(title);
    }

    public void setTitleVisibility(int visible){
        titleText.setVisibility(visible);
    }

    public void showMessage(String message) {
        setMessageVisibility(View.VISIBLE);
        messageText.setText(message);

    }


    public void setMessageVisibility(int visibility) {
        messageText.setVisibility(visibility);
    }

    private void setProgressHint(String hint){
        if(progressHint!=null)
            progressHint.setText(hint);
    }

    private void setProgressValues(float progress, String processed, String size) {
        if (progressBar != null) {
            progressBar.setProgress((int) progress);
        }
        if (timeViewer != null)
            timeViewer.setText(processed);
        if (sizeViewer != null)
            sizeViewer.setText(size);
    }

    public void setAdVisibility (int visibility) {
        adFrameHolder.setVisibility(visibility);
        removeAdBtn.setVisibility(visibility);
    }

    public void setNegGroupVisibility(int visibility) {
        negGroup.setVisibility(visibility);
    }

    public void setPosGroupVisibility(int visibility) {
        posGroup.setVisibility(visibility);
    }

    public void setSaveGroupVisibility(int visibility) {
        saveGroup.setVisibility(visibility);
    }
    public void setContinueGroupVisibility(int visibility) {
        continueGroup.setVisibility(visibility);
    }

    public void setShareGroupVisibility(int visibility) {
        shareGroup.setVisibility(visibility);
    }

    private void setFaqGroupVisibility(int visibility) {
        faqGroup.setVisibility(visibility);
    }

    public void setCancelGroupVisibility(int visibility) {
        cancelGroup.setVisibility(visibility);
    }

    public void setFeedbackGroupVisibility(int visibility) {
        feedbackGroup.setVisibility(visibility);
    }

    public void setSendIssueVisibility(int visibility){
        sendIssueCard.setVisibility(visibility);
        // The card is enabled only while visible, so a hidden report card cannot receive clicks.
        sendIssueCard.setEnabled(visibility==View.VISIBLE);
    }

    public void setCloseCardVisibility(int visibility){
        closeCard.setVisibility(visibility);
    }
    public void hideProgressViewer(){
        if(progressViewer !=null)
            progressViewer.setVisibility(View.GONE);
    }

    public void showInfo(String message){
        hideProgressViewer();
        setSecondaryLayoutVisibility(View.VISIBLE);
        if(infoText!=null)
            infoText.setText(message);
    }

    private void setSecondaryLayoutVisibility(int visibility){
        if(secondaryLayout !=null)
        secondaryLayout.setVisibility(visibility);
    }


    /**
     * The exception is swallowed so a call made before the view exists, when rootView is still
     * null, does nothing instead of crashing. The flag is still set, so the next progress update
     * at or above 1 will try to hide the message.
     */
    public void showSeekMessage(){
        seekMsgShown = true;
        try{
            rootView.findViewById(R.id.video_seek_msg).setVisibility(View.VISIBLE);
            // Selecting the view is what lets a marquee-style TextView start scrolling its text.
            rootView.findViewById(R.id.video_seek_msg).setSelected(true);
        }catch(Exception e){

        }

    }

    private void setSeekMsgVisibility(int visibility){
        if(seekMsgText!=null)
            seekMsgText.setVisibility(visibility);
    }

    public void showExtraInfo(String message, int drawable) {
        // A null message hides the line. Any other message, including an empty one, shows it. A
        // drawable of 0 clears the left icon, as setCompoundDrawablesWithIntrinsicBounds treats 0
        // as no drawable.
        if (message == null)
            extraInfo.setVisibility(View.GONE);
        else {
            extraInfo.setText(message);
            extraInfo.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
            if (extraInfo.getVisibility() == View.GONE)
                extraInfo.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onClick(View v) {
        // Icon and label ids of the same group share a case, so tapping either does the same
        // thing. Continue-trim and the close card both act as the positive button; the close case
        // reaches default, which only breaks.
        switch (v.getId()) {
            case R.id.negBtn:
            case R.id.tv_negBtn:
                onNegClicked();
                break;
            case R.id.posBtn:
            case R.id.tv_posBtn:
            case R.id.continue_trim:
            case R.id.tv_continue_trim:
                onPosClicked();
                break;
            case R.id.save:
            case R.id.tv_save:
                onSaveClicked();
                break;
            case R.id.shareBtn:
            case R.id.tv_share:
                onShareClicked();
                break;
            case R.id.feedbackBtn:
            case R.id.tv_feedback:
                onFeedbackClicked();
                break;
            case R.id.faqBtn:
            case R.id.tv_faq:
                onFaqClicked();
                break;
            case R.id.btn_remove_ad:
                onRemoveAdClicked();
                break;
            case R.id.cancelBtn:
            case R.id.tv_cancelBtn:
                onCancelClicked();
                break;
            case R.id.cv_send_issue_report:
                onSendIssueClicked();
                break;
            case R.id.cv_close:
                onPosClicked();
            default:
                break;
        }
    }

    /**
     * Media results offer save and continue. File results offer the positive, negative, share, FAQ
     * and feedback groups, with the negative button pre-selected. Both branches hide the report
     * and cancel groups first.
     */
    private void setSuccessButtons(boolean isMedia){
        setSendIssueVisibility(View.GONE);
        setCancelGroupVisibility(View.GONE);

        if(isMedia){
            setSaveGroupVisibility(View.VISIBLE);
            setContinueGroupVisibility(View.VISIBLE);
        }else {
            setPosGroupVisibility(View.VISIBLE);
            setNegGroupVisibility(View.VISIBLE);
            setShareGroupVisibility(View.VISIBLE);
            setFaqGroupVisibility(View.VISIBLE);
            setFeedbackGroupVisibility(View.VISIBLE);
            negBtn.setSelected(true);
        }

    }

    /**
     * Hides the seek notice, then shows success or failure. On success, a non-empty result is
     * treated as a file path and shown in the message, for example "/out/a.mp4" leads to the
     * non-media buttons. A null or empty result shows the trimming text and the media buttons. On
     * failure after a cancel press, the dialog is dismissed, but the failure views are still
     * updated afterwards.
     */
    public void onProcessingResult(boolean success, String result){
        setSeekMsgVisibility(View.GONE);

        String progressMsg;
        boolean isMedia;

        if(success){

            if(result!=null && result.length()>0){
                progressMsg = getResources().getString(R.string.processing_successful_with_file_path, result);
                isMedia = false;
            }else{
                progressMsg = getString(R.string.trimming_successful);
                isMedia = true;
            }

            hideProgressViewer();
            status = ProcessingStatus.SUCCESSFUL;
            showMessage(progressMsg);
            setSuccessButtons(isMedia);
        }else{
            if (cancelling) {
                dismissSafely();
            }
            status = ProcessingStatus.FAILED;
            progressMsg = getString(R.string.processing_failed);
            showMessage(progressMsg);
            setCloseCardVisibility(View.VISIBLE);
            hideProgressViewer();
            setSendIssueVisibility(View.VISIBLE);
            setNegGroupVisibility(View.GONE);
            setCancelGroupVisibility(View.GONE);
        }
    }

    public View getAdFrameHolder() {
        return adFrameHolder;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        ScreenNavStats.logScreenNavigation(getContext(), "ProgressDialog");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.custom_dialog_layout, null, false);
        bindViews(rootView);
        // Blocking cancel and outside touches keeps the dialog up until a button dismisses it, so
        // status-based routing always runs.
        getDialog().setCancelable(false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // consume the back key release so the dialog stays open
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    return true;
                }
                return false;
            }
        });
        try {

            // A transparent window background leaves only the inflated layout's own background
            // visible. Failures are only logged because this is cosmetic.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rootView;
    }

    /**
     * dismiss throws IllegalStateException once the host has saved its state, for example after
     * the app goes to the background. In that case the dismissal is retried without the state
     * check.
     */
    public void dismissSafely() {
        try {
            dismiss();
        } catch (IllegalStateException e) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Resetting here gives every showing a fresh status, an empty bar and no pending cancel.
        // The listener learns it may start sending progress only after this reset.
        status = ProcessingStatus.IDEAL;
        cancelling = false;
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        if (listener!=null) {
            listener.onReady();
        }
    }

    /**
     * Disables the cancel controls so a second press cannot repeat the callbacks. PROCESSING and
     * IDEAL fall through, so they call both onCancelProcessing and onDialogClosed. FAILED calls
     * only onDialogClosed and ERROR calls goBack. SUCCESSFUL or a null status triggers no
     * callback.
     */
    private void onCancelClicked() {
        cancelBtnText.setText(R.string.cancelling);
        cancelBtn.setEnabled(false);
        cancelBtnText.setEnabled(false);
        cancelling = true;
        if (status != null) {
            switch (status) {
                case PROCESSING:
                case IDEAL:
                    listener.onCancelProcessing();
                case FAILED:
                    listener.onDialogClosed();
                    break;
                case ERROR:
                    listener.goBack();
                    break;
            }
        }
    }

    private void onRemoveAdClicked() {
        listener.onRemoveAd();
    }

    private void onFaqClicked() {
        listener.onFaq();
    }

    private void onFeedbackClicked() {
        listener.onFeedback();
    }

    private void onShareClicked() {
        listener.onShare();
    }

    /**
     * The listener is told first, then the dialog closes whether or not saving succeeded.
     */
    private void onSaveClicked() {
        listener.onSave();
        dismissSafely();
    }

    /**
     * ERROR sends goBack. SUCCESSFUL falls through, so it calls onSuccess and then onDialogClosed.
     * FAILED calls only onDialogClosed. The dialog is dismissed in every case, including IDEAL and
     * PROCESSING. status must be non-null here, which onActivityCreated ensures.
     */
    private void onPosClicked() {
        switch (status) {
            case ERROR:
                listener.goBack();
                break;
            case SUCCESSFUL:
                listener.onSuccess();
            case FAILED:
                listener.onDialogClosed();
                break;
            default:
                break;
        }
        dismissSafely();
    }

    private void onSendIssueClicked() {
        // Dismissal happens before the listener runs, so the report flow starts with the dialog
        // already closing.
        dismissSafely();
        listener.onSendIssueReport();
    }

    private void onNegClicked() {
        listener.onNegative();
    }

    /**
     * Each update marks the job as PROCESSING and fills the bar, time and size views. The bar
     * takes the value truncated to int, so 42.7 shows as 42, while the hint formats the float
     * itself. The seek notice stays up while progress is below 1 and is hidden on the first update
     * at 1 or more.
     */
    public void onProgressUpdate(float progress, String timeProcessed, String sizeProcessed){
        status = ProcessingStatus.PROCESSING;
        setProgressValues(progress, timeProcessed, sizeProcessed);
        setProgressHint(getString(R.string.progress_percentage, progress));
        if(progress>=1f && seekMsgShown){
            seekMsgShown= false;
            try{
                rootView.findViewById(R.id.video_seek_msg).setVisibility(View.GONE);
            }catch (Exception e){

            }
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction transaction = manager.beginTransaction();
            Fragment prev = manager.findFragmentByTag(tag);
            if (prev != null) {
                if (getDialog() != null && !getDialog().isShowing()) {
                    getDialog().show();
                }
                return;
            }
            transaction.add(this, tag);
            transaction.commitAllowingStateLoss();
            manager.executePendingTransactions();
        } catch (IllegalStateException | NullPointerException e) {
            Log.d(tag, "fragment transaction exception on custom_progress_dialog", e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ScreenNavStats.logScreenNavigation(getContext(), "ProgressDialog");
        // Any user type other than FREE gets the ad area and remove-ad button hidden, and the
        // title shown in its place.
        if (User.instance.getType() != User.Type.FREE) {
            setAdVisibility(View.GONE);
            setTitleVisibility(View.VISIBLE);
        }
    }

    /**
     * Greys the report card and disables it so a report cannot be sent twice from the same dialog.
     */
    public void showReportSent() {
        sendIssueCard.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.gray));
        bugReportHint.setText(getContext().getResources().getString(R.string.report_sent));
        sendIssueCard.setEnabled(false);
    }

    /**
     * Setting ERROR makes both the positive and cancel buttons route to goBack.
     */
    public void onError(String message) {
        hideProgressViewer();
        showMessage(message);
        status = ProcessingStatus.ERROR;
    }

    /**
     * Callbacks through which the dialog hands every user decision back to its owner. The dialog
     * itself performs no processing, saving or sharing.
     */
    public interface ProgressDialogListener{
        public void onNegative();
        public void onDialogClosed();
        public void onCancelProcessing();
        public void onSendIssueReport();

        public void onSave();
        public void onRemoveAd();
        public void onShare();
        public void onFaq();
        public void onFeedback();
        public void onSuccess();
        public void onReady();
        public void goBack();

    }






}
