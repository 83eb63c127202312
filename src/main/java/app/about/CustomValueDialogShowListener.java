/*
 * Wires up the custom-value AlertDialog once it is shown and its views exist. It switches between
 * the resolution and FPS field groups and stores the aspect-ratio checkbox on the
 * BottomListDialog. It then attaches the checkbox, focus and confirm listeners, and in single-file
 * resolution mode prefills the source size. The focus listeners move the shared lengthTextWatcher
 * to whichever field gets focus, and requesting focus on the first field starts that cycle.
 */
package app.about;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import com.draranor.video_converter_compressor.R;

class CustomValueDialogShowListener implements DialogInterface.OnShowListener {
    final boolean isResolution;
    final BottomListDialog dialog;

    CustomValueDialogShowListener(BottomListDialog dialog, boolean isResolution) {
        this.dialog = dialog;
        this.isResolution = isResolution;
    }

    @Override
    public void onShow(final DialogInterface customValueAlertDialog) {
        final AlertDialog alertDialog = (AlertDialog) customValueAlertDialog;

        final Group groupResolution = (Group) alertDialog
                .findViewById(R.id.customResolutionGroup);

        final Group groupFPS = (Group) alertDialog
                .findViewById(R.id.customFPSGroup);

        if (isResolution) {
            groupResolution.setVisibility(View.VISIBLE);
            groupFPS.setVisibility(View.GONE);
        } else {
            groupFPS.setVisibility(View.VISIBLE);
            groupResolution.setVisibility(View.GONE);
        }

        final Button positiveButton = alertDialog
                .getButton(AlertDialog.BUTTON_POSITIVE);

        // In FPS mode the first field is the FPS input, so width stands for it throughout.
        final EditText width = (EditText) alertDialog
                .findViewById(isResolution ? R.id.customWidthField : R.id.editText);

        final EditText height = alertDialog
                .findViewById(R.id.customHeightField);

        final TextView headerTitle = alertDialog
                .findViewById(com.bumptech.glide.R.id.title);

        final TextView warningMessage = alertDialog
                .findViewById(R.id.customValueWraning);

        final ConstraintLayout checkBoxLayout = alertDialog
                .findViewById(R.id.aspect_ratio_layout);

        dialog.aspectRatioCheckBox = alertDialog
                .findViewById(R.id.aspect_ratio_checkbox);
        // Checked before its listener is attached, so AspectRatioCheckListener does not run for
        // this initial state.
        dialog.aspectRatioCheckBox.setChecked(true);

        checkBoxLayout.setOnClickListener(new AspectRatioLayoutClickListener(CustomValueDialogShowListener.this));

        dialog.aspectRatioCheckBox.setOnCheckedChangeListener(new AspectRatioCheckListener(this, width, height));

        // Text is set before any watcher is attached, so the prefill does not start a ratio
        // update.
        height.setText(dialog.isBatchProcess || !isResolution ? "" : dialog.originalResolution.getHeight());
        width.setText(dialog.isBatchProcess || !isResolution ? "" : dialog.originalResolution.getWidth());

        height.setOnFocusChangeListener(new HeightFocusListener(this, width, height));
        width.setOnFocusChangeListener(new WidthFocusListener(this, height, width));

        headerTitle.setText(isResolution ? dialog.getContext().getText(R.string.add_custom_resolution)
                : dialog.getContext().getText(R.string.add_custom_fps));

        try {
            // Focusing the first field fires its focus listener, which attaches lengthTextWatcher
            // there.
            width.requestFocus();
        } catch (SecurityException e) {
            // ignored
        }

        // Replaces the button's default click handling, so OK no longer closes the dialog on its
        // own.
        positiveButton.setOnClickListener(new CustomValueConfirmClickListener(this, width, height, customValueAlertDialog));
    }
}
