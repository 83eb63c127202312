/*
 * Builds ffmpeg argument arrays for merging the session's input items and hands each finished
 * array to a CommandCallback. Sizes, offsets and durations come from a MergeTimeline.
 * buildMergeCommand produces one command with a single filter graph. buildConcatCommand,
 * buildAudioCommand and buildMuxCommand split the same work into three steps: a stream-copy concat
 * to no_audio.<format>, an audio-only render to audio.aac, and a mux of those two files, all in
 * the temp cache directory. Commands that write the final file go through GenerateCommandTask,
 * which resolves the output location off the main thread and calls back from onPostExecute; the
 * other builders call back synchronously.
 */
package com.draranor.audio_video_manager.module.merge;

import android.content.Context;
import android.os.AsyncTask;

import com.draranor.audio_video_manager._enum.MergeType;
import com.draranor.audio_video_manager.model.NamedUri;
import com.draranor.audio_video_manager.module.media.model.FfmpegCommand.FfmpegCommandBuilder;
import com.draranor.audio_video_manager.module.media.model.InputItem;
import com.draranor.audio_video_manager.module.media.model.MergeTask;
import com.draranor.audio_video_manager.module.media.model.mux.MuxCommandBuilder;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;

import app.dialogutils.AppConstants;
import app.dialogutils.AppHelper;
import app.dialogutils.FileHelper;
import app.dialogutils.SafUris;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class MergeCommandBuilder2 {

    private Context context;
    /**
     * Source of every per-item value (offsets, trims, durations, layout); GenerateCommandTask also
     * writes the chosen output path back into its session.
     */
    private MergeTimeline timeline;

    public MergeCommandBuilder2(Context context, MergeTimeline timeline) {
		this.context = context;
        this.timeline = timeline;
	}

    /**
     * Receives the finished argument array. For merge and mux commands it is called on the main
     * thread after the output path is resolved; for the others it is called directly inside the
     * build call.
     */
    public interface CommandCallback {

        void onCommandReady(String[] command);
    }

    /**
     * Input 0 is always a silent lavfi stereo source, so item i becomes input i+1, and the
     * optional extra audio file becomes input count+1. With two items the inputs are: silence 0,
     * items 1 and 2, extra audio 3.
     */
    public void buildMergeCommand(CommandCallback callback) {

        MergeTask session = timeline.getSession();
        FfmpegCommandBuilder builder = new FfmpegCommandBuilder();

        builder.reset();
        builder.setDefaults();

        // Length the extra audio is trimmed to: the sum of item durations for SEQUENTIAL, the
        // longest item otherwise.
        long duration = timeline.getDuration(timeline.getSession().getMergeType());

        int item = 0;

        builder.setInputFormat("lavfi");
        builder.addOption("-i", "anullsrc=channel_layout=stereo:sample_rate=48000");

        int audio = 0;

        for (InputItem input : timeline.getSession().getInputFiles()) {

            // Only items with a non-zero start get a start offset, added just before that item's
            // own input.
            if (timeline.hasOffset(item)) {
                builder.addStartOffset( timeline.formatStartTime(item));
            }

            // Add video input path
            builder.addInput(SafUris.readSafParameterFromString(context, input.getPath()));

            // Per-item filter output labels; item 2 gives v2 and a__2.
            String outputVideo = String.format(Locale.US, "v%d", item);
            String outputAudio = String.format(Locale.US, "a__%d", item);

            int output_idx = item + 1;

            // video input handling
            builder.addVideoInput(
                    output_idx,
                    (int) timeline.getOutputDuration(),
                    (int) timeline.getTotalDuration(),
                    timeline.getHeight(),
                    timeline.getWidth(),
                    outputVideo,
                    timeline.formatTrimOffset(item),
                    timeline.formatItemDuration(item),
                    timeline.getMergeType()
                    );

            // audio input handling
            if (session.getItem(item).hasAudio()) {

                // An item with audio takes it from its own input index; muting follows the item's
                // flag.
                builder.addAudioInput(
                        output_idx,
                        input.isMuted(),
                        timeline.formatTrimOffset(item),
                        timeline.formatItemDuration(item),
                        outputAudio
                );

            } else {

                // Without an audio stream, the item takes a muted stream from the silent input 0,
                // trimmed with the same offset and duration. Every item therefore still
                // contributes one audio stream.
                builder.addAudioInput(
                        0,
                        true,
                        timeline.formatTrimOffset(item),
                        timeline.formatItemDuration(item),
                        outputAudio
                );
            }
            // Incremented for every item, so audio always equals the item count, and audio > 0
            // just means at least one item exists.
            audio++;
            item++;
        }

        String mappedVideo = "merged";
        String mappedAudio = "audio";

        boolean hasExtraAudio = false;

        // The extra audio file goes after all items, at index item + 1 (item now holds the item
        // count), and is trimmed to the merged duration into the ex_a label.
        if (timeline.getSession().getExtraAudioPath() != null) {
            builder.addInput(timeline.getSession().getExtraAudioPath());

            builder.trimExtraAudio(
                    item + 1,
                    timeline.formatSeconds(duration),
                    "ex_a"
            );

            hasExtraAudio = true;
        }

        // SEQUENTIAL concatenates video and audio end to end; any other type places the videos
        // using the overlay positions and mixes their audio.
        if (session.getMergeType() == MergeType.SEQUENTIAL) {

            builder.concatVideo(item, mappedVideo);

            // concat audio if we have videos/audios
            if (audio > 0) {
                builder.concatAudio(audio, mappedAudio);
            }
        } else {

            builder.addOverlay(item, timeline.getOverlayPosition(item), mappedVideo);

            // if we have videos/audios mix their audio
            if (audio > 0) {
                builder.mixAudio(audio, mappedAudio);
            }

        }

        // The "audio" literal passed to amix must match mappedAudio's initial value, the label
        // that the concat or mix above wrote to.
        if(hasExtraAudio) {
            if (audio > 0) {

                builder.amix("audio", "ex_a", "mix_audio");
                mappedAudio = "mix_audio";
            } else {
                mappedAudio = "ex_a";
            }
        }

        // With neither items nor extra audio, only the video is mapped.
        if (!hasExtraAudio && audio == 0) {
            mappedAudio = null;
        }

        // Handling of final output of filters
        if (timeline.getMergeType() == MergeType.TOP_BOTTOM
                || timeline.getMergeType() == MergeType.SIDE_BY_SIDE) {

            // Side-by-side and top-bottom outputs pass through one more scale from "merged" to
            // "vout", which then becomes the mapped video.
            builder.addScale(
                    "merged",
                    (int) timeline.getOutputDuration(),
                    (int) timeline.getTotalDuration(),
                    "vout"
            );

            mappedVideo = "vout";
        }

        // True in exactly the cases where mappedAudio is non-null: any item, or an extra audio
        // file.
        builder.setHasAudio(audio + (session.getExtraAudioPath() != null? 1: 0) > 0);

        // MAPPING
        builder.addMap(mappedVideo);
        if(mappedAudio != null) {
            builder.addMap(mappedAudio);
        }

        // Encoding settings come from the session, except threads and profile level, which are
        // fixed values.
        builder.setFps(session.getFps());
        builder.setAudioCodec(session.getAudioCodec().toString());
        builder.setPixelFormat(session.getPixelFormat());
        builder.setThreads("2");
        builder.setVideoCodec(session.getVideoCodec().toString());
        builder.setAudioBitrate(session.getAudioBitrate());
        builder.setProfileLevel("3.0");
        builder.setVideoProfile(null);
        builder.addOption("-crf", String.valueOf(session.getCrf()));
        builder.setVideoFilter(null);
        builder.addOption("-preset", session.getPreset());
        builder.setExtraOptions(session.getExtraOptions());

        // The output is not set here; GenerateCommandTask sets it after resolving the output path
        // and then calls back.
        new GenerateCommandTask(builder, callback).execute(timeline.getOutputPath());
    }

    /**
     * Reads the concat list merge.txt from the temp cache dir; the list is not written here.
     * Stream-copies the listed files into no_audio.<format>, the exact name buildMuxCommand later
     * reads.
     */
    public void buildConcatCommand(CommandCallback callback) {

        FfmpegCommandBuilder builder = new FfmpegCommandBuilder();
        String filelistPath = AppConstants.tempCacheDir + "merge.txt";

        builder.reset();
        builder.setDefaults();
        builder.setInputFormat("concat");
        builder.setSafe(false);
        builder.addInput(filelistPath);
        builder.setCopyMode();
        builder.setOutput(
                AppConstants.tempCacheDir + "no_audio."
                        + timeline.getSession().getOutputFormat().toString().toLowerCase(Locale.US)
        );

        callback.onCommandReady(builder.build().toArgs());
    }

    /**
     * Writes the audio track alone to audio.aac, building the filter graph as a string with the
     * same input numbering (silence at 0, item i at i+1). An item with audio followed by one
     * without gives "[1:a]volume=1[a_0];[0:a]volume=0[a_1];", with an atrim=duration step inserted
     * when isTrimNeeded says so.
     */
    public void buildAudioCommand(CommandCallback callback) {

        FfmpegCommandBuilder builder = new FfmpegCommandBuilder();

        builder.reset();
        builder.setDefaults();

        List<InputItem> items = timeline.getSession().getInputFiles();
        long duration = timeline.getDuration(timeline.getMergeType());

        int item = 0;
        StringBuilder filters = new StringBuilder();
        StringBuilder concat;
        StringBuilder concatInput = new StringBuilder();


        builder.setInputFormat("lavfi");
        builder.addOption("-i", "anullsrc=channel_layout=stereo:sample_rate=48000");

        // Loop through list of videos
        for (InputItem input: items) {

            if (timeline.hasOffset(item)) {
                builder.addStartOffset( timeline.formatStartTime(item));
            }

            StringBuilder filter = new StringBuilder();

            // Add video input path
            builder.addInput(
                    SafUris.readSafParameterFromString(context, timeline.getSession().getItem(item).getPath())
            );

            // Volume is 1 unless the item is muted; 0 keeps the stream so the concat still gets
            // one input per item, but silences it.
            if (input.hasAudio()) {
                // audio input handling
                filter.append(String.format(
                        Locale.US,
                        "[%d:a]%svolume=%d[a_%d];",
                        item + 1,
                        (builder.isTrimNeeded(timeline.formatItemDuration(item))
                                ? String.format(Locale.US,
                                "atrim=duration=%s,",
                                timeline.formatItemDuration(item))
                                : ""),
                        !input.isMuted() ? 1 : 0,
                        item
                ));

                concatInput.append(String.format(Locale.US, "[a_%d]", item));
            } else {
                // we still need to add a stream to concat
                // we use the empty lavfi audio input

                filter.append(String.format(
                        Locale.US,
                        "[0:a]%svolume=0[a_%d];",
                        (builder.isTrimNeeded(timeline.formatItemDuration(item))
                                ? String.format(Locale.US,
                                "atrim=duration=%s,",
                                timeline.formatItemDuration(item))
                                : ""),
                        item
                ));

                concatInput.append(String.format(Locale.US, "[a_%d]", item));
            }

            filters.append(filter);
            item++;
        }

        // The labels follow the last chain, so with two items the graph ends
        // "[a_0][a_1]concat=n=2:v=0:a=1[audio]".
        filters.append(concatInput);

        concat = new StringBuilder();
        // With no items the concat segment stays empty, and the graph may hold only the extra
        // audio part.
        if (item > 0) {
            concat.append(String.format(
                    Locale.US,
                    "%sconcat=n=%d:v=0:a=1[audio]",
                    filters.toString(),
                    item
                    ));
        }

        String mappedAudio = "audio";

        // Extra audio is input item + 1, trimmed to the merged duration. It is mixed with [audio]
        // when items exist and mapped on its own otherwise.
        if (timeline.getSession().getExtraAudioPath() != null) {
            builder.addInput(timeline.getSession().getExtraAudioPath());

            concat.append(String.format(
                    Locale.US,
                    ";[%d:a]atrim=duration=%s[ex_a]",
                    item + 1,
                    timeline.formatSeconds(duration)
                    ));

            // mix extra audio if we have videos/audios
            if (item > 0) {

                concat.append(String.format(
                        Locale.US,
                        ";[audio][ex_a]amix=inputs=2[mixAudio]" // mix A and B
                        ));

                mappedAudio = "mixAudio";
            } else {
                mappedAudio = "ex_a";
            }
        }

        String finalFilter = concat.toString();

        // With no items the graph begins ";[1:a]atrim=...", and this strip removes the leading
        // separator.
        if (!finalFilter.isEmpty() && finalFilter.startsWith(";")) {
            finalFilter = finalFilter.substring(1);
        }
        if (!finalFilter.isEmpty() && finalFilter.endsWith(";")) {
            finalFilter = finalFilter.substring(0, finalFilter.length() - 1);
        }

        // Neither item audio nor extra audio: the callback receives an empty array and no command
        // is built.
        if (item == 0 && timeline.getSession().getExtraAudioPath() == null) {

            callback.onCommandReady(new String[]{});
            return;
        }

        if (!finalFilter.isEmpty()) {
            builder.addOption("-filter_complex", finalFilter);
        }

        // -vn drops video, so only the mapped audio reaches audio.aac.
        builder.addMap(mappedAudio);
        builder.setAudioCodec("aac");
        builder.addArgs("-vn");
        builder.setOutput(AppConstants.tempCacheDir + "audio.aac");

        callback.onCommandReady(builder.build().toArgs());
    }

    /**
     * Joins no_audio.<format> and audio.aac with codec copy. These are the paths
     * buildConcatCommand and buildAudioCommand write, so those commands must have run first.
     */
    public void buildMuxCommand(CommandCallback callback) {

        MuxCommandBuilder builder = new MuxCommandBuilder();

        builder.reset();
        builder.setCopyCodecs();

        builder.addInput(AppConstants.tempCacheDir + "no_audio."
                + timeline.getSession().getOutputFormat().toString().toLowerCase(Locale.US));

        boolean hasAudio = false;
        try {
            // When audio.aac does not exist, only the video of input 0 is mapped.
            if (new File(AppConstants.tempCacheDir + "audio.aac").exists()) {
                try {
                    builder.addInput(AppConstants.tempCacheDir + "audio.aac");
                } catch (Exception ignored) {
                }
                hasAudio = true;
            }
        } catch (Exception ignored) {


        }

        // The trailing ? makes each map optional in ffmpeg, so a missing stream does not fail the
        // command.
        builder.setMapping(
                "-map 0:v:0?"
                        + (hasAudio ? " -map 1:a?" : ""));

        builder.finish();

        new GenerateCommandTask(builder, callback).execute(timeline.getOutputPath());
    }

    /**
     * Re-encodes one source into temp_<session id>.mkv; the session id is also the item index
     * passed to the timeline.
     */
    public void buildSingleItemCommand(CommandCallback callback) {

        MergeTask session = timeline.getSession();
        int item = timeline.getSession().getId();

        String outputPath;

        outputPath = AppConstants.tempCacheDir + "temp_" + session.getId() + ".mkv";

        FfmpegCommandBuilder builder = new FfmpegCommandBuilder();

        builder.reset();
        builder.setDefaults();
        if (timeline.hasOffset(item)) {
            builder.addStartOffset(timeline.formatStartTime(item));
        }

        builder.addInput(
                SafUris.readSafParameterFromString(context, session.getVideoPath())
        );

        // With its own audio, the first audio and first video streams of input 0 are mapped.
        // Otherwise a silent lavfi source becomes input 1 and supplies the audio.
        if (session.hasAudio()) {
            builder.addArgs("-map 0:a:0 -map 0:v:0");
        } else {
            builder.setInputFormat("lavfi");
            builder.addOption("-i", "anullsrc=channel_layout=stereo:sample_rate=48000");
            builder.addArgs("-map 1:a -map 0:v:0");
        }
        builder.finishInputs();

        builder.setFps(session.getFps());
        builder.setAudioCodec(session.getAudioCodec().toString());
        builder.setPixelFormat(session.getPixelFormat());
        builder.setThreads("2");

        builder.setTrim(
                timeline.formatItemDuration(item),
                timeline.getTotalDuration(),
                timeline.getOutputDuration()
        );

        builder.setVideoCodec(session.getVideoCodec().toString());
        builder.setAudioBitrate(session.getAudioBitrate());

        builder.setProfileLevel("3.0");
        builder.setVideoProfile(null);
        builder.addOption("-crf", String.valueOf(session.getCrf()));
        builder.setVideoFilter(null);
        builder.addOption("-preset", session.getPreset());
        builder.setExtraOptions(session.getExtraOptions());

        builder.setOutput(outputPath);

        // the video has no audio of its own: a silent stream was added
        if (!session.hasAudio()) {
            // The silent lavfi source never ends, so -shortest stops the output when the video
            // ends.
            builder.setShortest();
        }

        // apply the video filter, if any
        if (session.getVideoFilter() != null) {
            builder.addArgs(session.getVideoFilter());
        }

        callback.onCommandReady(builder.build().toArgs());
    }

	/**
	 * Tells onPostExecute which of the two builders to finish.
	 */
	enum TaskKind {
		MERGER_COMMAND,
		COMMAND
	}

	// Resolves the output location in the background, then completes the command with it.
	private class GenerateCommandTask extends AsyncTask<String, Void, String> {

		/**
		 * Each constructor sets only one of the two builder fields, matching kind.
		 */
		private FfmpegCommandBuilder commandBuilder;
		private MuxCommandBuilder muxBuilder;
		private TaskKind kind;
		private CommandCallback callback;


		GenerateCommandTask(MuxCommandBuilder builder, CommandCallback callback) {
			kind = TaskKind.COMMAND;
			muxBuilder = builder;
			this.callback = callback;
		}

		GenerateCommandTask(FfmpegCommandBuilder builder, CommandCallback callback) {
			kind = TaskKind.MERGER_COMMAND;
			commandBuilder = builder;
			this.callback = callback;
		}

		@Override
		protected String doInBackground(String... parameters) {
			Thread.currentThread().setName("VMerCmdGen");
			// parameters[0] is the session's output path; ext is everything after its last dot.
			String outputPath = parameters[0];
			int dotIndex = outputPath.lastIndexOf('.');
			String ext = outputPath.substring(dotIndex + 1);

			NamedUri namedUri;
			File file = null;
			boolean isUseSaf = false;
			// With persisted URI access, an output file named after the path without its extension
			// is created through the helper. Its SAF parameter is returned at once, leaving the
			// session's output path unchanged.
			if(FileHelper.hasPersistedUriAccess(context)) {
				outputPath = outputPath.substring(0, dotIndex);
				namedUri = AppHelper.createOutputFile(context, outputPath, ext, ProcessorsFactory.ProcessorType.VIDEO_MERGER);
				if(namedUri != null && namedUri.getUri() != null){
					return SafUris.writeSafParameter(context, namedUri.getUri());
				}
				// No URI came back, so the path is placed under the movies directory and the
				// session is marked as using SAF.
				isUseSaf = true;
			}
			if(isUseSaf){
				outputPath = parameters[0];
				timeline.getSession().setUseSaf(true);
				outputPath = AppConstants.moviesDir + outputPath;
			}
			else{
				outputPath = parameters[0];
			}
			// Creates the parent directories of the chosen path and stores the path on the session
			// before converting it to a writable form.
			String curOutputPath = outputPath.substring(0, outputPath.lastIndexOf("/"));
			file = new File(curOutputPath);
			file.mkdirs();
			timeline.getSession().setOutputPath(outputPath);
			return SafUris.getWritableSafPath(context, outputPath);
		}

		@Override
		protected void onPostExecute(String outputPath) {
			super.onPostExecute(outputPath);
			// Runs on the main thread; sets the resolved output on whichever builder this task
			// holds, then delivers the built arguments.
			if (kind == TaskKind.MERGER_COMMAND) {
				commandBuilder.setOutput(outputPath);
				callback.onCommandReady(commandBuilder.build().toArgs());
			} else {
				muxBuilder.setOutputPath(outputPath);
                callback.onCommandReady(muxBuilder.build().toArgs());
			}
		}
	}

}
