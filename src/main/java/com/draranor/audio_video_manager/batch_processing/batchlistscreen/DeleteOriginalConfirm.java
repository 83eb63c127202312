/*
 * Runs when the user confirms deleting a process's original input file. It marks the process as
 * deleting and redraws its row, then starts the delete of the input URI. The row index travels
 * with DeleteOriginalCallback so the result can update the same row.
 */
package com.draranor.audio_video_manager.batch_processing.batchlistscreen;

import com.draranor.audio_video_manager.batch_processing.common.BatchProcess;

import app.notification.ConfirmCallback;
import app.dialogutils.AppHelper;

class DeleteOriginalConfirm implements ConfirmCallback {

    final BatchListActivity activity;
    final BatchProcess process;

    DeleteOriginalConfirm(BatchListActivity activity, BatchProcess process) {
        this.activity = activity;
        this.process = process;
    }

    @Override
    public void onConfirm() {
        // The index is looked up once here; -1 when the process isn't in the adapter, in which
        // case neither this nor any later step refreshes a row.
        int index = activity.batchAdapter.positionOf(process);
        process.setDeletingOriginal(true);
        if (index > -1) {
            activity.batchAdapter.notifyItemChanged(index);
        }
        AppHelper.deleteOriginalFile(
                process.getProcessingInfo().getInputFileUri(),
                activity,
                new DeleteOriginalCallback(this, index));
    }

}
