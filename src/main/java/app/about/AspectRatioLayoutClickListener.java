/*
 * Lets a tap anywhere on the aspect-ratio row flip the checkbox, which in turn runs the checkbox's
 * own change listener.
 */
package app.about;

import android.view.View;

class AspectRatioLayoutClickListener implements View.OnClickListener {
    final CustomValueDialogShowListener dialogListener;

    AspectRatioLayoutClickListener(CustomValueDialogShowListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    @Override
    public void onClick(View v) {
        dialogListener.dialog.aspectRatioCheckBox.setChecked(!dialogListener.dialog.aspectRatioCheckBox.isChecked());
    }
}
