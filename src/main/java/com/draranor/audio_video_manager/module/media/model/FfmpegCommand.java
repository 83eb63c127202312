/*
 * Wraps a finished ffmpeg argument array and provides a fluent builder that assembles one from
 * separate buckets. The builder keeps global options, inputs, filter chains and output options
 * apart, and build joins them in that fixed order, so output options may be added before or after
 * the inputs and filters. Input options wait in a pending list until addInput places them before
 * the next -i. Each video or audio input filter records its output label, and the concat, xstack
 * and mix methods join the first count of those labels in the order they were added. reset empties
 * every bucket, so one builder can produce several commands.
 */
package com.draranor.audio_video_manager.module.media.model;

import com.draranor.audio_video_manager._enum.MergeType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A finished ffmpeg argument list (no "ffmpeg" in front; paths stay single arguments).
 */
public class FfmpegCommand {
    /**
     * The constructor keeps the caller's array as given, while toArgs always hands out copies.
     */
    private final String[] args;

    public FfmpegCommand(String[] args) {
        this.args = args;
    }

    public String[] toArgs() {
        // Returns a copy, so callers cannot change the stored arguments.
        return args.clone();
    }

    @Override
    public String toString() {
        // For example, [-y, -i, a.mp4] with brackets and commas. It is meant for logging and is
        // not a runnable command line.
        return Arrays.toString(args);
    }

    /**
     * Collects a merge command: global options, inputs (each with its pending -f/-ss/-safe),
     * filter_complex chains, output options and the output path. Input 0 of a merge is the
     * silent anullsrc source, the merge inputs follow from 1. Every input video is fitted into its
     * tile (the whole frame, or half of it side by side / top and bottom) with padding, square
     * pixels and one frame rate, so that the parts can be joined or stacked.
     */
    public static class FfmpegCommandBuilder {
        private final List<String> globalArgs = new ArrayList<>();
        private final List<String> inputArgs = new ArrayList<>();
        /**
         * Options waiting for the next input; addInput moves them ahead of its -i and empties this
         * list.
         */
        private final List<String> pendingInputArgs = new ArrayList<>();
        private final List<String> filters = new ArrayList<>();
        /**
         * Labels in the order their filters were added; joinLabels reads them from the start.
         */
        private final List<String> videoLabels = new ArrayList<>();
        private final List<String> audioLabels = new ArrayList<>();
        private final List<String> outputArgs = new ArrayList<>();
        /**
         * The frame rate written into each video filter's fps= step. setFps affects only filters
         * added after it is called, so it must come before addVideoInput to reach those filters.
         */
        private String fps = "30";
        private String output;

        public FfmpegCommandBuilder reset() {
            globalArgs.clear();
            inputArgs.clear();
            pendingInputArgs.clear();
            filters.clear();
            videoLabels.clear();
            audioLabels.clear();
            outputArgs.clear();
            fps = "30";
            output = null;
            return this;
        }

        public FfmpegCommandBuilder setDefaults() {
            // -y overwrites an existing output file without asking. Calling setDefaults twice adds
            // both flags twice.
            globalArgs.add("-y");
            globalArgs.add("-hide_banner");
            return this;
        }

        /**
         * Applies to the next input.
         */
        public FfmpegCommandBuilder setInputFormat(String format) {
            pendingInputArgs.add("-f");
            pendingInputArgs.add(format);
            return this;
        }

        /**
         * Seeks the next input to hh:mm:ss.SSS before decoding it.
         */
        public FfmpegCommandBuilder addStartOffset(String offset) {
            pendingInputArgs.add("-ss");
            pendingInputArgs.add(offset);
            return this;
        }

        /**
         * "-safe 0" lets the concat list name absolute paths; applies to the next input.
         */
        public FfmpegCommandBuilder setSafe(boolean safe) {
            pendingInputArgs.add("-safe");
            pendingInputArgs.add(safe ? "1" : "0");
            return this;
        }

