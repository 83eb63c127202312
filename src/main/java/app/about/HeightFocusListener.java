/*
 * Runs when the height field of the custom-resolution dialog gains focus. It records height as the
 * field being typed into and width as the one to compute. It sets widthFieldFocused to false so
 * formatCustomValue derives width from height, and moves lengthTextWatcher from width to height.
 * In batch mode with aspect ratio on, it clears width and shows the auto hint there.
 */
package app.about;

import android.view.View;
import android.widget.EditText;

import com.draranor.video_converter_compressor.R;

class HeightFocusListener implements View.OnFocusChangeListener {
    final CustomValueDialogShowListener dialogListener;
    final EditText width;
    final EditText height;

    HeightFocusListener(CustomValueDialogShowListener dialogListener, EditText width, EditText height) {
        this.dialogListener = dialogListener;
        this.width = width;
        this.height = height;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            dialogListener.dialog.focusedWidthField = width;
            dialogListener.dialog.focusedHeightField = height;
            dialogListener.dialog.widthFieldFocused = false; // height field focused
            width.removeTextChangedListener(dialogListener.dialog.lengthTextWatcher);
            height.addTextChangedListener(dialogListener.dialog.lengthTextWatcher);

            height.setHint(dialogListener.dialog.getContext().getResources().getString(R.string.height));

            if (dialogListener.dialog.isBatchProcess && dialogListener.dialog.aspectRatioCheckBox != null && dialogListener.dialog.aspectRatioCheckBox.isChecked()) {
                width.setText("");
                width.setHint(dialogListener.dialog.getContext().getResources().getString(R.string.auto));
            }
        }
    }
}
