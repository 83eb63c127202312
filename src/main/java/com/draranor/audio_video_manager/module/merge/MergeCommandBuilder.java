package com.draranor.audio_video_manager.module.merge;

import android.content.Context;

import com.draranor.audio_video_manager.module.media.model.MergeTask;

/**
 * Gives MergerService the command of each merge stage, built by MergeCommandBuilder2 on the
 * task's timeline:
 * start = the whole merge in one pass (inputs to the final file, audio mixed in);
 * convert = the current input to temp_<index>.mkv in the output size;
 * merge = the converted parts joined to no_audio.<format>, or for a one-pass task the one-pass
 * merge;
 * extract audio = the inputs' audio (and the extra audio) to audio.aac, nothing when there is none;
 * concat = the joined video and audio.aac put into the final file.
 */
public class MergeCommandBuilder {
    private final MergeCommandBuilder2 commands;
    private final MergeTask task;

    public MergeCommandBuilder() {
        this.commands = null;
        this.task = null;
    }

    private MergeCommandBuilder(Context context, MergeTask task) {
        this.commands = new MergeCommandBuilder2(context, new MergeTimeline(task));
        this.task = task;
    }

    public MergeCommandBuilder create(Context context, MergeTask task) {
        return new MergeCommandBuilder(context, task);
    }

    public void buildStartCommand(MergeCommandBuilder2.CommandCallback callback) {
        commands.buildMergeCommand(callback);
    }

    public void buildConvertCommand(MergeCommandBuilder2.CommandCallback callback) {
        commands.buildSingleItemCommand(callback);
    }

    public void buildMergeCommand(MergeCommandBuilder2.CommandCallback callback) {
        if (task.isDirectMerge())
            commands.buildMergeCommand(callback);
        else
            commands.buildConcatCommand(callback);
    }

    public void buildExtractAudioCommand(MergeCommandBuilder2.CommandCallback callback) {
        commands.buildAudioCommand(callback);
    }

    public void buildConcatCommand(MergeCommandBuilder2.CommandCallback callback) {
        commands.buildMuxCommand(callback);
    }
}
