/*
 * Process-wide singleton that wraps each VideoConverter in a ConverterTask and starts it. addTask
 * enqueues one task, and runNextTask at once removes and executes one, so the queue is empty again
 * after every add. currentTask names the task started last, and it is the only one cancelTask
 * reaches.
 */
package com.draranor.audio_video_manager.module.converter;

import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;

public class MediaApiTaskQueue {

    private static MediaApiTaskQueue instance;
    private Queue<ConverterTask> taskQueue;
    private ConverterTask currentTask;

    private MediaApiTaskQueue() {
    }

    public synchronized static MediaApiTaskQueue getInstance() {
        if (instance == null) {
            instance = new MediaApiTaskQueue();
        }
        return instance;
    }

    private synchronized Queue<ConverterTask> getTaskQueue() {
        if (taskQueue == null) {
            taskQueue = new LinkedList<>();
        }
        return taskQueue;
    }

    private void runNextTask() {
        if (!getTaskQueue().isEmpty()) {
            currentTask = getTaskQueue().peek();
            getTaskQueue().remove();
            currentTask.execute();
        }
    }

    public void cancelTask() {
        Log.d("MediaApi", "cancelTask: ");
        if (currentTask != null) {
            currentTask.cancel();
        }
    }

    public synchronized void addTask(VideoConverter converter) {
        getTaskQueue().add(new ConverterTask(converter));
        runNextTask();
    }
}
