/*
 * Builds video cut jobs for generated clips, runs each through ProcessorsFactory with a recorder,
 * and checks the written files by duration and loudness. The cutInfo overloads fill one
 * ProcessingInfo the same way for every test, and run starts the processor, waits for the expected
 * number of commands and asserts that all of them succeeded. A cut job keeps only the given range
 * and runs one command. A trim job removes the range and runs two commands, writing one piece from
 * each side. The test then merges those pieces with a FILE_MERGER job.
 */
package com.draranor.audio_video_manager.processorFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.draranor.audio_video_manager._enum.ProcessingState;
import com.draranor.audio_video_manager._enum.Resolution;
import com.draranor.audio_video_manager.model.ProcessingInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

import app.dialogutils.AppConstants;
import app.dialogutils.FileHelper;

/**
 * The video cutter as VideoCutterActivity builds its job and BatchProcessingService runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCutterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    private ProcessingInfo cutInfo(File input, String output, long start, long end, ProcessingState.State state) {
        // Uses a total length of 2000 ms. The trim test relies on this: removing 500 to 1500
        // leaves 500 ms on each side.
        return cutInfo(input, output, start, end, 2000, state);
    }

    private ProcessingInfo cutInfo(File input, String output, long start, long end, long total, ProcessingState.State state) {
        Resolution source = new Resolution("320", "240", "240");
        // The range goes in as start, length and end, with length computed here. For example,
        // start 400 and end 1450 give a length of 1050.
        ProcessingInfo info = new ProcessingInfo(Uri.fromFile(input), output, start, end - start, end, total,
                state, null, false, "128", "128", 0, "default", source, source, false);
        info.setInputFilePath(input.getAbsolutePath());
        info.setProcessorType(ProcessorsFactory.ProcessorType.VIDEO_CUTTER);
        info.setOriginalRotationAngle(0);
        info.setAudioEncodeType(ProcessingInfo.StreamOperationType.TYPE_ADDALL_STREAM);
        return info;
    }

    private FfmpegClips.Recorder run(ProcessorsFactory.ProcessorType type, ProcessingInfo info, int commands) {
        FfmpegClips.Recorder recorder = new FfmpegClips.Recorder();
        new ProcessorsFactory(context, recorder).create(type).start(info);
        // Polls for up to 60000 ms until the recorder has finished as many commands as expected,
        // whether each one succeeded or not.
        FfmpegClips.await(() -> recorder.finished() >= commands, 60000);
        // Compares successes with the expected count, so a command that finished with a failure
        // fails the test; the recorder's last text becomes the assertion message.
        assertEquals(recorder.lastText, commands, recorder.successes.get());
        return recorder;
    }

    @Test
    public void cutKeepsTheRange() throws Exception {
        File input = FfmpegClips.videoClip(tmp.newFile("in.mp4"));
        File output = new File(tmp.getRoot(), "cut.mp4");
        // 1050 ms: a length whose millisecond part has fewer than three digits.
        ProcessingInfo info = cutInfo(input, output.getAbsolutePath(), 400, 1450, ProcessingState.State.CUTTING_FILE);
        info.setTrimmedFileSavePath(output.getAbsolutePath());
        run(ProcessorsFactory.ProcessorType.VIDEO_CUTTER, info, 1);
        // 1450 − 400 = 1050 ms, so the output should last about 1.05 s, within 80 ms.
        assertEquals(1.05, FfmpegClips.duration(output), 0.08);
    }

    @Test
    public void cutStartingAfterAMinuteSeeksInTwoStepsToTheRightPlace() throws Exception {
        // Silent for 70 s, then a tone.
        File input = FfmpegClips.make(tmp.newFile("long.mp4"), "-f", "lavfi", "-i", "testsrc=duration=80:size=64x48:rate=10",
                "-f", "lavfi", "-i", "aevalsrc=if(gt(t\\,70)\\,sin(2*PI*440*t)\\,0):d=80",
                "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest");
        File output = new File(tmp.getRoot(), "late.mp4");
        // Keeps 62000 to 75000 ms of an 80000 ms clip, so the output should last 13 s. Output time
        // t matches source time t + 62, so the tone, which starts at 70 s, begins about 8 s into
        // the output.
        ProcessingInfo info = cutInfo(input, output.getAbsolutePath(), 62000, 75000, 80000, ProcessingState.State.CUTTING_FILE);
        info.setTrimmedFileSavePath(output.getAbsolutePath());
        run(ProcessorsFactory.ProcessorType.VIDEO_CUTTER, info, 1);

        assertEquals(13.0, FfmpegClips.duration(output), 0.15);
        // This window lies before the tone starts in the output, so it must be near silent. A cut
        // landing too early or too late would move the tone into it.
        assertTrue(FfmpegClips.meanVolume(output, 1, 5) < -60);
        // This window lies after the tone starts, so it must be loud.
        assertTrue(FfmpegClips.meanVolume(output, 9, 3) > -20);
    }

    @Test
    public void trimRemovesMiddleRangeInTwoPiecesAndConcat() throws Exception {
        File input = FfmpegClips.videoClip(tmp.newFile("in.mp4"));
        // Creates the temp directory first, because the job's output and its two pieces are built
        // as TEMP paths inside it.
        new File(AppConstants.tempDir).mkdirs();
        File finalOutput = new File(tmp.getRoot(), "kept.mp4");
        ProcessingInfo info = cutInfo(input, FileHelper.buildOutputPath(ProcessorsFactory.ProcessorType.TEMP,
                "video_trimmer_", ".mp4"), 500, 1500, ProcessingState.State.TRIMMING_FILE);
        info.setTrimmedFileSavePath(finalOutput.getAbsolutePath());
        // A trim writes the part before the range and the part after it, so two commands are
        // expected.
        run(ProcessorsFactory.ProcessorType.VIDEO_CUTTER, info, 2);

        // The service then queues the merge of the two temp pieces (queueFileMergeProcess).
        ArrayList<String> pieces = new ArrayList<>();
        pieces.add(FileHelper.buildOutputPath(ProcessorsFactory.ProcessorType.TEMP, "kept_1", ".mp4"));
        pieces.add(FileHelper.buildOutputPath(ProcessorsFactory.ProcessorType.TEMP, "kept_2", ".mp4"));
        // With the 2000 ms total, the part before 500 ms and the part after 1500 ms each last 0.5
        // s.
        assertEquals(0.5, FfmpegClips.duration(new File(pieces.get(0))), 0.08);
        assertEquals(0.5, FfmpegClips.duration(new File(pieces.get(1))), 0.08);
        ProcessingInfo merge = new ProcessingInfo(pieces, finalOutput.getAbsolutePath());
        merge.setProcessorType(ProcessorsFactory.ProcessorType.FILE_MERGER);
        run(ProcessorsFactory.ProcessorType.FILE_MERGER, merge, 1);
        // The two 0.5 s pieces joined should make 1.0 s.
        assertEquals(1.0, FfmpegClips.duration(finalOutput), 0.1);
    }
}
