/*
 * Mirrors the height listener for the width field and acts only in resolution mode. On focus it
 * records width as the field being typed into and height as the one to compute. It sets
 * widthFieldFocused so formatCustomValue derives height from width, and moves lengthTextWatcher
 * onto width. In batch mode with aspect ratio on, height is cleared and shows the auto hint.
 */
package app.about;

import android.view.View;
import android.widget.EditText;

import com.draranor.video_converter_compressor.R;

class WidthFocusListener implements View.OnFocusChangeListener {
    final CustomValueDialogShowListener dialogListener;
    final EditText height;
    final EditText width;

    WidthFocusListener(CustomValueDialogShowListener dialogListener, EditText height, EditText width) {
        this.dialogListener = dialogListener;
        this.height = height;
        this.width = width;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // In FPS mode this field is the FPS input and gets no ratio watcher.
            if (dialogListener.isResolution) {
                dialogListener.dialog.focusedWidthField = height;
                dialogListener.dialog.focusedHeightField = width;
                dialogListener.dialog.widthFieldFocused = true; // width field focused
                height.removeTextChangedListener(dialogListener.dialog.lengthTextWatcher);
                width.addTextChangedListener(dialogListener.dialog.lengthTextWatcher);

                width.setHint(dialogListener.dialog.getContext().getResources().getString(R.string.width));

                if (dialogListener.dialog.isBatchProcess && dialogListener.dialog.aspectRatioCheckBox != null && dialogListener.dialog.aspectRatioCheckBox.isChecked()) {
                    height.setText("");
                    height.setHint(dialogListener.dialog.getContext().getResources().getString(R.string.auto));
                }

            }
        }

    }
}
