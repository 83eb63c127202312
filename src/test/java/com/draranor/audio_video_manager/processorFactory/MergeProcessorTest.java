/*
 * Merges a 2 s and a 3 s sine tone into one MP3 with the AUDIO_MERGER processor from
 * ProcessorsFactory, calling startMerge with values read back from the ProcessingInfo. A Recorder
 * collects the single result, and the test waits for it. ffprobe then checks that the output is
 * MP3 lasting 2 + 3 = 5 s.
 */
package com.draranor.audio_video_manager.processorFactory;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.draranor.audio_video_manager.model.ProcessingInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MergeProcessorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void audioMergeLastsTheSumOfItsInputs() throws Exception {
        File first = FfmpegClips.audioClip(tmp.newFile("a.wav"), 2);
        File second = FfmpegClips.audioClip(tmp.newFile("b.wav"), 3);
        File output = new File(tmp.getRoot(), "merged.mp3");
        ArrayList<Uri> uris = new ArrayList<>();
        ArrayList<String> paths = new ArrayList<>();
        // The URI and path lists are filled in the same order, so the same index names the same
        // file in both.
        for (File f : new File[]{first, second}) {
            uris.add(Uri.fromFile(f));
            paths.add(f.getAbsolutePath());
        }
        // As AudioMergeActivity.createProcessingInfo and the service's NextUriTask.
        ProcessingInfo info = new ProcessingInfo(uris, paths, output.getAbsolutePath(),
                ProcessorsFactory.ProcessorType.AUDIO_MERGER, 5000);
        FfmpegClips.Recorder merged = new FfmpegClips.Recorder();
        // The cast to MergeProcessor is what makes startMerge callable here.
        MergeProcessor processor = (MergeProcessor) new ProcessorsFactory(RuntimeEnvironment.getApplication(), merged)
                .create(ProcessorsFactory.ProcessorType.AUDIO_MERGER);
        processor.startMerge(info.getInputFileUris(), info.getOutputFilePath(), info.getProcessorType(), info);
        FfmpegClips.await(() -> merged.finished() > 0, 60000);

        // Exactly one success; on failure, ffmpeg's last text is shown.
        assertEquals(merged.lastText, 1, merged.successes.get());
        assertEquals("mp3", FfmpegClips.probe(output, "a:0", "stream=codec_name"));
        // 2 s + 3 s = 5 s, within 0.1 s.
        assertEquals(5.0, FfmpegClips.duration(output), 0.1);
    }
}
