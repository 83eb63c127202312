/*
 * Runs when the subtitle metadata dialog appears: it logs an analytics event and installs an
 * EditSubtitleMetadataSaveClickListener on the positive button. It carries the title and language
 * fields, the edited StreamItem and the EditSubtitleMetadataListener that the save handler uses to
 * reach the bottom list and the activity.
 */
package com.draranor.audio_video_manager.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.draranor.audio_video_manager.model.StreamItem;

class EditSubtitleMetadataShowListener implements DialogInterface.OnShowListener {
    final EditSubtitleMetadataListener listener;
    final EditText languageView;
    final EditText titleView;
    final StreamItem item;

    EditSubtitleMetadataShowListener(EditSubtitleMetadataListener editMetadataListener, EditText languageView, EditText titleView, StreamItem item) {

        this.listener = editMetadataListener;
        this.languageView = languageView;
        this.titleView = titleView;
        this.item = item;
    }

    @Override
    public void onShow(DialogInterface dialog) {

        // This event is logged with an empty Bundle each time the dialog is shown.
        FirebaseAnalytics.getInstance(listener.activity).logEvent("VIDEO_CONVERT_EDIT_SUBTITLE_METADATA", new Bundle());

        // replace the default handler so the dialog stays open on invalid input
        Button saveButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        // The positive button only exists once the dialog is shown, so the handler is set here.
        // The cast assumes the appcompat AlertDialog that EditSubtitleMetadataListener creates.
        saveButton.setOnClickListener(new EditSubtitleMetadataSaveClickListener(this, dialog));

    }
}