        public FfmpegCommandBuilder addInput(String path) {
            // For example, setInputFormat("concat"), setSafe(false) and then addInput("list.txt")
            // yields -f concat -safe 0 -i list.txt.
            inputArgs.addAll(pendingInputArgs);
            pendingInputArgs.clear();
            inputArgs.add("-i");
            inputArgs.add(path);
            return this;
        }

        public FfmpegCommandBuilder finishInputs() {
            // Pending options that no input took are dropped here; otherwise they would slip ahead
            // of a later input.
            pendingInputArgs.clear();
            return this;
        }

        /**
         * "-i" adds an input; anything else is an output option.
         */
        public FfmpegCommandBuilder addOption(String key, String value) {
            // This lets a generic key and value list add inputs too, and such an input picks up
            // any pending input options.
            if ("-i".equals(key))
                return addInput(value);
            outputArgs.add(key);
            // A null value adds a bare flag.
            if (value != null)
                outputArgs.add(value);
            return this;
        }

        /**
         * Space separated output options.
         */
        public FfmpegCommandBuilder addArgs(String args) {
            if (args == null)
                return this;
            // Splits on runs of whitespace, so " -preset  fast " gives two arguments, and a single
            // value cannot contain a space.
            for (String arg : args.trim().split("\\s+")) {
                // A blank string splits into one empty element, which this check keeps out of the
                // arguments.
                if (!arg.isEmpty())
                    outputArgs.add(arg);
            }
            return this;
        }

        public boolean isTrimNeeded(String duration) {
            try {
                // A non-number, null, zero or a negative value all mean no trim. For example,
                // "12.5" gives true, while "0" and "abc" give false.
                return Double.parseDouble(duration) > 0;
            } catch (Exception e) {
                return false;
            }
        }

        private static int even(int value) {
            // Rounds down to an even number of at least 2, since yuv420p needs even sizes. For
            // example, 1279 gives 1278, while 1, 0 and -3 all give 2.
            return Math.max(2, value - value % 2);
        }

        public FfmpegCommandBuilder addVideoInput(int inputIndex, int outputDuration, int totalDuration, int height,
                                                  int width, String outLabel, String trimOffset,
                                                  String itemDuration, MergeType mergeType) {
            // For example, 1920×1080 gives 960×1080 tiles side by side and 1920×540 tiles top and
            // bottom; any other type keeps the full frame.
            int tileWidth = mergeType == MergeType.SIDE_BY_SIDE ? width / 2 : width;
            int tileHeight = mergeType == MergeType.TOP_BOTTOM ? height / 2 : height;
            tileWidth = even(tileWidth);
            tileHeight = even(tileHeight);
            // The trim step comes only when itemDuration is positive, and setpts then restarts the
            // timestamps at zero. For example, input 1 with itemDuration "5", a 960×1080 tile, fps
            // 30 and label v1 gives
            // [1:v]trim=duration=5,setpts=PTS-STARTPTS,scale=960:1080:...,fps=30,format=yuv420p[v1].
            filters.add(String.format(Locale.US,
                    "[%d:v]%ssetpts=PTS-STARTPTS,scale=%d:%d:force_original_aspect_ratio=decrease,"
                            + "pad=%d:%d:(ow-iw)/2:(oh-ih)/2,setsar=1,fps=%s,format=yuv420p[%s]",
                    inputIndex,
                    isTrimNeeded(itemDuration) ? "trim=duration=" + itemDuration + "," : "",
                    tileWidth, tileHeight, tileWidth, tileHeight, fps, outLabel));
            videoLabels.add(outLabel);
            return this;
        }

        public FfmpegCommandBuilder addAudioInput(int inputIndex, boolean muted, String trimOffset,
                                                  String duration, String outLabel) {
            // A muted input gets volume=0, so its track stays in place and concat still receives
            // one audio segment per part. Each part is resampled to 48 kHz stereo so the segments
            // match.
            filters.add(String.format(Locale.US,
                    "[%d:a]%sasetpts=PTS-STARTPTS,aformat=sample_rates=48000:channel_layouts=stereo,volume=%d[%s]",
                    inputIndex,
                    isTrimNeeded(duration) ? "atrim=duration=" + duration + "," : "",
                    muted ? 0 : 1, outLabel));
            audioLabels.add(outLabel);
            return this;
        }

