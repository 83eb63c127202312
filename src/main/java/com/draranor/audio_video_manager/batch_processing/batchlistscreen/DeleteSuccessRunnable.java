/*
 * Runs on the main thread after a successful delete of an original file. It records the success on
 * the process and then redraws its row.
 */
package com.draranor.audio_video_manager.batch_processing.batchlistscreen;

import app.dialogutils.AppHelper;

class DeleteSuccessRunnable implements Runnable {

    final DeleteOriginalCallback parent;

    DeleteSuccessRunnable(DeleteOriginalCallback parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        // The status is stored before the context check, so it is recorded even if the screen is
        // gone and no redraw happens.
        parent.outer.process.setOriginalDeleted(1);
        if (parent.position > -1) {
            if (!AppHelper.isContextAlive(parent.outer.activity.asContext(), null)) {
                return;
            }
            parent.outer.activity.batchAdapter.notifyItemChanged(parent.position);
        }
    }
}
