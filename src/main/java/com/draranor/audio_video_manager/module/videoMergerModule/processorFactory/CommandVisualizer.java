/*
 * Starts a new thread named CommandVisual on each call, given a tag and a command array;
 * MergerService calls it just before every ffmpeg step it launches.
 */
package com.draranor.audio_video_manager.module.videoMergerModule.processorFactory;

public class CommandVisualizer {

    public static void startCommandThread(final String tag, final String[] command) {
        Thread commandThread = new Thread(new Runnable() {
            @Override
            public void run() {
            }
        });
        commandThread.setName("CommandVisual");
        commandThread.start();
    }
}
