/*
 * Receives the result of deleting a process's original input file. It always clears the
 * in-progress flag, then records failure or success on the process. Failures are logged to
 * analytics and a permission dialog is posted to the main thread through
 * DeletePermissionFailRunnable. Success is applied through DeleteSuccessRunnable, or directly when
 * the activity has no main handler yet.
 */
package com.draranor.audio_video_manager.batch_processing.batchlistscreen;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.dialogutils.FileHelper;

class DeleteOriginalCallback implements FileHelper.CompletionCallback {

    final DeleteOriginalConfirm outer;
    /**
     * Adapter index captured when the user confirmed; -1 means no row refresh happens later.
     */
    final int position;

    DeleteOriginalCallback(DeleteOriginalConfirm outer, int position) {
        this.outer = outer;
        this.position = position;
    }

    @Override
    public void onComplete(boolean success, Throwable error) {
        outer.process.setDeletingOriginal(false);
        if (!success) {
            // -1 marks the original as failed to delete. The success status of 1 is set later in
            // DeleteSuccessRunnable, or directly below when there is no main handler.
            outer.process.setOriginalDeleted(-1);
            Bundle bundle = new Bundle();
            if (error != null) {
                // The error goes into the analytics bundle only when one is provided.
                bundle.putSerializable("FAILED", error);
            }
            FirebaseAnalytics.getInstance(outer.activity).logEvent("ORIGINAL_FILE_DELETE_FAIL", bundle);
            // Without a main handler a failure gets no dialog and no row refresh.
            if (outer.activity.mainHandler == null) {
                return;
            }
            outer.activity.mainHandler.post(new DeletePermissionFailRunnable(this));
        } else {
            if (outer.activity.mainHandler == null) {
                outer.process.setOriginalDeleted(1);
                return;
            }
            outer.activity.mainHandler.post(new DeleteSuccessRunnable(this));
        }
    }
}
