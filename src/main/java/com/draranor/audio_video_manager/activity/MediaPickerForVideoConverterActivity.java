/*
 * Takes media shared into the app as a multi-item clip and passes it to the parent picker as a
 * list of URIs, after tagging the launch intent for the video converter. A fresh launch and a
 * re-delivered intent both go through handleSharedIntent. If a single, batch or merge process is
 * flagged as running, it shows a dialog instead, and that dialog's positive button closes the
 * activity.
 */
package com.draranor.audio_video_manager.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.video_converter_compressor.R;

import app.dialogutils.AppConstants;
import app.dialogutils.AppHelper;
import app.dialogutils.AppPrefs;
import app.dialogutils.DialogCallback;

import java.util.ArrayList;

public class MediaPickerForVideoConverterActivity extends MediaPickerActivity {

    private boolean isProcessRunning() {
        return (AppPrefs.isSingleProcess(this) || AppPrefs.isBatchProcessingActive(this) || AppPrefs.isVideoMergerProcess(this));
    }

    private void showProcessRunningDialog() {
        AppHelper.showMessageDialog(this, getString(R.string.attention),
                getString(R.string.process_running_message), false, new DialogCallback() {
                    @Override
                    public void onPositive() {
                        finish();
                    }

                    @Override
                    public void onNegative() {

                    }
                });
    }

    protected void handleSharedIntent(Intent intent) {
        if (intent != null && intent.getType() != null) {
            // Only shares that carry ClipData are handled; an intent with a type but no clip data
            // is ignored here.
            if (intent.getClipData() != null) {
                if (isProcessRunning()) {
                    showProcessRunningDialog();
                    return;
                }
                Log.d("TAG", "checkViewAndSendIntentData: " + intent.getType() + " " + AppConstants.debugMode + " " + AppConstants.isRunning);

                ArrayList<Uri> uriList = new ArrayList<>();
                for (int i = 0; i < intent.getClipData().getItemCount(); i++) {
                    uriList.add(intent.getClipData().getItemAt(i).getUri());
                }
                directLaunch = true;
                processUris(uriList);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extra is added before super.onCreate runs, so it is already on the intent during the
        // parent's setup.
        getIntent().putExtra("REQUESTED_FOR", ProcessorsFactory.ProcessorType.VIDEO_CONVERTER);
        super.onCreate(savedInstanceState);
        // Reset after the parent's setup; handleSharedIntent sets it to true only just before
        // passing shared URIs on.
        directLaunch = false;
        handleSharedIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleSharedIntent(intent);
    }
}
