package com.draranor.audio_video_manager.processorFactory;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;

import com.draranor.audio_video_manager._enum.Codec;
import com.draranor.audio_video_manager._enum.Resolution;
import com.draranor.audio_video_manager.model.ProcessingInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VideoConverterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void convertsToTargetResolution() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File input = FfmpegClips.videoClip(tmp.newFile("in.mp4"));
        File output = new File(tmp.getRoot(), "small.mkv");
        // As VideoConverterActivity.processSingleFile: a target given by its shorter side only.
        ProcessingInfo info = new ProcessingInfo(Uri.fromFile(input), output.getAbsolutePath(), "small", null,
                "128", null, null, new Resolution("", "", "120"), EncodingType.CONVERT,
                ProcessorsFactory.ProcessorType.VIDEO_CONVERTER, 2000, null, "default", 100, 100, false, false,
                Codec.RECOMMENDED, Codec.RECOMMENDED, 4, null, null, null, null, null, null, false, false);
        info.setInputFilePath(input.getAbsolutePath());
        info.setUseMediaApi(false);

        // As BatchProcessingService.startVideoConversion: probe first, then fill in the source.
        FfmpegClips.Recorder probed = new FfmpegClips.Recorder();
        MediaProbeProcessor probe = new MediaProbeProcessor(context, probed);
        probe.start(new ProcessingInfo(Uri.fromFile(input), 2000L));
        FfmpegClips.await(() -> probed.finished() > 0, 30000);
        info.setCodecName(probe.getCodecName());
        String[] res = probe.getResolution();
        info.setIRes(new Resolution(res[0], res[1], String.valueOf(Math.min(Integer.parseInt(res[0]), Integer.parseInt(res[1])))));
        info.applyTargetResolution();
        info.setOriginalWidth(res[0]);
        info.setOriginalHeight(res[1]);
        info.setOriginalFps(probe.getFrameRate());
        info.setOriginalVideoBitrate(probe.getVideoBitrate());
        info.setOriginalRotationAngle(probe.getRotation());

        FfmpegClips.Recorder converted = new FfmpegClips.Recorder();
        new ProcessorsFactory(context, converted).create(ProcessorsFactory.ProcessorType.VIDEO_CONVERTER).start(info);
        FfmpegClips.await(() -> converted.finished() > 0, 60000);

        assertEquals(converted.lastText, 1, converted.successes.get());
        assertEquals("160,120", FfmpegClips.probe(output, "v:0", "stream=width,height").replace('\n', ','));
        assertEquals(2.0, FfmpegClips.duration(output), 0.15);
    }
}
