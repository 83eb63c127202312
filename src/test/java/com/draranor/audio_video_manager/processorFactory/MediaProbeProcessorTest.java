package com.draranor.audio_video_manager.processorFactory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.draranor.audio_video_manager.model.ProcessingInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MediaProbeProcessorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void probeReportsDurationStreamsResolutionAndRotation() throws Exception {
        File plain = FfmpegClips.videoClip(tmp.newFile("plain.mp4"));
        // The rotation tag survives only a stream copy.
        File clip = FfmpegClips.make(tmp.newFile("rotated.mp4"), "-i", plain.getAbsolutePath(), "-c", "copy",
                "-metadata:s:v", "rotate=90");
        FfmpegClips.Recorder probed = new FfmpegClips.Recorder();
        // As BatchProcessingService probes a video before converting it.
        MediaProbeProcessor probe = new MediaProbeProcessor(RuntimeEnvironment.getApplication(), probed);
        probe.start(new ProcessingInfo(Uri.fromFile(clip), 0L));
        FfmpegClips.await(() -> probed.finished() > 0, 30000);

        assertEquals(2000, probe.getDuration(), 100);
        assertTrue(probe.isVideoReady());
        assertEquals("h264", probe.getCodecName());
        assertEquals("25.0", probe.getFrameRate());
        assertEquals(1, probe.getAudioStreams().size());
        assertEquals("aac", probe.getAudioStreams().get(0).getCodec());
        assertEquals("aac", probe.getCodec());
        assertArrayEquals(new String[]{"320", "240"}, probe.getResolution());
        assertEquals(90, probe.getRotation());
    }
}
