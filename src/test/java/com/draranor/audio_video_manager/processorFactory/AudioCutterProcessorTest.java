/*
 * Exercises the AUDIO_CUTTER processor and MergeProcessor on generated sine-tone WAV files with
 * real ffmpeg runs. Each run reports to an FfmpegClips.Recorder, and the tests idle the main
 * looper until its finished count is reached. They then check the success and failure counts, the
 * last ffmpeg text and the output length measured with ffprobe. One test trims a range. Another
 * cuts two ranges and merges them, as the screen does when a middle part is removed. The third
 * feeds a missing input and a broken one and classifies the text each leaves.
 */
package com.draranor.audio_video_manager.processorFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.draranor.audio_video_manager._enum.FfmpegErrors;
import com.draranor.audio_video_manager.model.ProcessingInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Locale;

import app.dialogutils.AppConstants;
import app.dialogutils.FileHelper;

/**
 * The audio cutter's trim export as AudioCutterActivity.startProcessing builds it (the range as
 * fromTime/toTime).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCutterProcessorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Start and end are given as seconds strings, and wav is used for both formats. The duration
     * is set to 4000 with the AUDIO_CUTTER type. A new factory is bound to a new recorder, and the
     * helper returns after one success or failure, or fails the test after 30 s.
     */
    private FfmpegClips.Recorder cut(File input, File output, String start, String end) {
        ProcessingInfo info = new ProcessingInfo(input.getAbsolutePath(), output.getAbsolutePath(), start, end,
                null, null, "wav", "wav");
        info.setDuration(4000);
        info.setProcessorType(ProcessorsFactory.ProcessorType.AUDIO_CUTTER);
        FfmpegClips.Recorder recorder = new FfmpegClips.Recorder();
        new ProcessorsFactory(RuntimeEnvironment.getApplication(), recorder)
                .create(ProcessorsFactory.ProcessorType.AUDIO_CUTTER).start(info);
        FfmpegClips.await(() -> recorder.finished() > 0, 30000);
        return recorder;
    }

    /** The first known failure found in ffmpeg's text, as the screens and services test them. */
    private static FfmpegErrors classify(String text) {
        // Entries whose code is at or below CANCELED_BY_USER's are skipped. The text is
        // lower-cased with Locale.US, so the default locale does not change the match, and enum
        // order decides which entry wins when several messages appear.
        for (FfmpegErrors error : FfmpegErrors.values()) {
            if (error.getErrorCode() > FfmpegErrors.CANCELED_BY_USER.getErrorCode()
                    && text.toLowerCase(Locale.US).contains(error.getErrorMessage()))
                return error;
        }
        // Null means none of the listed messages occurs in the text.
        return null;
    }

    @Test
    public void cutKeepsTheRange() throws Exception {
        File input = FfmpegClips.audioClip(tmp.newFile("tone.wav"), 4);
        File output = new File(tmp.getRoot(), "part.wav");
        // Keeping 1.5 s to 3.0 s of a 4 s tone leaves 3.0 - 1.5 = 1.5 s, checked within 0.05 s.
        FfmpegClips.Recorder recorder = cut(input, output, "1.5", "3.0");
        assertEquals(recorder.lastText, 1, recorder.successes.get());
        assertEquals(1.5, FfmpegClips.duration(output), 0.05);
    }

    @Test
    public void removingAMiddleRangeCutsTwoPartsAndJoinsThem() throws Exception {
        File input = FfmpegClips.audioClip(tmp.newFile("tone.wav"), 4);
        // Both parts are written into AppConstants.tempDir, so the folder must exist first.
        new File(AppConstants.tempDir).mkdirs();
        // As AudioCutterActivity.splitAndProcess (remove 1.0 s to 2.5 s of a 4 s file), then
        // checkMergeReady once both parts are done.
        ArrayList<String> parts = new ArrayList<>();
        parts.add(AppConstants.tempDir + "part_1.wav");
        parts.add(AppConstants.tempDir + "part_2.wav");
        FfmpegClips.Recorder recorder = new FfmpegClips.Recorder();
        ProcessorsFactory factory = new ProcessorsFactory(RuntimeEnvironment.getApplication(), recorder);
        Processor cutter = factory.create(ProcessorsFactory.ProcessorType.AUDIO_CUTTER);
        // The first part starts at 0.01 s rather than 0, so it lasts 1.0 - 0.01 = 0.99 s. Both
        // cuts are started on one cutter without waiting between them.
        cutter.start(new ProcessingInfo(input.getAbsolutePath(), parts.get(0), "0.01", "1.0"));
        cutter.start(new ProcessingInfo(input.getAbsolutePath(), parts.get(1), "2.5", "4.0"));
        // Both cuts must finish, in either order, before their files are merged.
        FfmpegClips.await(() -> recorder.finished() >= 2, 30000);
        String output = FileHelper.buildOutputPath(ProcessorsFactory.ProcessorType.TEMP, "tone_1", ".wav");
        // The merge reports to the same recorder, so it is the third finished callback.
        new MergeProcessor(RuntimeEnvironment.getApplication(), recorder).start(new ProcessingInfo(parts, output));
        FfmpegClips.await(() -> recorder.finished() >= 3, 30000);

        assertEquals(recorder.lastText, 3, recorder.successes.get());
        // 0.99 s from the first part plus 4.0 - 2.5 = 1.5 s from the second gives 2.49 s.
        assertEquals(0.99 + 1.5, FfmpegClips.duration(new File(output)), 0.05);
    }

    @Test
    public void missingOrBrokenInputEndsInFailureWithFfmpegsText() throws Exception {
        // A path that was never created makes ffmpeg fail with its file-not-found text, which is
        // kept as lastText.
        FfmpegClips.Recorder missing = cut(new File(tmp.getRoot(), "gone.wav"), new File(tmp.getRoot(), "x.wav"), "0", "1");
        assertEquals(1, missing.failures.get());
        assertTrue(missing.lastText, missing.lastText.contains("No such file or directory"));
        // No known failure: the screens show the unknown error and offer a report.
        assertNull(classify(missing.lastText));

        // A file holding plain text exists but is not media, so ffmpeg fails in a different way.
        File broken = tmp.newFile("broken.wav");
        Files.write(broken.toPath(), "not a media file".getBytes(StandardCharsets.UTF_8));
        FfmpegClips.Recorder invalid = cut(broken, new File(tmp.getRoot(), "y.wav"), "0", "1");
        assertEquals(1, invalid.failures.get());
        // The broken file's text must match the invalid-file entry.
        assertSame(FfmpegErrors.FFMPEG_INVALID_FILE_MSG, classify(invalid.lastText));
    }
}
