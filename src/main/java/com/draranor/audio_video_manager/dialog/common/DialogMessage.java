/*
 * Abstract base that stores a dialog's message text, set once at construction and read back.
 */
package com.draranor.audio_video_manager.dialog.common;

public abstract class DialogMessage {
    private String message;
    public DialogMessage(String message){
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