        /**
         * Unlike addAudioInput, this does not record the label, so concatAudio and mixAudio never
         * pick it up; the caller refers to it by name, for example in amix.
         */
        public FfmpegCommandBuilder trimExtraAudio(int inputIndex, String duration, String label) {
            filters.add(String.format(Locale.US,
                    "[%d:a]%sasetpts=PTS-STARTPTS,aformat=sample_rates=48000:channel_layouts=stereo[%s]",
                    inputIndex,
                    isTrimNeeded(duration) ? "atrim=duration=" + duration + "," : "",
                    label));
            return this;
        }

        private static String joinLabels(List<String> labels, int count) {
            StringBuilder builder = new StringBuilder();
            // Takes the first count labels, or fewer if fewer were recorded. For example, count 2
            // gives [v0][v1].
            for (int i = 0; i < count && i < labels.size(); i++)
                builder.append('[').append(labels.get(i)).append(']');
            return builder.toString();
        }

        public FfmpegCommandBuilder concatVideo(int count, String label) {
            // For example, count 2 and label outv give [v0][v1]concat=n=2:v=1:a=0[outv].
            filters.add(String.format(Locale.US, "%sconcat=n=%d:v=1:a=0[%s]",
                    joinLabels(videoLabels, count), count, label));
            return this;
        }

        public FfmpegCommandBuilder concatAudio(int count, String label) {
            filters.add(String.format(Locale.US, "%sconcat=n=%d:v=0:a=1[%s]",
                    joinLabels(audioLabels, count), count, label));
            return this;
        }

        /**
         * Stacks the inputs' tiles with xstack; position is its layout, e.g. "0_0|w0_0".
         */
        public FfmpegCommandBuilder addOverlay(int count, String position, String label) {
            // With a single input, null passes the stream through under the new label, since
            // xstack takes at least two inputs.
            if (count < 2) {
                filters.add(String.format(Locale.US, "%snull[%s]", joinLabels(videoLabels, count), label));
            } else {
                // For example, two tiles side by side give
                // [v0][v1]xstack=inputs=2:layout=0_0|w0_0[out].
                filters.add(String.format(Locale.US, "%sxstack=inputs=%d:layout=%s[%s]",
                        joinLabels(videoLabels, count), count, position, label));
            }
            return this;
        }

        public FfmpegCommandBuilder mixAudio(int count, String label) {
            if (count < 2) {
                filters.add(String.format(Locale.US, "%sanull[%s]", joinLabels(audioLabels, count), label));
            } else {
                // duration=longest makes the mix last until the longest input ends.
                filters.add(String.format(Locale.US, "%samix=inputs=%d:duration=longest[%s]",
                        joinLabels(audioLabels, count), count, label));
            }
            return this;
        }

        public FfmpegCommandBuilder amix(String first, String second, String out) {
            // duration=first ends the mix when the first label's stream ends.
            filters.add(String.format(Locale.US, "[%s][%s]amix=inputs=2:duration=first[%s]", first, second, out));
            return this;
        }

        /**
         * Stretches the video in time from totalDuration to outputDuration (same length: no change).
         */
        public FfmpegCommandBuilder addScale(String in, int outputDuration, int totalDuration, String out) {
            // For example, outputDuration 30 and totalDuration 60 give setpts=0.500000*PTS,
            // halving the length. If either value is zero or below, the factor is 1.
            double factor = totalDuration > 0 && outputDuration > 0 ? outputDuration / (double) totalDuration : 1.0;
            filters.add(String.format(Locale.US, "[%s]setpts=%.6f*PTS[%s]", in, factor, out));
            return this;
        }

        public FfmpegCommandBuilder setHasAudio(boolean hasAudio) {
            if (!hasAudio)
                outputArgs.add("-an");
            return this;
        }

