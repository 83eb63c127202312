/*
 * Checks what MediaProbeProcessor reads from clips made by FfmpegClips: duration, whether video is
 * present, codecs, frame rate, audio streams, resolution and rotation. The rotation cases copy a
 * plain clip and add a rotate tag. The cover-art case builds an MP3 whose picture stream is marked
 * attached_pic. Each probe uses a new processor and recorder and waits for its single callback.
 */
package com.draranor.audio_video_manager.processorFactory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        // The rotation tag survives only a stream copy. ffmpeg 5.1 writes it as a display matrix
        // that turns the other way: rotate=270 reads "rotation of -90.00 degrees", a phone's
        // portrait clip.
        MediaProbeProcessor probe = probe(rotated(plain, 270));

        // The 2 s clip reads as 2000 ms, within 100 ms.
        assertEquals(2000, probe.getDuration(), 100);
        assertTrue(probe.isVideoReady());
        assertEquals("h264", probe.getCodecName());
        assertEquals("25.0", probe.getFrameRate());
        assertEquals(1, probe.getAudioStreams().size());
        assertEquals("aac", probe.getAudioStreams().get(0).getCodec());
        assertEquals("aac", probe.getCodec());
        // Width then height as strings, unchanged by the rotation tag.
        assertArrayEquals(new String[]{"320", "240"}, probe.getResolution());
        // A tag of 270 reads back as 90, so the reported value is not the tag itself.
        assertEquals(90, probe.getRotation());
    }

    @Test
    public void aQuarterTurnCounterclockwiseReadsAs270() throws Exception {
        File plain = FfmpegClips.videoClip(tmp.newFile("plain.mp4"));
        // "rotation of 90.00 degrees"
        assertEquals(270, probe(rotated(plain, 90)).getRotation());
    }

    @Test
    public void aCoverPictureAfterAVideoIsNoVideo() throws Exception {
        // The plain clip is checked first, so the false result below comes from the cover picture.
        assertTrue(probe(FfmpegClips.videoClip(tmp.newFile("plain.mp4"))).isVideoReady());
        // The picture is a video stream without a frame rate.
        File song = FfmpegClips.make(tmp.newFile("cover.mp3"), "-f", "lavfi", "-i", "sine=duration=2",
                "-f", "lavfi", "-i", "color=c=red:s=64x64:d=0.04", "-map", "0", "-map", "1", "-c:v", "mjpeg",
                "-disposition:v", "attached_pic", "-c:a", "libmp3lame");
        assertFalse(probe(song).isVideoReady());
    }

    /**
     * Streams are copied unchanged, with the rotate tag set on the video stream. The tag is part
     * of the file name because newFile throws if a name already exists.
     */
    private File rotated(File plain, int tag) throws Exception {
        return FfmpegClips.make(tmp.newFile("rotated" + tag + ".mp4"), "-i", plain.getAbsolutePath(), "-c", "copy",
                "-metadata:s:v", "rotate=" + tag);
    }

    /** As BatchProcessingService probes each job's input before converting it, with a new probe. */
    private static MediaProbeProcessor probe(File file) {
        FfmpegClips.Recorder probed = new FfmpegClips.Recorder();
        MediaProbeProcessor probe = new MediaProbeProcessor(RuntimeEnvironment.getApplication(), probed);
        probe.start(new ProcessingInfo(Uri.fromFile(file), 0L));
        // The probe's getters are read only after its one callback has arrived.
        FfmpegClips.await(() -> probed.finished() > 0, 30000);
        return probe;
    }
}
