/*
 * Callback invoked once a feedback write has been started.
 */
package com.draranor.audio_video_manager.feedback;

public interface FeedbackSavedListener {
    public void onSaved();
}
