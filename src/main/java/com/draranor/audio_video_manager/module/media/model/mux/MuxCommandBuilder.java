/*
 * Collects ffmpeg arguments for a mux step and emits them in a fixed order: overwrite, no banner,
 * inputs, mapping and -shortest, optional stream copy, then the output path. The builder is
 * reusable after reset; setMapping clears only the mapping list, so finish must come after
 * setMapping or -shortest is lost.
 */
package com.draranor.audio_video_manager.module.media.model.mux;

import com.draranor.audio_video_manager.module.media.model.FfmpegCommand;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts streams of several files into one output without re-encoding them.
 */
public class MuxCommandBuilder {
    /**
     * Flat "-i", path pairs; the order of addInput calls gives the input numbers 0, 1 used in
     * -map.
     */
    private final List<String> inputs = new ArrayList<>();
    private final List<String> mapping = new ArrayList<>();
    private boolean copyCodecs;
    private String outputPath;

    public MuxCommandBuilder reset() {
        inputs.clear();
        mapping.clear();
        copyCodecs = false;
        outputPath = null;
        return this;
    }

    public MuxCommandBuilder setCopyCodecs() {
        copyCodecs = true;
        return this;
    }

    public MuxCommandBuilder addInput(String path) {
        inputs.add("-i");
        inputs.add(path);
        return this;
    }

    /**
     * Space separated -map options, e.g. "-map 0:v:0? -map 1:a?".
     */
    public MuxCommandBuilder setMapping(String mapping) {
        this.mapping.clear();
        // trim drops edge spaces so no empty first token appears; "-map 0:v:0? -map 1:a?" yields
        // four arguments.
        for (String arg : mapping.trim().split("\\s+")) {
            if (!arg.isEmpty())
                this.mapping.add(arg);
        }
        return this;
    }

    /**
     * Ends the output with the shorter of the streams.
     */
    public MuxCommandBuilder finish() {
        mapping.add("-shortest");
        return this;
    }

    public MuxCommandBuilder setOutputPath(String outputPath) {
        this.outputPath = outputPath;
        return this;
    }

    public FfmpegCommand build() {
        List<String> args = new ArrayList<>();
        args.add("-y");
        args.add("-hide_banner");
        args.addAll(inputs);
        args.addAll(mapping);
        // Without setCopyCodecs no codec option is added.
        if (copyCodecs) {
            args.add("-c");
            args.add("copy");
        }
        // With no output path set, no output argument is added.
        if (outputPath != null)
            args.add(outputPath);
        return new FfmpegCommand(args.toArray(new String[0]));
    }
}
