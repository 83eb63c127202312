/*
 * Drives the processing screen's widgets from progress and result data by calling accessors on a
 * ProcessingView and using the Activity for strings, colours and resources. setView must be called
 * before any other public method, because every method dereferences the view field. While work
 * runs, updateProgress switches the bar between determinate and indeterminate and writes either a
 * percentage or a status text. When it ends, showResult, showFullOptions or showCloseOnly
 * rearrange the layout.
 */
package com.draranor.audio_video_manager.module.videoMergerModule.processingScreen;

import android.app.Activity;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import com.draranor.audio_video_manager.module.media.utils.MergeUtils;
import com.draranor.video_converter_compressor.R;

import java.text.DecimalFormat;
import java.util.Locale;

public class ProcessingController {
    private ProcessingView view;
    private Activity activity;
    public ProcessingController(Activity activity){
        this.activity = activity;
    }
    private void showDeterminateProgress() {
        view.getProgressBar().setIndeterminate(false);
    }

    private void showIndeterminateProgress() {
        view.getProgressBar().setIndeterminate(true);
    }

    /**
     * Remaining time is passed through MergeUtils.formatTime before it is shown. resetProgress
     * sends 0 here.
     */
    private void setTimeText (long remaining) {
        String time = MergeUtils.formatTime(remaining);
        view.getTimeView().setText(time);
    }

    private void setProgress2(int progress) {
        view.getProgressBar().setProgress(progress);

    }

    /**
     * Formats with "##.##", so 33.3333 shows as "33.33%". Showing the complete label here pairs
     * with showStatusText, which hides it again.
     */
    private void setPercentText(double progress) {

        view.getProgressHint().setText(String.format(Locale.US, "%s%%",new DecimalFormat("##.##").format(progress)));
        view.getCompleteText().setVisibility(View.VISIBLE);
    }

    private void showStatusText(String status) {
        view.getProgressHint().setText(status);
        view.getCompleteText().setVisibility(View.GONE);
    }

    private void setSizeText (long size) {
        String readableSize = MergeUtils.formatSize(size);
        view.getSizeText().setText(readableSize);
    }

    /**
     * Reuses the time and size views to show task counts, so these texts replace any time or size
     * shown before.
     */
    public void updateCounts(int count, int totalTasks) {
        view.getTimeView().setText("Processing "+count);
        view.getSizeText().setText("Total " +totalTasks);

    }

    public void setBgProcessVisible(boolean b) {
        view.setBgProcessGroupVisible(b);
    }

    public void setView(ProcessingView view) {
        this.view = view;
    }

    public void hideTimeAndSize() {
        view.hideTimeText();
        view.hideSizeText();
    }

    public void hideAdContainer() {
        view.getAdContainerBottom().setVisibility(View.GONE);
    }

    public void hideProgressViewer() {
        view.getProgressViewer().setVisibility(View.GONE);
    }

    public void startIndeterminate() {
        showIndeterminateProgress();
    }

    /**
     * Zeroes the bar and writes formatted zero time and size. It does not change whether the bar
     * is determinate.
     */
    public void resetProgress() {
        setProgress2(0);
        setTimeText(0);
        setSizeText(0);
    }

    public void showMessage(String msg) {
        view.getMessageText().setText(msg);
        view.getMessageText().setVisibility(View.VISIBLE);
    }

    public void showMessageText(String msg) {
        view.getMessageText().setText(msg);
        view.getMessageText().setVisibility(View.VISIBLE);
    }

    public void showDialogTitle() {
        view.getTitle().setVisibility(View.VISIBLE);
    }


    public void showCloseOnly() {
        view.setCompletionLayout(false);
    }

    /**
     * The result container is made visible before its fields are filled. When expectedPath is
     * non-null, that path is struck through and the actual path is coloured with attention_color.
     * The method only adds the strike flag and colour and never clears them or hides the
     * expected-path view, so a later call with null keeps an earlier call's styling.
     */
    public void showResult(String fileSize,
                           String resolution, String aspectRatio,
                           String filePath, String expectedPath) {
        view.getResultContainer().setVisibility(View.VISIBLE);

        view.getFileSizeText().setText(fileSize);
        view.getResolutionText().setText(resolution);
        view.getAspectRatioText().setText(aspectRatio);
        view.getFilePathText().setText(String.format(Locale.US, "%s", filePath));

        if (expectedPath != null) {
            TextView expectedPathTv = view.getExpectedPathText();
            expectedPathTv.setPaintFlags(expectedPathTv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            expectedPathTv.setText(String.format(Locale.US, "%s", expectedPath));
            expectedPathTv.setVisibility(View.VISIBLE);
            view.getFilePathText().setTextColor(activity.getResources().getColor(R.color.attention_color));
        }


    }

    public void showFullOptions() {
        view.setCompletionLayout(true);
    }

    /**
     * Trace: 50 of 200 gives diff 25.0, a determinate bar at 25 and "25%". At 0 of 200, or 199.5
     * of 200 (99.75 rounds to 100), the rounded value hits 0 or 100, so the bar goes indeterminate
     * with the processing text instead. Checking max != 0 keeps the division-by-zero result (NaN
     * or infinity) from reaching the bar.
     */
    public void updateProgress(long progress, long max) {
        double diff = (1.0 * progress / (1.0 * max)) * 100.0;
        long currentPercentage = Math.round(diff);
        if (max != 0 && ((int) currentPercentage != 0) && ((int) currentPercentage != 100)) {
            showDeterminateProgress();
            setProgress2((int) Math.round(diff));
            setPercentText(diff);
        } else {
            showIndeterminateProgress();
            showStatusText(activity.getString(R.string.procesing));
        }

    }
}
