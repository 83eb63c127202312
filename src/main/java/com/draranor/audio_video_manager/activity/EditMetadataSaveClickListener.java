/*
 * Handles the OK button of the audio metadata dialog. It checks the language field and either
 * marks it with an error, which keeps the dialog open, or dismisses the dialog and copies both
 * fields into the StreamItem. It then refreshes the bottom list row and the activity's audio
 * summary. It reaches the fields and the item through its EditMetadataShowListener, and reaches
 * the list and the activity through that listener's EditMetadataListener.
 */
package com.draranor.audio_video_manager.activity;

import android.content.DialogInterface;
import android.view.View;

import com.draranor.video_converter_compressor.R;

class EditMetadataSaveClickListener implements View.OnClickListener {

    final EditMetadataShowListener listener;
    final DialogInterface dialog;

    EditMetadataSaveClickListener(EditMetadataShowListener listener, DialogInterface dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {

        // the language may only contain letters
        if (listener.languageView != null &&
                listener.languageView.getText() != null &&
                !listener.languageView.getText().toString().matches("[a-zA-Z]*")) {
            try {
                listener.languageView.requestFocus();
                listener.languageView.setError(listener.listener.activity.getLocalizedString(R.string.valid_only_alphabet));
            } catch (SecurityException e) {
            }
        } else {
            // The dialog is dismissed first, and the item update and refreshes still run
            // afterwards in this same call.
            dialog.dismiss();
            if (listener.titleView != null) {
                listener.item.setTitle(listener.titleView.getText().toString());
            }

            if (listener.languageView != null) {
                listener.item.setLanguage(listener.languageView.getText().toString());
            }
            // Pushes the edited item to its list row, then rebuilds the activity's audio stream
            // text from audioStreams and the allSelected flag.
            listener.listener.bottomDialog.refreshItem(listener.item);
            listener.listener.activity.updateStreamText(listener.listener.activity.audioStreams, listener.listener.activity.allSelected);
        }

    }
}
