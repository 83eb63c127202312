/*
 * Opens the same title and language dialog as the audio editor, but for a subtitle stream picked
 * from the bottom list. onItemClick copies the StreamItem's non-null title and language into the
 * fields and builds a non-cancelable dialog whose OK and Cancel buttons have no handlers of their
 * own. It attaches an EditSubtitleMetadataShowListener that installs the save handler once the
 * dialog is shown. That save handler ends by refreshing the list row and the activity's subtitle
 * stream text.
 */
package com.draranor.audio_video_manager.activity;

import android.app.Dialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.draranor.audio_video_manager.model.StreamItem;
import com.draranor.video_converter_compressor.R;

import app.about.BottomListDialog;
import app.listeners.OptionPickerListener;
import app.dialogutils.AppHelper;

class EditSubtitleMetadataListener implements OptionPickerListener.ItemClickListener {
    /**
     * The list the item came from, used by the save handler to redraw the edited row.
     */
    final BottomListDialog bottomDialog;

    EditSubtitleMetadataListener(VideoConverterActivity videoConverterActivity, BottomListDialog bottomDialog) {

        this.activity = videoConverterActivity;
        this.bottomDialog = bottomDialog;
    }

    final VideoConverterActivity activity;

    @Override
    public void onItemClick(final StreamItem item) {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_edit_metadata, null);
        final EditText titleView = view.findViewById(R.id.et_title);
        final EditText languageView = view.findViewById(R.id.et_language);

        // A null title or language leaves its field unfilled, so saving stores the field's text
        // rather than null.
        if (item.getTitle() != null) {
            titleView.setText(item.getTitle());
        }

        if (item.getLanguage() != null) {
            languageView.setText(item.getLanguage());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);

        builder.setView(view);
        // Only the OK and Cancel buttons can close the dialog, because back presses and outside
        // touches are disabled.
        builder.setCancelable(false);

        builder.setPositiveButton(activity.getResources().getString(R.string.ok), null);
        builder.setNegativeButton(activity.getResources().getString(R.string.cancel), null);

        final Dialog dialog = builder.create();
        dialog.setOnShowListener(new EditSubtitleMetadataShowListener(this, languageView, titleView, item));

        // show the keyboard when the dialog opens
        try {
            // A missing window raises a NullPointerException that is logged, and the dialog is
            // still shown without the keyboard request.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // The dialog is shown only while the activity is alive, and a SecurityException from
        // showing it is ignored.
        if (AppHelper.isContextAlive(activity, null)) {
            try {
                titleView.requestFocus();
                dialog.show();
            } catch (SecurityException e) {
            }
        }
    }
}
