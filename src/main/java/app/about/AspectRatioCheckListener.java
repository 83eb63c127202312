/*
 * Reacts to the custom-resolution dialog's aspect-ratio checkbox. It stores the new state on the
 * owning BottomListDialog and sets the width and height hints. When the box is turned on with a
 * value already typed, it fills the other side from the source resolution through
 * formatCustomValue. It shares the dialog's lengthTextWatcher with the focus listeners, so it
 * detaches that watcher from the field it writes before changing the text.
 */
package app.about;

import android.text.TextUtils;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.draranor.video_converter_compressor.R;

class AspectRatioCheckListener implements CompoundButton.OnCheckedChangeListener {
    final CustomValueDialogShowListener dialogListener;
    final EditText widthField;
    final EditText heightField;

    AspectRatioCheckListener(CustomValueDialogShowListener dialogListener, EditText width, EditText height) {
        this.dialogListener = dialogListener;
        this.widthField = width;
        this.heightField = height;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        dialogListener.dialog.aspectRatioChecked = isChecked;
        String width = widthField.getText().toString().trim();
        String height = heightField.getText().toString().trim();
        // In batch mode with the box on, a field without focus shows the auto hint, meaning that
        // side may stay blank; otherwise both fields show their plain labels.
        if (isChecked && dialogListener.dialog.isBatchProcess) {
            heightField.setHint(heightField.isFocused() ?
                    dialogListener.dialog.getContext().getResources().getString(R.string.height) :
                    dialogListener.dialog.getContext().getResources().getString(R.string.auto));
            widthField.setHint(widthField.isFocused() ?
                    dialogListener.dialog.getContext().getResources().getString(R.string.width) :
                    dialogListener.dialog.getContext().getResources().getString(R.string.auto));
        } else {
            heightField.setHint(dialogListener.dialog.getContext().getResources().getString(R.string.height));
            widthField.setHint(dialogListener.dialog.getContext().getResources().getString(R.string.width));
        }
        if (isChecked && (!TextUtils.isEmpty(width) || !TextUtils.isEmpty(height))) {

            // If only height is typed, width is derived from it. Any other case, including both
            // filled, recomputes height from width, e.g. width 1280 on a 1920x1080 source gives
            // height 720.
            if (TextUtils.isEmpty(width) && !TextUtils.isEmpty(height)) {
                widthField.removeTextChangedListener(dialogListener.dialog.lengthTextWatcher);
                widthField.clearFocus();
                width = dialogListener.dialog.formatCustomValue(height, false);
                widthField.setText(width);
            } else {
                heightField.removeTextChangedListener(dialogListener.dialog.lengthTextWatcher);
                heightField.clearFocus();
                height = dialogListener.dialog.formatCustomValue(width, true);
                heightField.setText(height);
            }

        }
    }
}
