/*
 * Runs on the main thread after a failed delete of an original file. It shows a permission error
 * dialog and redraws the affected row so it leaves its deleting state.
 */
package com.draranor.audio_video_manager.batch_processing.batchlistscreen;

import app.dialogutils.AppHelper;

import com.draranor.video_converter_compressor.R;

class DeletePermissionFailRunnable implements Runnable {

    final DeleteOriginalCallback parent;

    DeletePermissionFailRunnable(DeleteOriginalCallback parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        // When isContextAlive returns false, neither the dialog nor the row refresh happens.
        if (!AppHelper.isContextAlive(parent.outer.activity.asContext(), null)) {
            return;
        }
        AppHelper.showMessageDialog(parent.outer.activity.asContext(),
                parent.outer.activity.getString(R.string.attention),
                parent.outer.activity.getString(R.string.delete_fail_permission_error_msg),
                false, null);

        // Skipped when the process wasn't found in the adapter at confirm time.
        if (parent.position > -1) {
            parent.outer.activity.batchAdapter.notifyItemChanged(parent.position);
        }
    }
}
