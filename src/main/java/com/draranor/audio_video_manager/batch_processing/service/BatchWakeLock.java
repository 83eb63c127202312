/*
 * Wraps one partial wake lock for batch work, created lazily on first use from the context's power
 * service and then reused. acquire2 releases a held lock before acquiring again, so repeated calls
 * keep a single hold; release2 releases only if the lock is held, and both ignore any exception.
 */
package com.draranor.audio_video_manager.batch_processing.service;

import android.content.Context;
import android.os.PowerManager;

public class BatchWakeLock {
    private Context context;
    PowerManager.WakeLock wakeLock;

    public BatchWakeLock(Context context) {
        this.context = context;
    }

    private Context getContext() {
        return context;
    }

    private PowerManager.WakeLock getWakeLock() {
        // Created once; every later call returns the same lock.
        if (wakeLock == null) {
            wakeLock = ((PowerManager) getContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "AVMANAGER::BATCH_PROCESS_WAKE_LOCK");
        }
        return this.wakeLock;
    }

    public void acquire2() {

        try {
            if (getWakeLock().isHeld()) {
                getWakeLock().release();
            }
            getWakeLock().acquire();
        } catch (Exception exception) {
        }
    }

    public void release2() {
        try {
            if (getWakeLock().isHeld()) {
                getWakeLock().release();
            }
        } catch (Exception exception) {
        }
    }

}
