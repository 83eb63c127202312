/*
 * Dialog show listener whose callback takes no action when a dialog is shown.
 */
package com.draranor.audio_video_manager.dialog.common;

import android.content.DialogInterface;

class DialogShowListener implements DialogInterface.OnShowListener {

    @Override
    public void onShow(DialogInterface dialog) {

    }
}
