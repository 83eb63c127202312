/*
 * Handles the OK button of the subtitle metadata dialog. A language containing anything but
 * letters gets an error on its field and the dialog stays open. Otherwise the dialog is dismissed,
 * both fields are written into the StreamItem, and the bottom list row and the activity's subtitle
 * summary are refreshed. The fields and the item come from the EditSubtitleMetadataShowListener,
 * and the list and the activity come from its EditSubtitleMetadataListener.
 */
package com.draranor.audio_video_manager.activity;

import android.content.DialogInterface;
import android.view.View;

import com.draranor.video_converter_compressor.R;

class EditSubtitleMetadataSaveClickListener implements View.OnClickListener {

    final EditSubtitleMetadataShowListener listener;
    final DialogInterface dialog;

    EditSubtitleMetadataSaveClickListener(EditSubtitleMetadataShowListener listener, DialogInterface dialog) {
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
            // The dialog is dismissed before the item is updated, and the rest of this call still
            // runs.
            dialog.dismiss();
            if (listener.titleView != null) {
                listener.item.setTitle(listener.titleView.getText().toString());
            }

            if (listener.languageView != null) {
                listener.item.setLanguage(listener.languageView.getText().toString());
            }
            listener.listener.bottomDialog.refreshItem(listener.item);
            // Unlike the audio save, the summary here is rebuilt from subtitleStreams alone, with
            // no selection flag.
            listener.listener.activity.updateSubtitleStreamText(listener.listener.activity.subtitleStreams);
        }

    }
}
