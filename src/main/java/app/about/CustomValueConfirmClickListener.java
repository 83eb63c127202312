/*
 * Validates the custom-value dialog when OK is pressed and, on success, adds a StreamItem to the
 * BottomListDialog and closes the dialog. Checks run in a fixed order, and the first one that
 * fails puts its error on one field, focuses it and leaves the dialog open. In resolution mode the
 * aspect-ratio checkbox decides whether one side may stay blank; in FPS mode only the first field
 * is read.
 */
package app.about;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.draranor.audio_video_manager._enum.Resolution;
import com.draranor.audio_video_manager.model.StreamItem;
import com.draranor.video_converter_compressor.R;

class CustomValueConfirmClickListener implements View.OnClickListener {
    final CustomValueDialogShowListener dialogListener;
    final EditText width;
    final EditText height;
    final DialogInterface alertDialog;

    CustomValueConfirmClickListener(CustomValueDialogShowListener dialogListener, EditText width, EditText height, DialogInterface alertDialog) {
        this.dialogListener = dialogListener;
        this.width = width;
        this.height = height;
        this.alertDialog = alertDialog;
    }

    @Override
    public void onClick(View v) {

        final String widthText = width.getText()
                .toString()
                .trim();


        final String heightText = height.getText()
                .toString()
                .trim();

        try {

            // Both sides blank is rejected even with aspect ratio on; with it off, each side is
            // required on its own.
            if (dialogListener.isResolution && TextUtils.isEmpty(widthText) && TextUtils.isEmpty(heightText)) {
                width.setError(dialogListener.dialog.getResources()
                        .getString(R.string.custom_value_empty));
                width.requestFocus();
            } else if (dialogListener.isResolution && !dialogListener.dialog.aspectRatioCheckBox.isChecked() && TextUtils.isEmpty(widthText)) {
                width.setError(dialogListener.dialog.getResources()
                        .getString(R.string.custom_value_empty));
                width.requestFocus();
            } else if (dialogListener.isResolution && !dialogListener.dialog.aspectRatioCheckBox.isChecked() && TextUtils.isEmpty(heightText)) {
                height.setError(dialogListener.dialog.getResources()
                        .getString(R.string.custom_value_empty));
                height.requestFocus();
            } else if (!dialogListener.isResolution && TextUtils.isEmpty(widthText)) {
                width.setError(dialogListener.dialog.getResources()
                        .getString(R.string.custom_value_empty));
                width.requestFocus();
            } else if (dialogListener.isResolution && dialogListener.dialog.hasDuplicateResolution(widthText, heightText)) {
                width.setError(dialogListener.dialog.getContext().getResources()
                        .getString(R.string.resolution_exist));
                width.requestFocus();
            } else if (dialogListener.isResolution && !dialogListener.dialog.isValidValue(widthText)) {
                width.setError(dialogListener.dialog.getCustomValueError(dialogListener.isResolution, widthText));
                width.requestFocus();
            } else if (dialogListener.isResolution && !dialogListener.dialog.isValidValue(heightText)) {
                height.setError(dialogListener.dialog.getCustomValueError(dialogListener.isResolution, heightText));
                height.requestFocus();
            } else if (!dialogListener.isResolution && !dialogListener.dialog.isValidFps(widthText)) {
                width.setError(dialogListener.dialog.getCustomValueError(dialogListener.isResolution, widthText));
                width.requestFocus();
            } else {
                if (dialogListener.isResolution) {

                    // minOfValues gives "" when a side is blank. The aspect ratio flag is read
                    // from the same box that the checks above use.
                    dialogListener.dialog.addItem(new StreamItem(new Resolution(widthText, heightText, dialogListener.dialog.minOfValues(widthText, heightText), dialogListener.dialog.aspectRatioCheckBox.isChecked()), "", false));
                } else if (!dialogListener.isResolution) {

                    // An FPS item is named by the typed text, e.g. '29.97'.
                    dialogListener.dialog.addItem(new StreamItem(widthText, "", false));
                }
                // The dialog is dismissed only here, because the positive button's default close
                // was replaced.
                alertDialog.dismiss();
            }


        } catch (SecurityException e) {
            // ignored
        }
    }
}