        public FfmpegCommandBuilder addMap(String label) {
            outputArgs.add("-map");
            // The brackets make ffmpeg read the value as a filter graph label rather than an input
            // stream specifier.
            outputArgs.add("[" + label + "]");
            return this;
        }

        public FfmpegCommandBuilder setFps(String fps) {
            if (fps != null) {
                this.fps = fps;
                outputArgs.add("-r");
                outputArgs.add(fps);
            }
            return this;
        }

        /**
         * Audio of every part is made 48 kHz stereo, so that parts can be joined by copying.
         */
        public FfmpegCommandBuilder setAudioCodec(String codec) {
            if (codec != null) {
                outputArgs.add("-c:a");
                outputArgs.add(codec);
                outputArgs.add("-ar");
                outputArgs.add("48000");
                outputArgs.add("-ac");
                outputArgs.add("2");
            }
            return this;
        }

        public FfmpegCommandBuilder setVideoCodec(String codec) {
            if (codec != null) {
                outputArgs.add("-c:v");
                outputArgs.add(codec);
            }
            return this;
        }

        public FfmpegCommandBuilder setPixelFormat(String pixelFormat) {
            if (pixelFormat != null) {
                outputArgs.add("-pix_fmt");
                outputArgs.add(pixelFormat);
            }
            return this;
        }

        public FfmpegCommandBuilder setThreads(String threads) {
            if (threads != null) {
                outputArgs.add("-threads");
                outputArgs.add(threads);
            }
            return this;
        }

        public FfmpegCommandBuilder setAudioBitrate(String bitrate) {
            if (bitrate != null) {
                outputArgs.add("-b:a");
                outputArgs.add(bitrate);
            }
            return this;
        }

        public FfmpegCommandBuilder setProfileLevel(String level) {
            if (level != null) {
                outputArgs.add("-level");
                outputArgs.add(level);
            }
            return this;
        }

        public FfmpegCommandBuilder setVideoProfile(String profile) {
            if (profile != null) {
                outputArgs.add("-profile:v");
                outputArgs.add(profile);
            }
            return this;
        }

        public FfmpegCommandBuilder setVideoFilter(String filter) {
            if (filter != null) {
                outputArgs.add("-vf");
                outputArgs.add(filter);
            }
            return this;
        }

        /**
         * Space separated options added for a retry (none when null).
         */
        public FfmpegCommandBuilder setExtraOptions(String options) {
            return addArgs(options);
        }

        public FfmpegCommandBuilder setCopyMode() {
            outputArgs.add("-c");
            outputArgs.add("copy");
            return this;
        }

        /**
         * Limits the output to the item's length.
         */
        public FfmpegCommandBuilder setTrim(String itemDuration, long totalDuration, long outputDuration) {
            // For example, "8.2" adds -t 8.2, while "0" or a non-number adds nothing.
            if (isTrimNeeded(itemDuration)) {
                outputArgs.add("-t");
                outputArgs.add(itemDuration);
            }
            return this;
        }

        public FfmpegCommandBuilder setShortest() {
            outputArgs.add("-shortest");
            return this;
        }

        public FfmpegCommandBuilder setOutput(String output) {
            this.output = output;
            return this;
        }

        public FfmpegCommand build() {
            List<String> args = new ArrayList<>(globalArgs);
            args.addAll(inputArgs);
            // The chains are joined with ';' into one argument, and -filter_complex is added only
            // when there are chains, so a copy-only command has none.
            if (!filters.isEmpty()) {
                StringBuilder graph = new StringBuilder();
                for (String filter : filters) {
                    if (graph.length() > 0)
                        graph.append(';');
                    graph.append(filter);
                }
                args.add("-filter_complex");
                args.add(graph.toString());
            }
            args.addAll(outputArgs);
            // A null output builds a list with no output path at the end.
            if (output != null)
                args.add(output);
            return new FfmpegCommand(args.toArray(new String[0]));
        }
    }
}
