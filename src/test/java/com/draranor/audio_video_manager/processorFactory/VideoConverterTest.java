/*
 * Converts a generated 320x240 clip with the VIDEO_CONVERTER processor after filling its
 * ProcessingInfo from a MediaProbeProcessor run, then checks the output with ffprobe. probed
 * builds the job, probes the input and copies the source codec, resolution, frame rate, bit rate,
 * rotation and audio streams into it. convert starts the job with a new Recorder and waits for one
 * result. One test checks the output size and the other checks track titles after an added audio
 * file.
 */
package com.draranor.audio_video_manager.processorFactory;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.draranor.audio_video_manager._enum.Codec;
import com.draranor.audio_video_manager._enum.Resolution;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.model.StreamItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoConverterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void convertsToTargetResolution() throws Exception {
        File input = FfmpegClips.videoClip(tmp.newFile("in.mp4"));
        File output = new File(tmp.getRoot(), "small.mkv");

        FfmpegClips.Recorder converted = convert(probed(input, output));

        assertEquals(converted.lastText, 1, converted.successes.get());
        // A shorter side of 120 on a 320x240 source keeps 4:3: 320 * 120 / 240 = 160. ffprobe
        // prints width and height on two lines, which are joined here with a comma.
        assertEquals("160,120", FfmpegClips.probe(output, "v:0", "stream=width,height").replace('\n', ','));
        // The 2 s source allows 0.15 s either way.
        assertEquals(2.0, FfmpegClips.duration(output), 0.15);
    }

    @Test
    public void anAddedAudioTrackKeepsItsTitleBehindTheSourceTrack() throws Exception {
        File input = FfmpegClips.videoClip(tmp.newFile("in.mp4"));
        File output = new File(tmp.getRoot(), "two_tracks.mkv");
        ProcessingInfo info = probed(input, output);
        // As VideoConverterActivity adds a picked audio file: titled with its name, the source's
        // own track (default mode) ahead of it.
        StreamItem added = new StreamItem("voice");
        added.setExternal(true);
        added.setExternalInputPath(Uri.fromFile(FfmpegClips.audioClip(tmp.newFile("voice.wav"), 2)).toString());
        added.setType("Audio");
        added.setTitle("voice");
        added.setChecked(true);
        // List.of gives an immutable list, so it is copied into an ArrayList.
        info.setExternalAudioList(new ArrayList<>(List.of(added)));

        FfmpegClips.Recorder converted = convert(info);

        assertEquals(converted.lastText, 1, converted.successes.get());
        // The source's own track comes first and has no title tag; the added file is second, under
        // its own title.
        assertEquals("", FfmpegClips.probe(output, "a:0", "stream_tags=title"));
        assertEquals("voice", FfmpegClips.probe(output, "a:1", "stream_tags=title"));
    }

    /** As VideoConverterActivity.processSingleFile: a target given by its shorter side only. */
    private ProcessingInfo probed(File input, File output) {
        // Only the third value of the target Resolution is given, 120.
        ProcessingInfo info = new ProcessingInfo(Uri.fromFile(input), output.getAbsolutePath(), "small", null,
                "128", null, null, new Resolution("", "", "120"), EncodingType.CONVERT,
                ProcessorsFactory.ProcessorType.VIDEO_CONVERTER, 2000, null, "default", 100, 100, false, false,
                Codec.RECOMMENDED, Codec.RECOMMENDED, 4, null, null, null, null, null, null, false, false);
        info.setInputFilePath(input.getAbsolutePath());
        info.setUseMediaApi(false);

        // As BatchProcessingService.startVideoConversion: probe first, then fill in the source.
        FfmpegClips.Recorder probed = new FfmpegClips.Recorder();
        MediaProbeProcessor probe = new MediaProbeProcessor(RuntimeEnvironment.getApplication(), probed);
        // The probe must finish before its getters are read into the job.
        probe.start(new ProcessingInfo(Uri.fromFile(input), 2000L));
        FfmpegClips.await(() -> probed.finished() > 0, 30000);
        info.setCodecName(probe.getCodecName());
        String[] res = probe.getResolution();
        // The third value is the source's shorter side: min(320, 240) = 240. applyTargetResolution
        // runs only once this source size is in place.
        info.setIRes(new Resolution(res[0], res[1], String.valueOf(Math.min(Integer.parseInt(res[0]), Integer.parseInt(res[1])))));
        info.applyTargetResolution();
        info.setOriginalWidth(res[0]);
        info.setOriginalHeight(res[1]);
        info.setOriginalFps(probe.getFrameRate());
        info.setOriginalVideoBitrate(probe.getVideoBitrate());
        info.setOriginalRotationAngle(probe.getRotation());
        info.setSelectedAudioList(probe.getAudioStreams());
        return info;
    }

    private static FfmpegClips.Recorder convert(ProcessingInfo info) {
        FfmpegClips.Recorder converted = new FfmpegClips.Recorder();
        new ProcessorsFactory(RuntimeEnvironment.getApplication(), converted)
                .create(ProcessorsFactory.ProcessorType.VIDEO_CONVERTER).start(info);
        // Up to 60 s for the single success or failure.
        FfmpegClips.await(() -> converted.finished() > 0, 60000);
        return converted;
    }
}
